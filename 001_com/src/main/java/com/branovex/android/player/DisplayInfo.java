/*
 * Immutable snapshot of route and display state that is compared by value. The router callback
 * uses it to detect changes, and secondaryDisplayAllowed uses it to decide on secondary display
 * use.
 */
package com.branovex.android.player;

public class DisplayInfo {
    public final boolean remote;
    public final boolean secure;
    public final int numberOfTotalDisplays;
    public final int numberOfPresentationDisplays;

    DisplayInfo(boolean remote, boolean secure, int numberOfTotalDisplays, int numberOfPresentationDisplays) {
        this.remote = remote;
        this.secure = secure;
        this.numberOfTotalDisplays = numberOfTotalDisplays;
        this.numberOfPresentationDisplays = numberOfPresentationDisplays;
    }

    @Override
    public String toString() {
        return "DisplayInfo{" +
                "remote=" + remote +
                ", secure=" + secure +
                ", numberOfTotalDisplays=" + numberOfTotalDisplays +
                ", numberOfPresentationDisplays=" + numberOfPresentationDisplays +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same class, so an instance of a subclass never equals a plain
        // DisplayInfo.
        if (o == null || getClass() != o.getClass()) return false;

        DisplayInfo that = (DisplayInfo) o;

        if (remote != that.remote) return false;
        if (secure != that.secure) return false;
        if (numberOfTotalDisplays != that.numberOfTotalDisplays)
            return false;
        return numberOfPresentationDisplays == that.numberOfPresentationDisplays;

    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, combined with the factor 31, so equal snapshots
        // always have equal hash codes.
        int result = (remote ? 1 : 0);
        result = 31 * result + (secure ? 1 : 0);
        result = 31 * result + numberOfTotalDisplays;
        result = 31 * result + numberOfPresentationDisplays;
        return result;
    }
}

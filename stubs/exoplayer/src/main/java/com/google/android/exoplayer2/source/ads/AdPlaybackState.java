// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.util.Arrays;

/** Immutable state of the ads of a content: ad groups (by position) and the state of each ad. */
public final class AdPlaybackState {

    public static final int AD_STATE_UNAVAILABLE = 0;
    public static final int AD_STATE_AVAILABLE = 1;
    public static final int AD_STATE_SKIPPED = 2;
    public static final int AD_STATE_PLAYED = 3;
    public static final int AD_STATE_ERROR = 4;

    /** No ads. */
    public static final AdPlaybackState NONE = new AdPlaybackState();

    /** The ads of one ad break. */
    public static final class AdGroup {

        /** The number of ads, or C.LENGTH_UNSET while unknown. */
        public final int count;
        public final Uri[] uris;
        public final int[] states;
        public final long[] durationsUs;

        public AdGroup() {
            this(-1, new int[0], new Uri[0], new long[0]);
        }

        private AdGroup(int count, int[] states, Uri[] uris, long[] durationsUs) {
            this.count = count;
            this.states = states;
            this.uris = uris;
            this.durationsUs = durationsUs;
        }

        public int getFirstAdIndexToPlay() {
            return getNextAdIndexToPlay(-1);
        }

        public int getNextAdIndexToPlay(int lastPlayedAdIndex) {
            int next = lastPlayedAdIndex + 1;
            while (next < states.length) {
                if (states[next] == AD_STATE_UNAVAILABLE || states[next] == AD_STATE_AVAILABLE) {
                    break;
                }
                next++;
            }
            return next;
        }

        public boolean hasUnplayedAds() {
            return count == -1 || getFirstAdIndexToPlay() < count;
        }

        public AdGroup withAdCount(int count) {
            int[] newStates = copyStates(states, count);
            long[] newDurations = copyDurations(durationsUs, count);
            Uri[] newUris = Arrays.copyOf(uris, count);
            return new AdGroup(count, newStates, newUris, newDurations);
        }

        /**
         * Unlike ExoPlayer, which throws for an index at or past a known count or for a slot that
         * is not unavailable, this stub makes no checks: it grows the arrays and overwrites the
         * slot.
         */
        public AdGroup withAdUri(Uri uri, int index) {
            int newCount = Math.max(count, index + 1);
            int[] newStates = copyStates(states, newCount);
            long[] newDurations = copyDurations(durationsUs, newCount);
            Uri[] newUris = Arrays.copyOf(uris, newStates.length);
            newUris[index] = uri;
            newStates[index] = AD_STATE_AVAILABLE;
            return new AdGroup(count, newStates, newUris, newDurations);
        }

        /**
         * ExoPlayer throws for an index at or past a known count and for changing a played,
         * skipped or failed ad to another state; this stub accepts both.
         */
        public AdGroup withAdState(int state, int index) {
            int newCount = Math.max(count, index + 1);
            int[] newStates = copyStates(states, newCount);
            long[] newDurations = copyDurations(durationsUs, newCount);
            Uri[] newUris = uris.length == newStates.length ? uris : Arrays.copyOf(uris, newStates.length);
            newStates[index] = state;
            return new AdGroup(count, newStates, newUris, newDurations);
        }

        /**
         * ExoPlayer throws when the count is known and more durations than ads are given; this
         * stub keeps them all.
         */
        public AdGroup withAdDurationsUs(long[] durationsUs) {
            long[] newDurations = durationsUs;
            if (count != -1 && durationsUs.length < uris.length) {
                newDurations = copyDurations(durationsUs, uris.length);
            }
            return new AdGroup(count, states, uris, newDurations);
        }

        public AdGroup withAllAdsSkipped() {
            if (count == -1) {
                return new AdGroup(0, new int[0], new Uri[0], new long[0]);
            }
            int[] newStates = Arrays.copyOf(states, states.length);
            for (int i = 0; i < newStates.length; i++) {
                if (newStates[i] == AD_STATE_AVAILABLE || newStates[i] == AD_STATE_UNAVAILABLE) {
                    newStates[i] = AD_STATE_SKIPPED;
                }
            }
            return new AdGroup(count, newStates, uris, durationsUs);
        }

        private static int[] copyStates(int[] states, int count) {
            int oldLength = states.length;
            int newLength = Math.max(count, oldLength);
            int[] copy = Arrays.copyOf(states, newLength);
            Arrays.fill(copy, oldLength, newLength, AD_STATE_UNAVAILABLE);
            return copy;
        }

        private static long[] copyDurations(long[] durationsUs, int count) {
            int oldLength = durationsUs.length;
            int newLength = Math.max(count, oldLength);
            long[] copy = Arrays.copyOf(durationsUs, newLength);
            Arrays.fill(copy, oldLength, newLength, C.TIME_UNSET);
            return copy;
        }
    }

    public final int adGroupCount;
    /** Ad group positions in microseconds; C.TIME_END_OF_SOURCE (Long.MIN_VALUE) for a post-roll. */
    public final long[] adGroupTimesUs;
    public final AdGroup[] adGroups;
    public final long adResumePositionUs;
    public final long contentDurationUs;

    /**
     * Unlike ExoPlayer, which copies the times, this keeps the caller's array itself, so later
     * writes to it show up in this state.
     */
    public AdPlaybackState(long... adGroupTimesUs) {
        this.adGroupTimesUs = adGroupTimesUs;
        this.adGroupCount = adGroupTimesUs.length;
        this.adGroups = new AdGroup[adGroupCount];
        for (int i = 0; i < adGroupCount; i++) {
            adGroups[i] = new AdGroup();
        }
        this.adResumePositionUs = 0;
        this.contentDurationUs = C.TIME_UNSET;
    }

    private AdPlaybackState(long[] adGroupTimesUs, AdGroup[] adGroups, long adResumePositionUs,
            long contentDurationUs) {
        this.adGroupTimesUs = adGroupTimesUs;
        this.adGroupCount = adGroupTimesUs.length;
        this.adGroups = adGroups;
        this.adResumePositionUs = adResumePositionUs;
        this.contentDurationUs = contentDurationUs;
    }

    /** The index of the last unplayed ad group at or before the position, or C.INDEX_UNSET. */
    public int getAdGroupIndexForPositionUs(long positionUs) {
        int index = adGroupTimesUs.length - 1;
        while (index >= 0 && isPositionBeforeAdGroup(positionUs, index)) {
            index--;
        }
        return index >= 0 && adGroups[index].hasUnplayedAds() ? index : C.INDEX_UNSET;
    }

    /** The index of the next unplayed ad group after the position, or C.INDEX_UNSET. */
    public int getAdGroupIndexAfterPositionUs(long positionUs, long periodDurationUs) {
        if (positionUs == Long.MIN_VALUE
                || (periodDurationUs != C.TIME_UNSET && positionUs >= periodDurationUs)) {
            return C.INDEX_UNSET;
        }
        int index = 0;
        while (index < adGroupTimesUs.length && adGroupTimesUs[index] != Long.MIN_VALUE
                && (positionUs >= adGroupTimesUs[index] || !adGroups[index].hasUnplayedAds())) {
            index++;
        }
        return index < adGroupTimesUs.length ? index : C.INDEX_UNSET;
    }

    /**
     * Accepts any count, including zero or negative, where ExoPlayer requires a positive one.
     */
    public AdPlaybackState withAdCount(int adGroupIndex, int adCount) {
        if (adGroups[adGroupIndex].count == adCount) {
            return this;
        }
        return withGroup(adGroupIndex, adGroups[adGroupIndex].withAdCount(adCount));
    }

    public AdPlaybackState withAdUri(int adGroupIndex, int adIndexInAdGroup, Uri uri) {
        return withGroup(adGroupIndex, adGroups[adGroupIndex].withAdUri(uri, adIndexInAdGroup));
    }

    public AdPlaybackState withPlayedAd(int adGroupIndex, int adIndexInAdGroup) {
        return withGroup(adGroupIndex,
                adGroups[adGroupIndex].withAdState(AD_STATE_PLAYED, adIndexInAdGroup));
    }

    public AdPlaybackState withSkippedAd(int adGroupIndex, int adIndexInAdGroup) {
        return withGroup(adGroupIndex,
                adGroups[adGroupIndex].withAdState(AD_STATE_SKIPPED, adIndexInAdGroup));
    }

    public AdPlaybackState withAdLoadError(int adGroupIndex, int adIndexInAdGroup) {
        return withGroup(adGroupIndex,
                adGroups[adGroupIndex].withAdState(AD_STATE_ERROR, adIndexInAdGroup));
    }

    public AdPlaybackState withSkippedAdGroup(int adGroupIndex) {
        return withGroup(adGroupIndex, adGroups[adGroupIndex].withAllAdsSkipped());
    }

    public AdPlaybackState withAdDurationsUs(long[][] adDurationUs) {
        AdGroup[] groups = Arrays.copyOf(adGroups, adGroupCount);
        // Stops at the shorter of the two arrays; ExoPlayer walks every group and throws when the
        // outer array is too short.
        for (int i = 0; i < adGroupCount && i < adDurationUs.length; i++) {
            groups[i] = groups[i].withAdDurationsUs(adDurationUs[i]);
        }
        return new AdPlaybackState(adGroupTimesUs, groups, adResumePositionUs, contentDurationUs);
    }

    public AdPlaybackState withAdResumePositionUs(long adResumePositionUs) {
        return this.adResumePositionUs == adResumePositionUs ? this
                : new AdPlaybackState(adGroupTimesUs, adGroups, adResumePositionUs, contentDurationUs);
    }

    public AdPlaybackState withContentDurationUs(long contentDurationUs) {
        return this.contentDurationUs == contentDurationUs ? this
                : new AdPlaybackState(adGroupTimesUs, adGroups, adResumePositionUs, contentDurationUs);
    }

    private AdPlaybackState withGroup(int index, AdGroup group) {
        AdGroup[] groups = Arrays.copyOf(adGroups, adGroupCount);
        groups[index] = group;
        return new AdPlaybackState(adGroupTimesUs, groups, adResumePositionUs, contentDurationUs);
    }

    private boolean isPositionBeforeAdGroup(long positionUs, int adGroupIndex) {
        long adGroupPositionUs = adGroupTimesUs[adGroupIndex];
        if (adGroupPositionUs == Long.MIN_VALUE) {
            return contentDurationUs == C.TIME_UNSET || positionUs < contentDurationUs;
        }
        return positionUs < adGroupPositionUs;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AdPlaybackState other = (AdPlaybackState) obj;
        if (adGroupCount != other.adGroupCount || adResumePositionUs != other.adResumePositionUs
                || contentDurationUs != other.contentDurationUs
                || !Arrays.equals(adGroupTimesUs, other.adGroupTimesUs)) {
            return false;
        }
        for (int i = 0; i < adGroupCount; i++) {
            AdGroup a = adGroups[i];
            AdGroup b = other.adGroups[i];
            if (a.count != b.count || !Arrays.equals(a.states, b.states)
                    || !Arrays.equals(a.uris, b.uris) || !Arrays.equals(a.durationsUs, b.durationsUs)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Unlike ExoPlayer, leaves the ad groups out, so states that differ only in their ads
        // share a hash; equals still tells them apart.
        int result = adGroupCount;
        result = 31 * result + (int) adResumePositionUs;
        result = 31 * result + (int) contentDurationUs;
        result = 31 * result + Arrays.hashCode(adGroupTimesUs);
        return result;
    }
}

// Stand-in for Broadpeak SmartLib (not served by any registry): plain, keeps what it is given and hands it on.
package tv.broadpeak.smartlib.ad;

public final class AdManager {

    private AdManager() {
    }

    public interface AdEventsListener {
    }

    public interface AdDataListener {
    }
}

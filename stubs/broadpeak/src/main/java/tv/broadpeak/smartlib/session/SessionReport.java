// Stand-in for Broadpeak SmartLib (not served by any registry): plain, keeps what it is given and hands it on.
package tv.broadpeak.smartlib.session;

public final class SessionReport {

    private final int stopCode;
    private final String url;

    public SessionReport(int stopCode, String url) {
        this.stopCode = stopCode;
        this.url = url;
    }
}

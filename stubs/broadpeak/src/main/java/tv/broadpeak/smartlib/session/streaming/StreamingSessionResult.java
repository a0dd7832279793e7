// Stand-in for Broadpeak SmartLib (not served by any registry): plain, keeps what it is given and hands it on.
package tv.broadpeak.smartlib.session.streaming;

public final class StreamingSessionResult {

    private final String url;
    private final int errorCode;
    private final int detailedErrorCode;
    private final String detailedErrorMessage;

    StreamingSessionResult(String url, int errorCode, int detailedErrorCode, String detailedErrorMessage) {
        this.url = url;
        this.errorCode = errorCode;
        this.detailedErrorCode = detailedErrorCode;
        this.detailedErrorMessage = detailedErrorMessage;
    }

    public String getURL() {
        return url;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getDetailedErrorCode() {
        return detailedErrorCode;
    }

    public String getDetailedErrorMessage() {
        return detailedErrorMessage;
    }
}

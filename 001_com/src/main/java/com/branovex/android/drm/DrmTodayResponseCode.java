/*
 * Reads the DRMtoday numeric result code from the x-dt-resp-code response header and keeps both
 * its parsed value and its raw text. DrmTodayException switches on the parsed value to choose an
 * error category and reports the raw text as the custom code.
 */
package com.branovex.android.drm;

import androidx.annotation.Nullable;

import com.branovex.logutils.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;

public class DrmTodayResponseCode {

    private static final String TAG = "DrmTodayResponseCode";
    static final String TAG_X_DT_RESPONSE_CODE = "x-dt-resp-code";

    /**
     * Parsed value used when the header text is not an integer; it matches no CODE_ constant, so
     * DrmTodayException treats it as unknown.
     */
    static final int UNKNOWN = -1;
    static final int CODE_SUCCESS = 0;

    static final int CODE_INTERNAL_ERROR = 1001;
    static final int CODE_EXTERNAL_ERROR = 1002;

    static final int CODE_BAD_REQUEST = 10001;
    static final int CODE_REQUEST_READ_FAILED = 10002;
    static final int CODE_CONTENT_KEYS_NOT_FOUND = 10003;

    static final int CODE_REQUEST_DENIED = 10101;

    static final int CODE_MISSING_CONFIG = 10201;
    static final int CODE_FEATURE_DISABLED = 10202;

    static final int CODE_AUTH_TOKEN_INVALID = 20001;
    static final int CODE_AUTH_TOKEN_EXPIRED = 20002;
    static final int CODE_AUTH_CALLBACK_FAILED = 20003;
    static final int CODE_AUTH_DENIED = 20101;

    static final int CODE_DEVICE_REVOKED = 40001;
    static final int CODE_DEVICE_PERMANENTLY_REVOKED = 40002;
    static final int CODE_INVALID_SERVICE_CERTIFICATE = 40003;
    static final int CODE_PERSISTENCE_FORBIDDEN = 40004;

    static final int CODE_CSL_INVALID = 60001;
    static final int CODE_CSL_DENIED = 60100;
    static final int CODE_GBL_DENIED = 70100;
    static final int CODE_BLOCKED = 80001;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {
    }

    public final int responseCode;
    @Nullable
    public final String responseCodeString;

    private DrmTodayResponseCode(int responseCode, @Nullable String responseCodeString) {
        this.responseCode = responseCode;
        this.responseCodeString = responseCodeString;
    }

    /**
     * Returns null for null headers or a missing or empty header list, and reads only the first
     * value. Text that Integer.parseInt rejects, such as " 20002" with a leading space, is logged
     * and parsed as UNKNOWN, while the raw string is still kept.
     */
    @Nullable
    public static DrmTodayResponseCode create(@Nullable final Map<String, List<String>> responseHeaders) {
        if (responseHeaders == null) {
            return null;
        }

        final List<String> list = responseHeaders.get(TAG_X_DT_RESPONSE_CODE);
        if (list == null || list.isEmpty()) {
            return null;
        }

        int actualErrorCode = UNKNOWN;
        String s = list.get(0);

        try {
            actualErrorCode = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Can't parse DrmToday error code: " + s);
        }

        return new DrmTodayResponseCode(actualErrorCode, s);
    }
}

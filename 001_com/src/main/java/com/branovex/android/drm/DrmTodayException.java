/*
 * Carries a DRMtoday license failure as a checked exception with one of the ERROR_ constants, an
 * optional server message and code, and a trace id. Two create factories turn a failed HTTP
 * request into this exception. The first maps the x-dt-resp-code header through
 * DrmTodayResponseCode. The second uses that same path when the header is present and otherwise
 * falls back to the error body text and the HTTP status. Both read the x-dt-error-message header
 * as the custom message and take the trace id from DrmUtils.getDrmTodayIdFromResponseHeader.
 */
package com.branovex.android.drm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.utils.StringUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Map;

public class DrmTodayException extends Exception {

    private static final String TAG = "DrmTodayException";

    /**
     * Values returned by getErrorCode; ERROR_UNKNOWN (0) is the result whenever no header, body or
     * status rule in the factories matches.
     */
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_INVALID_REQUEST = 1;
    public static final int ERROR_NOT_AUTHORIZED = 2;
    public static final int ERROR_KEY_NOT_FOUND = 3;
    public static final int ERROR_IO_ERROR = 4;
    public static final int ERROR_PROVISIONING_FAILED = 5;
    public static final int ERROR_TOO_MANY_CONCURRENT_SESSIONS = 6;
    public static final int ERROR_DEVICE_TIME = 7;
    public static final int ERROR_WIDEVINE_DEV_CERTIFICATE_REVOKED = 8;

    public DrmTodayException(@NonNull String message, int errorCode) {
        this(message, errorCode, null, null, null, null);
    }

    public DrmTodayException(@NonNull String message, int errorCode, @Nullable String customMessage) {
        this(message, errorCode, customMessage, null, null, null);
    }

    public DrmTodayException(@NonNull String message, int errorCode, Throwable cause) {
        this(message, errorCode, null, null, null, cause);
    }

    public DrmTodayException(@NonNull String message, int errorCode, @Nullable String customMessage, @Nullable String customCode, Throwable cause) {
        this(message, errorCode, customMessage, customCode, null, cause);
    }

    /**
     * Every public constructor delegates here; only this one takes a trace id, so that value can
     * be set only by subclasses or by code in this package such as the create factories.
     */
    protected DrmTodayException(@NonNull String message, int errorCode, @Nullable String customMessage, @Nullable String customCode, @Nullable String traceId, @Nullable Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        this.customMessage = customMessage;
        this.customCode = customCode;
        this.traceId = traceId;
    }

    private int errorCode;
    private String customMessage;
    @Nullable
    private String customCode;
    @Nullable
    private final String traceId;

    public int getErrorCode() {
        return errorCode;
    }

    @Nullable
    public String getCustomMessage() {
        return customMessage;
    }

    @Nullable
    public String getCustomCode() {
        return customCode;
    }

    @Nullable
    public String getTraceId() {
        return traceId;
    }

    /**
     * Appends whichever extras are present, in a fixed order, for example
     * com.branovex.android.drm.DrmTodayException: The request was invalid: 10001: bad token:
     * traceId=t1.
     */
    @Override
    public String toString() {
        String value = super.toString();
        if(customCode != null) {
            value += ": " + customCode;
        }
        if(customMessage != null) {
            value += ": " + customMessage;
        }
        if(traceId != null) {
            value += ": traceId=" + traceId;
        }
        return value;
    }

    /**
     * A missing header, or a header code that is unknown or not a number, leaves the result at
     * ERROR_UNKNOWN with "Unknown error". A header value of 60100, for example, gives
     * ERROR_TOO_MANY_CONCURRENT_SESSIONS. The raw header text becomes the custom code, and e stays
     * the cause.
     */
    @NonNull
    public static DrmTodayException create(@NonNull DrmUtils.HttpExecutorException e) {
        String message = "Unknown error";
        int code =ERROR_UNKNOWN;

        final DrmTodayResponseCode drmTodayResponseCode = DrmTodayResponseCode.create(e.responseHeaders);

        if(drmTodayResponseCode != null) {
            switch (drmTodayResponseCode.responseCode) {
                case DrmTodayResponseCode.CODE_REQUEST_READ_FAILED:
                case DrmTodayResponseCode.CODE_AUTH_TOKEN_INVALID:
                case DrmTodayResponseCode.CODE_BAD_REQUEST:
                case DrmTodayResponseCode.CODE_PERSISTENCE_FORBIDDEN:
                    code = ERROR_INVALID_REQUEST;
                    message = "The request was invalid";
                    break;
                case DrmTodayResponseCode.CODE_AUTH_CALLBACK_FAILED:
                case DrmTodayResponseCode.CODE_INVALID_SERVICE_CERTIFICATE:
                case DrmTodayResponseCode.CODE_AUTH_TOKEN_EXPIRED:
                case DrmTodayResponseCode.CODE_AUTH_DENIED:
                case DrmTodayResponseCode.CODE_CSL_INVALID:
                case DrmTodayResponseCode.CODE_REQUEST_DENIED:
                case DrmTodayResponseCode.CODE_MISSING_CONFIG:
                case DrmTodayResponseCode.CODE_FEATURE_DISABLED:
                case DrmTodayResponseCode.CODE_GBL_DENIED:
                case DrmTodayResponseCode.CODE_BLOCKED:
                    code = ERROR_NOT_AUTHORIZED;
                    message = "The license request could not be authorized";
                    break;
                case DrmTodayResponseCode.CODE_DEVICE_PERMANENTLY_REVOKED:
                case DrmTodayResponseCode.CODE_DEVICE_REVOKED:
                    message = "Device Certificate Revocation";
                    code = ERROR_WIDEVINE_DEV_CERTIFICATE_REVOKED;
                    break;
                case DrmTodayResponseCode.CODE_CONTENT_KEYS_NOT_FOUND:
                    code = ERROR_KEY_NOT_FOUND;
                    message = "License Key not found";
                    break;
                case DrmTodayResponseCode.CODE_CSL_DENIED:
                    code = ERROR_TOO_MANY_CONCURRENT_SESSIONS;
                    message = "Too many concurrent sessions";
                    break;
            }
        }

        return new DrmTodayException(message, code, getCustomMessage(e), getCustomCode(drmTodayResponseCode), DrmUtils.getDrmTodayIdFromResponseHeader(e.responseHeaders), e);
    }

    /**
     * Builds the exception for a failed request from its HTTP status, error body and headers. A
     * DRMtoday response code header decides as in {@link #create(DrmUtils.HttpExecutorException)};
     * without one the error body is searched for known messages, then the status is read (400
     * invalid request, 401 and 403 not authorized, 404 key not found).
     *
     * @return the exception, or null when none of these names a known error
     */
    @Nullable
    public static DrmTodayException create(int responseCode, @Nullable String errorBody, @Nullable Map<String, List<String>> responseHeaders) {
        // Wraps the raw response so that the header path and getCustomMessage reuse the same code
        // as the exception-based factory; the wrapper also becomes the cause.
        final DrmUtils.HttpExecutorException e = new DrmUtils.HttpExecutorException(responseCode, null, errorBody, responseHeaders);
        if (DrmTodayResponseCode.create(responseHeaders) != null) {
            return create(e);
        }
        String message = null;
        int code = ERROR_UNKNOWN;
        // Body text is checked before the status and matched case-sensitively, so a 401 whose body
        // contains "Too many concurrent streams" reports the session limit rather than an
        // authorization failure.
        if (errorBody != null && errorBody.contains(ERROR_BODY_TOO_MANY_CONCURRENT_STREAMS)) {
            code = ERROR_TOO_MANY_CONCURRENT_SESSIONS;
            message = "Too many concurrent sessions";
        } else if (errorBody != null && (errorBody.contains(ERROR_BODY_MERCHANT_NOT_FOUND) || errorBody.contains(ERROR_BODY_OMA_MERCHANT_NOT_FOUND))) {
            code = ERROR_INVALID_REQUEST;
            message = "Merchant not found";
        } else if (responseCode == 400) {
            code = ERROR_INVALID_REQUEST;
            message = "The request was invalid";
        } else if (responseCode == 401 || responseCode == 403) {
            code = ERROR_NOT_AUTHORIZED;
            message = "The license request could not be authorized";
        } else if (responseCode == 404) {
            code = ERROR_KEY_NOT_FOUND;
            message = "License Key not found";
        }
        // A status other than 400, 401, 403 or 404 with no known body text, such as 500, gives
        // null rather than an ERROR_UNKNOWN exception.
        if (message == null) {
            return null;
        }
        // Falls back to the whole error body when the x-dt-error-message header is absent; the
        // custom code stays null because this path runs only when no response code header exists.
        final String customMessage = getCustomMessage(e);
        return new DrmTodayException(message, code, customMessage != null ? customMessage : errorBody, null,
                DrmUtils.getDrmTodayIdFromResponseHeader(responseHeaders), e);
    }

    @Nullable
    private static String getCustomCode(@Nullable final DrmTodayResponseCode drmTodayResponseCode) {
        return drmTodayResponseCode != null ? drmTodayResponseCode.responseCodeString : null;
    }

    /**
     * Joins all values under the exact header key with "; ", so ["a", "b"] gives "a; b"; null
     * headers or an absent or empty list give null.
     */
    @Nullable
    private static String getCustomMessage(@NonNull final DrmUtils.HttpExecutorException e) {
        final Map<String, List<String>> responseHeaders = e.responseHeaders;
        if (responseHeaders == null) {
            return null;
        }

        final List<String> list = responseHeaders.get(HEADER_DT_ERROR_MESSAGE);
        if (list == null || list.isEmpty()) {
            return null;
        }

        return StringUtils.join(list, "; ");
    }

    /**
     * Header key and body texts matched by the factories; the body texts are found as substrings
     * of the error body.
     */
    private static final String HEADER_DT_ERROR_MESSAGE = "x-dt-error-message";
    private static final String ERROR_BODY_TOO_MANY_CONCURRENT_STREAMS = "Too many concurrent streams";
    private static final String ERROR_BODY_MERCHANT_NOT_FOUND = "Merchant not found";
    private static final String ERROR_BODY_OMA_MERCHANT_NOT_FOUND = "Could not find merchant";


    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {
    }
}

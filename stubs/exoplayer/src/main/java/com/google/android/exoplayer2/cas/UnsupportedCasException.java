// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.cas;

/** A conditional access (CAS) system could not be used. */
public final class UnsupportedCasException extends Exception {

    public UnsupportedCasException(String message) {
        super(message);
    }

    public UnsupportedCasException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Checked exception for tunneling failures that holds an optional Reason along with its message.
 * Instances come only from create, and reasonString renders the reason as a fixed label.
 */
package com.branovex.android.player.exceptions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class TunnelingException extends Exception {

    /**
     * May be null; create stores whatever it is given.
     */
    @Nullable
    public final Reason reason;

    public enum Reason {
        API_MISMATCH,
        NO_VIDEO_CODEC,
        NO_AUDIO_CODEC,
    }

    public static @NonNull TunnelingException create(@Nullable Reason reason, @NonNull String msg) {
        return new TunnelingException(reason, msg);
    }

    private TunnelingException(@Nullable Reason reason, @NonNull String msg) {
        super(msg);
        this.reason = reason;
    }

    public @NonNull String reasonString() {
        return reasonString(reason);
    }

    /**
     * The checks compare enum constants by identity, so a null reason passes every check and
     * returns "UNKNOWN". Each of the three current constants has its own label.
     */
    public static @NonNull String reasonString(@Nullable Reason reason) {
        if (reason == Reason.API_MISMATCH) {
            return "REASON_API_MISMATCH";
        }
        if (reason == Reason.NO_VIDEO_CODEC) {
            return "REASON_NO_VIDEO_CODEC";
        }
        if (reason == Reason.NO_AUDIO_CODEC) {
            return "REASON_NO_AUDIO_CODEC";
        }
        return "UNKNOWN";
    }
}

/*
 * Checked exception that carries a numeric reason code, the ExoPlayer Format involved and a
 * duration in milliseconds. Instances are built only through the static create factory.
 * reasonString turns the code into text through SdkConsts.selectionReasonToString.
 */
package com.branovex.android.player.exceptions;

import androidx.annotation.NonNull;

import com.branovex.android.SdkConsts;
import com.google.android.exoplayer2.Format;

public class BlocklistException extends Exception {

    public final int reason;
    public final long durationMs;
    @NonNull
    public final Format format;

    @NonNull
    public static BlocklistException create(int reason, @NonNull String msg, @NonNull Format format, long durationMs) {
        return new BlocklistException(reason, msg, format, durationMs);
    }

    private BlocklistException(int reason, @NonNull String msg, @NonNull Format format, long durationMs) {
        super(msg);
        this.reason = reason;
        this.format = format;
        this.durationMs = durationMs;
    }

    @NonNull
    public String reasonString() {
        return SdkConsts.selectionReasonToString(reason);
    }
}

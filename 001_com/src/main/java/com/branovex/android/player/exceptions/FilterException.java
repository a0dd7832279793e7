/*
 * Warning-severity player exception for a track that was filtered out. create maps track 0, 1 and
 * 2 to the video, audio and text unsupported types and keeps the numeric reason. It always sets
 * the explicit cause message to "FilterException".
 */
package com.branovex.android.player.exceptions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class FilterException extends BranovexPlayerException {

    public final int reason;

    private FilterException(int reason, @BranovexPlayerException.Type int type, @Nullable String msg) {
        super(BranovexPlayerException.SEVERITY_WARNING, type, msg, null, "FilterException");
        this.reason = reason;
    }

    public static @NonNull FilterException create(int track, int reason, @Nullable String msg) {
        // Any other track value leaves the type as TYPE_UNKNOWN.
        int type = TYPE_UNKNOWN;
        switch (track) {
            case 0: // video
                type = TYPE_VIDEO_UNSUPPORTED;
                break;
            case 1: // audio
                type = TYPE_AUDIO_UNSUPPORTED;
                break;
            case 2: // text
                type = TYPE_TEXT_UNSUPPORTED;
                break;
        }
        return new FilterException(reason, type, msg);
    }
}

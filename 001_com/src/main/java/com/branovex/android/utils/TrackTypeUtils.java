/*
 * Maps ExoPlayer track type numbers to renderer track type numbers, and turns either kind into a
 * readable name for logs. Unknown values never throw; each method falls through to a default.
 */
package com.branovex.android.utils;

import androidx.annotation.NonNull;

/**
 * Utility class that converts between track types.
 */
public final class TrackTypeUtils {

    private TrackTypeUtils() {}

    // Exo types: 1 audio, 2 video, 3 text, 4 metadata.
    // Renderer types: 0 video, 1 audio, 2 text, 3 metadata, 4 DTS.
    public static int convertExoTrackTypeToRendererTrackType(int trackType) {
        switch (trackType) {
            case 1:
                return 1;
            case 2:
                return 0;
            case 3:
                return 2;
            case 4:
                return 3;
            // Any other input, such as 0 or 5, gives -1, and no Exo type maps to renderer type 4.
            default:
                return -1;
        }
    }

    @NonNull
    public static String getExoTrackTypeString(int trackType) {
        switch (trackType) {
            case 1:
                return "AUDIO";
            case 2:
                return "VIDEO";
            case 3:
                return "TEXT";
            case 4:
                return "METADATA";
            default:
                // Unknown values keep the raw number, so 9 reads "TYPE = 9".
                return "TYPE = " + trackType;
        }
    }

    public static String getRendererTrackTypeString(int trackType) {
        switch (trackType) {
            case 0:
                return "Video-Track";
            case 1:
                return "Audio-Track";
            case 2:
                return "Text-Track";
            case 3:
                return "Metadata-Track";
            case 4:
                return "DTS-Track";
            default:
                // For example, 7 gives "Unknown-Track-7".
                return "Unknown-Track-" + trackType;
        }
    }
}

// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.text.cea;

import java.util.Collections;
import java.util.List;

/** The initialization data of a CEA-708 format: one byte, 1 for a wide (16:9) aspect ratio. */
public final class Cea708InitializationData {

    /** Whether the captions are for a wide aspect ratio. */
    public final boolean isWideAspectRatio;

    private Cea708InitializationData(List<byte[]> initializationData) {
        isWideAspectRatio = initializationData.get(0)[0] != 0;
    }

    public static Cea708InitializationData fromData(List<byte[]> initializationData) {
        return new Cea708InitializationData(initializationData);
    }

    public static List<byte[]> buildData(boolean isWideAspectRatio) {
        return Collections.singletonList(new byte[] {(byte) (isWideAspectRatio ? 1 : 0)});
    }
}

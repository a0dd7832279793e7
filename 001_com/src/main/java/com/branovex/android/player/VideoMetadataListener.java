package com.branovex.android.player;

import android.media.MediaFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;

/**
 * Provides video metadata for app side processing, e.g. using OpenGL
 */
public interface VideoMetadataListener {
    /**
     * @param presentationTimeUs  The presentation timestamp of the current video
     *                            frame (microseconds).
     * @param releaseTimeNs       The interpolated vsync timstamp
     * @param videoFormat         The video format information
     * @param mediaFormat         The media codec format. This may have your crop values
     */
    void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs,
                                       @NonNull Format videoFormat,
                                       @Nullable MediaFormat mediaFormat);
}

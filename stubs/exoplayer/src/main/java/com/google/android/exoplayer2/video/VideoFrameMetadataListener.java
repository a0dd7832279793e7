// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.video;

import android.media.MediaFormat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;

/** Told about each video frame just before it is rendered. */
public interface VideoFrameMetadataListener {

    void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format,
                                       @Nullable MediaFormat mediaFormat);
}

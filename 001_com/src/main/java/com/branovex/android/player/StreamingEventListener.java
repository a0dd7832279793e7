/*
 * Callbacks for network loads made during streaming. The four load callbacks describe one request
 * by its DataSpec, data type, track type, selection reason, optional format, media time span,
 * sample range and headers. Completed, canceled and error also carry elapsed real time, load
 * duration and bytes loaded. Error adds an optional DownloadException.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.exceptions.DownloadException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.util.List;
import java.util.Map;

public interface StreamingEventListener {
    void onLoadCompleted(@NonNull DataSpec dataSpec, int dataType,
                         int trackType, int trackSelectionReason, @Nullable Format trackFormat,
                         long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
                         long loadDurationMs, long bytesLoaded,
                         int firstSampleIndex, int sampleCount,
                         Map<String, List<String>> headers);

    /**
     * Carries no elapsed time, duration or byte count, only the request description.
     */
    void onLoadStarted(@NonNull DataSpec dataSpec, int dataType,
                       int trackType, int trackSelectionReason, @Nullable Format trackFormat,
                       long mediaStartTimeMs, long mediaEndTimeMs, int firstSampleIndex, int sampleCount,
                       Map<String, List<String>> headers);

    void onLoadCanceled(@NonNull DataSpec dataSpec, int dataType,
                        int trackType, int trackSelectionReason, @Nullable Format trackFormat,
                        long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
                        long loadDurationMs, long bytesLoaded,
                        int firstSampleIndex, int sampleCount,
                        Map<String, List<String>> headers);

    /**
     * The error argument may be null even in this error callback.
     */
    void onLoadError(@NonNull DataSpec dataSpec, int dataType,
                     int trackType, int trackSelectionReason, @Nullable Format trackFormat,
                     long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs,
                     long loadDurationMs, long bytesLoaded,
                     int firstSampleIndex, int sampleCount,
                     Map<String, List<String>> headers,
                     @Nullable DownloadException error);

    /**
     * Carries only a track type and a media time range, with no DataSpec, format or headers.
     */
    void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs);
}

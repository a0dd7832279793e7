/*
 * Forwards ExoPlayer media-source load events to the player's listener set and turns downstream
 * format changes into PlayerController calls. Each load callback converts the ExoPlayer track type
 * to a renderer track type and passes the load's data spec, media times, attempt counts and
 * response headers to the matching fire method on getPlayerListeners(). Load errors are wrapped
 * with DownloadException.create before being fired, except connectivity-regained errors, which are
 * dropped. Format changes are routed by track type, and default-typed formats are first narrowed
 * to their video codecs by deriveVideoFormat.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.network.ConnectivityRegainedException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.utils.TrackTypeUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;

public class ChunkSampleSourceListener implements MediaSourceEventListener {

    @NonNull
    private final PlayerController playerController;

    public ChunkSampleSourceListener(@NonNull PlayerController playerController) {
        this.playerController = playerController;
    }

    public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
    }

    public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
    }

    /**
     * Start events carry no byte count, elapsed time or load duration, unlike the completion,
     * cancel and error events below.
     */
    @Override
    public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        playerController.getPlayerListeners().fireDownloadStarted(loadEventInfo.dataSpec,
                TrackTypeUtils.convertExoTrackTypeToRendererTrackType(mediaLoadData.trackType),
                mediaLoadData.dataType,
                mediaLoadData.trackSelectionReason, mediaLoadData.trackFormat,
                mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs,
                loadEventInfo.currentAttempt,
                loadEventInfo.maxAttempts, loadEventInfo.responseHeaders);
    }

    @Override
    public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        playerController.getPlayerListeners().fireDownloadCompleted(loadEventInfo.dataSpec,
                TrackTypeUtils.convertExoTrackTypeToRendererTrackType(mediaLoadData.trackType),
                mediaLoadData.dataType,
                loadEventInfo.bytesLoaded,
                mediaLoadData.trackSelectionReason, mediaLoadData.trackFormat,
                mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs,
                loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs, loadEventInfo.currentAttempt,
                loadEventInfo.maxAttempts, loadEventInfo.responseHeaders);
    }

    /**
     * A canceled load is reported with the same fields as a completed one, including bytesLoaded,
     * so listeners see how much arrived before the cancel.
     */
    @Override
    public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
        playerController.getPlayerListeners().fireDownloadCanceled(loadEventInfo.dataSpec,
                TrackTypeUtils.convertExoTrackTypeToRendererTrackType(mediaLoadData.trackType),
                mediaLoadData.dataType,
                loadEventInfo.bytesLoaded,
                mediaLoadData.trackSelectionReason, mediaLoadData.trackFormat,
                mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs,
                loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs,
                loadEventInfo.currentAttempt, loadEventInfo.maxAttempts,
                loadEventInfo.responseHeaders);
    }

    @Override
    public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException e, boolean wasCanceled) {
        // Special case connectivity issues
        if (e instanceof ConnectivityRegainedException) {
            // No download error reaches the listeners for a connectivity-regained error, and the
            // wasCanceled flag is not consulted for any error.
            return;
        }
        // Computed once because both the fired event and the DownloadException built from the
        // IOException take the renderer track type.
        int trackType = TrackTypeUtils.convertExoTrackTypeToRendererTrackType(mediaLoadData.trackType);
        playerController.getPlayerListeners().fireDownloadError(loadEventInfo.dataSpec,
                trackType,
                mediaLoadData.dataType,
                loadEventInfo.bytesLoaded,
                mediaLoadData.trackSelectionReason, mediaLoadData.trackFormat,
                mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs,
                loadEventInfo.elapsedRealtimeMs, loadEventInfo.loadDurationMs, loadEventInfo.currentAttempt,
                loadEventInfo.maxAttempts, loadEventInfo.responseHeaders,
                DownloadException.create(trackType, e));
    }

    public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
    }

    @Override
    public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        int trackType = TrackTypeUtils.convertExoTrackTypeToRendererTrackType(mediaLoadData.trackType);
        playerController.getPlayerListeners().fireUpstreamDiscarded(trackType, mediaLoadData.mediaStartTimeMs, mediaLoadData.mediaEndTimeMs);
    }

    @Override
    public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
        // Track types other than the four cases below produce no format-change call.
        switch (mediaLoadData.trackType) {
            // Default-typed data can carry a codecs string listing several codecs; it is reported
            // as a video change after keeping only its video codecs, and skipped when no format is
            // attached.
            case C.TRACK_TYPE_DEFAULT:
                if (mediaLoadData.trackFormat != null) {
                    playerController.videoFormatChange(deriveVideoFormat(mediaLoadData.trackFormat), mediaLoadData.trackSelectionReason, mediaLoadData.mediaStartTimeMs);
                }
                break;
            case C.TRACK_TYPE_AUDIO:
                playerController.audioFormatChange(mediaLoadData.trackFormat, mediaLoadData.trackSelectionReason, mediaLoadData.mediaStartTimeMs);
                break;
            case C.TRACK_TYPE_VIDEO:
                playerController.videoFormatChange(mediaLoadData.trackFormat, mediaLoadData.trackSelectionReason, mediaLoadData.mediaStartTimeMs);
                break;
            case C.TRACK_TYPE_TEXT:
                playerController.subtitleFormatChange(mediaLoadData.trackFormat, mediaLoadData.trackSelectionReason, mediaLoadData.mediaStartTimeMs);
                break;
        }
    }


    /**
     * Returns the given format when codecs is null or holds no video codec, otherwise a new video
     * sample format. Example: codecs "avc1.4d401f, mp4a.40.2" splits into two entries, only
     * avc1.4d401f is classed as video, and the result carries that codec with the MIME type
     * MimeTypes maps it to.
     */
    @NonNull
    private Format deriveVideoFormat(@NonNull Format format) {
        String videoCodecs = null;

        if (format.codecs != null) {
            // Splits on commas with any surrounding whitespace; the second alternative matches
            // trailing whitespace at the end, and String.split drops the empty strings that leaves
            // behind.
            String[] codecs = format.codecs.split("(\\s*,\\s*)|(\\s*$)");
            StringBuilder builder = new StringBuilder();
            for (String codec : codecs) {
                if (MimeTypes.getTrackTypeOfCodec(codec) == C.TRACK_TYPE_VIDEO) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(codec);
                }
            }
            videoCodecs = builder.toString();
        }

        // An empty result means codecs were present but none were video, so the original format is
        // kept instead of one with an empty codecs string.
        if (videoCodecs == null || videoCodecs.isEmpty()) {
            return format;
        } else {
            String containerMimeType = MimeTypes.getMediaMimeType(videoCodecs);
            // Only id, bitrate, max input size, dimensions, frame rate, initialization data and
            // DRM data are copied from the source format.
            return Format.createVideoSampleFormat(format.id, containerMimeType, videoCodecs, format.bitrate, format.maxInputSize, format.width, format.height,
                    format.frameRate, format.initializationData, format.drmInitData);
        }
    }

}

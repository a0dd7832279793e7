// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource.MediaPeriodId;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Receives the loading events of a media source and its periods. */
public interface MediaSourceEventListener {

    /** What was loaded, from where and how long it took. */
    final class LoadEventInfo {

        public final DataSpec dataSpec;
        public final Uri uri;
        public final Map<String, List<String>> responseHeaders;
        public final long elapsedRealtimeMs;
        public final long loadDurationMs;
        public final long bytesLoaded;
        /** Fork: the attempt this load belongs to (1 for the first one). */
        public final int currentAttempt;
        /** Fork: the number of attempts allowed, or 1 when there is no retry policy. */
        public final int maxAttempts;

        public LoadEventInfo(DataSpec dataSpec, Uri uri, Map<String, List<String>> responseHeaders,
                long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
            this(dataSpec, uri, responseHeaders, elapsedRealtimeMs, loadDurationMs, bytesLoaded, 1, 1);
        }

        public LoadEventInfo(DataSpec dataSpec, Uri uri, Map<String, List<String>> responseHeaders,
                long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, int currentAttempt,
                int maxAttempts) {
            this.dataSpec = dataSpec;
            this.uri = uri;
            // Null response headers become an empty map in this stub; ExoPlayer 2 stores the map
            // it is given as is.
            this.responseHeaders = responseHeaders != null
                    ? responseHeaders : Collections.<String, List<String>>emptyMap();
            this.elapsedRealtimeMs = elapsedRealtimeMs;
            this.loadDurationMs = loadDurationMs;
            this.bytesLoaded = bytesLoaded;
            this.currentAttempt = currentAttempt;
            this.maxAttempts = maxAttempts;
        }
    }

    /** Which media a load was for. */
    final class MediaLoadData {

        public final int dataType;
        public final int trackType;
        @Nullable public final Format trackFormat;
        public final int trackSelectionReason;
        @Nullable public final Object trackSelectionData;
        public final long mediaStartTimeMs;
        public final long mediaEndTimeMs;

        public MediaLoadData(int dataType, int trackType, @Nullable Format trackFormat,
                int trackSelectionReason, @Nullable Object trackSelectionData, long mediaStartTimeMs,
                long mediaEndTimeMs) {
            this.dataType = dataType;
            this.trackType = trackType;
            this.trackFormat = trackFormat;
            this.trackSelectionReason = trackSelectionReason;
            this.trackSelectionData = trackSelectionData;
            this.mediaStartTimeMs = mediaStartTimeMs;
            this.mediaEndTimeMs = mediaEndTimeMs;
        }
    }

    default void onMediaPeriodCreated(int windowIndex, MediaPeriodId mediaPeriodId) {
    }

    default void onMediaPeriodReleased(int windowIndex, MediaPeriodId mediaPeriodId) {
    }

    default void onLoadStarted(int windowIndex, @Nullable MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    default void onLoadCompleted(int windowIndex, @Nullable MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    default void onLoadCanceled(int windowIndex, @Nullable MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
    }

    default void onLoadError(int windowIndex, @Nullable MediaPeriodId mediaPeriodId,
            LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error,
            boolean wasCanceled) {
    }

    default void onReadingStarted(int windowIndex, MediaPeriodId mediaPeriodId) {
    }

    default void onUpstreamDiscarded(int windowIndex, MediaPeriodId mediaPeriodId,
            MediaLoadData mediaLoadData) {
    }

    default void onDownstreamFormatChanged(int windowIndex, @Nullable MediaPeriodId mediaPeriodId,
            MediaLoadData mediaLoadData) {
    }

    /**
     * Hands events to the registered listeners, each on its own handler. Sources keep one per
     * source; {@link #withParameters} gives a view bound to one window and period.
     */
    final class EventDispatcher {

        private interface Call {
            void run(MediaSourceEventListener listener);
        }

        private static final class Entry {
            final Handler handler;
            final MediaSourceEventListener listener;

            Entry(Handler handler, MediaSourceEventListener listener) {
                this.handler = handler;
                this.listener = listener;
            }
        }

        public final int windowIndex;
        @Nullable public final MediaPeriodId mediaPeriodId;
        private final CopyOnWriteArrayList<Entry> entries;
        private final long mediaTimeOffsetMs;

        public EventDispatcher() {
            this(new CopyOnWriteArrayList<Entry>(), 0, null, 0);
        }

        private EventDispatcher(CopyOnWriteArrayList<Entry> entries, int windowIndex,
                @Nullable MediaPeriodId mediaPeriodId, long mediaTimeOffsetMs) {
            this.entries = entries;
            this.windowIndex = windowIndex;
            this.mediaPeriodId = mediaPeriodId;
            this.mediaTimeOffsetMs = mediaTimeOffsetMs;
        }

        /** Returns a dispatcher sharing the listeners of this one, bound to the given period. */
        public EventDispatcher withParameters(int windowIndex, @Nullable MediaPeriodId mediaPeriodId,
                long mediaTimeOffsetMs) {
            return new EventDispatcher(entries, windowIndex, mediaPeriodId, mediaTimeOffsetMs);
        }

        public void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
            if (handler == null || eventListener == null) {
                throw new IllegalArgumentException("handler and listener must not be null");
            }
            entries.add(new Entry(handler, eventListener));
        }

        public void removeEventListener(MediaSourceEventListener eventListener) {
            for (Entry entry : entries) {
                if (entry.listener == eventListener) {
                    entries.remove(entry);
                }
            }
        }

        /**
         * No period is required here: with a dispatcher whose mediaPeriodId is null, listeners get
         * a null id. ExoPlayer 2 instead checks that a period is set and fails when it is not. The
         * same holds for mediaPeriodReleased, readingStarted and upstreamDiscarded below.
         */
        public void mediaPeriodCreated() {
            final MediaPeriodId id = mediaPeriodId;
            dispatch(l -> l.onMediaPeriodCreated(windowIndex, id));
        }

        /**
         * As in mediaPeriodCreated, this stub passes a null period id on instead of failing the
         * way ExoPlayer 2 does.
         */
        public void mediaPeriodReleased() {
            final MediaPeriodId id = mediaPeriodId;
            dispatch(l -> l.onMediaPeriodReleased(windowIndex, id));
        }

        /**
         * As in mediaPeriodCreated, this stub passes a null period id on instead of failing the
         * way ExoPlayer 2 does.
         */
        public void readingStarted() {
            final MediaPeriodId id = mediaPeriodId;
            dispatch(l -> l.onReadingStarted(windowIndex, id));
        }

        public void loadStarted(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            dispatch(l -> l.onLoadStarted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData));
        }

        public void loadStarted(DataSpec dataSpec, int dataType, int trackType,
                @Nullable Format trackFormat, int trackSelectionReason,
                @Nullable Object trackSelectionData, long mediaStartTimeUs, long mediaEndTimeUs,
                long elapsedRealtimeMs) {
            loadStarted(new LoadEventInfo(dataSpec, dataSpec.uri,
                            Collections.<String, List<String>>emptyMap(), elapsedRealtimeMs, 0, 0),
                    mediaLoadData(dataType, trackType, trackFormat, trackSelectionReason,
                            trackSelectionData, mediaStartTimeUs, mediaEndTimeUs));
        }

        public void loadCompleted(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            dispatch(l -> l.onLoadCompleted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData));
        }

        public void loadCompleted(DataSpec dataSpec, Uri uri, Map<String, List<String>> responseHeaders,
                int dataType, int trackType, @Nullable Format trackFormat, int trackSelectionReason,
                @Nullable Object trackSelectionData, long mediaStartTimeUs, long mediaEndTimeUs,
                long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
            loadCompleted(new LoadEventInfo(dataSpec, uri, responseHeaders, elapsedRealtimeMs,
                            loadDurationMs, bytesLoaded),
                    mediaLoadData(dataType, trackType, trackFormat, trackSelectionReason,
                            trackSelectionData, mediaStartTimeUs, mediaEndTimeUs));
        }

        public void loadCanceled(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
            dispatch(l -> l.onLoadCanceled(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData));
        }

        public void loadCanceled(DataSpec dataSpec, Uri uri, Map<String, List<String>> responseHeaders,
                int dataType, int trackType, @Nullable Format trackFormat, int trackSelectionReason,
                @Nullable Object trackSelectionData, long mediaStartTimeUs, long mediaEndTimeUs,
                long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
            loadCanceled(new LoadEventInfo(dataSpec, uri, responseHeaders, elapsedRealtimeMs,
                            loadDurationMs, bytesLoaded),
                    mediaLoadData(dataType, trackType, trackFormat, trackSelectionReason,
                            trackSelectionData, mediaStartTimeUs, mediaEndTimeUs));
        }

        public void loadError(LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData,
                IOException error, boolean wasCanceled) {
            dispatch(l -> l.onLoadError(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData,
                    error, wasCanceled));
        }

        public void loadError(DataSpec dataSpec, Uri uri, Map<String, List<String>> responseHeaders,
                int dataType, int trackType, @Nullable Format trackFormat, int trackSelectionReason,
                @Nullable Object trackSelectionData, long mediaStartTimeUs, long mediaEndTimeUs,
                long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error,
                boolean wasCanceled) {
            loadError(new LoadEventInfo(dataSpec, uri, responseHeaders, elapsedRealtimeMs,
                            loadDurationMs, bytesLoaded),
                    mediaLoadData(dataType, trackType, trackFormat, trackSelectionReason,
                            trackSelectionData, mediaStartTimeUs, mediaEndTimeUs),
                    error, wasCanceled);
        }

        public void upstreamDiscarded(int trackType, long mediaStartTimeUs, long mediaEndTimeUs) {
            upstreamDiscarded(mediaLoadData(C.DATA_TYPE_MEDIA, trackType, null,
                    C.SELECTION_REASON_UNKNOWN, null, mediaStartTimeUs, mediaEndTimeUs));
        }

        /**
         * As in mediaPeriodCreated, this stub passes a null period id on instead of failing the
         * way ExoPlayer 2 does.
         */
        public void upstreamDiscarded(MediaLoadData mediaLoadData) {
            final MediaPeriodId id = mediaPeriodId;
            dispatch(l -> l.onUpstreamDiscarded(windowIndex, id, mediaLoadData));
        }

        public void downstreamFormatChanged(int trackType, @Nullable Format trackFormat,
                int trackSelectionReason, @Nullable Object trackSelectionData, long mediaTimeUs) {
            downstreamFormatChanged(mediaLoadData(C.DATA_TYPE_MEDIA, trackType, trackFormat,
                    trackSelectionReason, trackSelectionData, mediaTimeUs, C.TIME_UNSET));
        }

        public void downstreamFormatChanged(MediaLoadData mediaLoadData) {
            dispatch(l -> l.onDownstreamFormatChanged(windowIndex, mediaPeriodId, mediaLoadData));
        }

        private MediaLoadData mediaLoadData(int dataType, int trackType, @Nullable Format format,
                int reason, @Nullable Object data, long startUs, long endUs) {
            return new MediaLoadData(dataType, trackType, format, reason, data, toMediaMs(startUs),
                    toMediaMs(endUs));
        }

        private long toMediaMs(long timeUs) {
            return timeUs == C.TIME_UNSET ? C.TIME_UNSET : C.usToMs(timeUs) + mediaTimeOffsetMs;
        }

        private void dispatch(Call call) {
            for (Entry entry : entries) {
                final MediaSourceEventListener listener = entry.listener;
                if (entry.handler.getLooper().getThread() == Thread.currentThread()) {
                    call.run(listener);
                } else {
                    entry.handler.post(() -> call.run(listener));
                }
            }
        }
    }
}

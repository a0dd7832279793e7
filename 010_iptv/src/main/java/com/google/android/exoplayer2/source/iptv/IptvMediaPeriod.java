/*
 * Serves a single live transport-stream period that cannot seek. prepare starts one load that
 * opens the data source, feeds it to the TS extractor and keeps reading until the extractor stops
 * or the load is canceled. On the loading thread the extractor creates one SampleQueue per track,
 * which gathers each sample's bytes and metadata into a concurrent queue; endTracks, format and
 * seekMap post work to the period's handler, so preparation, discontinuities and source info are
 * applied on the period's thread. Preparation completes once tracks have ended and every queue has
 * a format. selectTracks then wraps each selected queue in an IptvSampleStream that renderers
 * poll, and a CAS session for scrambled formats is acquired lazily and released with the period.
 */
package com.google.android.exoplayer2.source.iptv;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.cas.CasSession;
import com.google.android.exoplayer2.cas.WvCasSessionManager;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The one period of an IPTV stream. Its load reads the live stream from the data source through
 * the transport stream extractor until the period is released; it is prepared once the extractor
 * has read the PMT, with one track group per elementary stream. Samples wait in a queue per track
 * until the renderers read them.
 */
final class IptvMediaPeriod implements MediaPeriod, ExtractorOutput,
        Loader.Callback<IptvMediaPeriod.ExtractingLoadable> {

    /**
     * Told when the period learns the duration, seekability and liveness of the stream.
     */
    interface Listener {
        void onSourceInfoRefreshed(long durationUs, boolean isSeekable, boolean isLive);
    }

    private static final String TAG = "IptvMediaPeriod";

    private final Uri uri;
    private final boolean useEth0;
    /**
     * When set, video samples before the first key frame are dropped.
     */
    private final boolean ignoreDataTillKeyFrame;
    private final DataSource dataSource;
    private final IptvTsExtractor extractor;
    private final DrmSessionManager<? extends ExoMediaCrypto> videoDrmSessionManager;
    private final DrmSessionManager<? extends ExoMediaCrypto> audioDrmSessionManager;
    private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
    private final MediaSourceEventListener.EventDispatcher eventDispatcher;
    private final Listener listener;
    private final Allocator allocator;
    @Nullable
    private final String customCacheKey;
    /**
     * Each time the extractor input advances by this many bytes, the load posts a continue-loading
     * request.
     */
    private final int continueLoadingCheckIntervalBytes;
    /**
     * A jump between consecutive sample times of one track larger than this, in the same
     * microsecond units as the sample times, is reported as a discontinuity; zero or less turns
     * the check off.
     */
    private final long discontinuityThreshold;
    @Nullable
    private final WvCasSessionManager<?> casSessionManager;
    private final Handler handler;
    private final Loader loader;
    /**
     * Every queue the extractor created, in creation order; the loading thread adds to it and the
     * period thread reads it, so both sides synchronize on the list.
     */
    private final List<SampleQueue> sampleQueues;

    @Nullable
    private Callback callback;
    @Nullable
    private TrackGroupArray trackGroups;
    @Nullable
    private SampleQueue[] groupQueues;
    @Nullable
    private CasSession<?> casSession;
    /**
     * Volatile because endTracks sets it on the loading thread while maybeFinishPrepare reads it
     * on the handler's thread.
     */
    private volatile boolean tracksEnded;
    private boolean prepared;
    private boolean loadingFinished;
    @Nullable
    private IOException loadError;
    /**
     * C.TIME_UNSET means no discontinuity is pending; a SampleQueue sets it through the handler
     * and readDiscontinuity consumes it.
     */
    private long pendingDiscontinuityUs;
    private long positionUs;
    private boolean released;

    IptvMediaPeriod(
            Uri uri,
            boolean useEth0,
            boolean ignoreDataTillKeyFrame,
            DataSource dataSource,
            IptvTsExtractor extractor,
            DrmSessionManager<? extends ExoMediaCrypto> videoDrmSessionManager,
            DrmSessionManager<? extends ExoMediaCrypto> audioDrmSessionManager,
            LoadErrorHandlingPolicy loadErrorHandlingPolicy,
            MediaSourceEventListener.EventDispatcher eventDispatcher,
            Listener listener,
            Allocator allocator,
            @Nullable String customCacheKey,
            int continueLoadingCheckIntervalBytes,
            long discontinuityThreshold,
            @Nullable WvCasSessionManager<?> casSessionManager) {
        this.uri = uri;
        this.useEth0 = useEth0;
        this.ignoreDataTillKeyFrame = ignoreDataTillKeyFrame;
        this.dataSource = dataSource;
        this.extractor = extractor;
        this.videoDrmSessionManager = videoDrmSessionManager;
        this.audioDrmSessionManager = audioDrmSessionManager;
        this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
        this.eventDispatcher = eventDispatcher;
        this.listener = listener;
        this.allocator = allocator;
        this.customCacheKey = customCacheKey;
        this.continueLoadingCheckIntervalBytes = continueLoadingCheckIntervalBytes;
        this.discontinuityThreshold = discontinuityThreshold;
        this.casSessionManager = casSessionManager;
        // All posted work runs on the looper of the thread that created the period, or on the main
        // looper if that thread has none.
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        loader = new Loader("Loader:IptvMediaPeriod");
        sampleQueues = new ArrayList<>();
        pendingDiscontinuityUs = C.TIME_UNSET;
        eventDispatcher.mediaPeriodCreated();
    }

    public void release() {
        // groupQueues exists only once prepared, so queued samples are cleared only then.
        if (prepared) {
            for (SampleQueue queue : groupQueues) {
                queue.samples.clear();
            }
        }
        loader.release();
        if (casSession != null) {
            casSessionManager.releaseSession(casSession);
            casSession = null;
        }
        // Dropping pending posts keeps a late prepare attempt or discontinuity from running after
        // release; the released flag also stops maybeFinishPrepare.
        handler.removeCallbacksAndMessages(null);
        callback = null;
        released = true;
        eventDispatcher.mediaPeriodReleased();
    }

    @Override
    public void prepare(Callback callback, long positionUs) {
        this.callback = callback;
        this.positionUs = positionUs;
        // A single loadable serves the whole period and runs until it is canceled or the extractor
        // stops.
        loader.startLoading(new ExtractingLoadable(), this,
                loadErrorHandlingPolicy.getMinimumLoadableRetryCount(C.DATA_TYPE_MEDIA));
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        // loadError is set only when the retry policy gave up, and it is thrown before any error
        // the loader holds itself.
        if (loadError != null) {
            throw loadError;
        }
        loader.maybeThrowError();
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return trackGroups;
    }

    @Override
    public long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags,
                             SampleStream[] streams, boolean[] streamResetFlags, long positionUs) {
        for (int i = 0; i < selections.length; i++) {
            // A stream whose selection is gone, or that may not be kept, is dropped and its queue
            // disabled, so the extractor stops queueing samples for that track.
            if (streams[i] != null && (selections[i] == null || !mayRetainStreamFlags[i])) {
                ((IptvSampleStream) streams[i]).queue.enabled = false;
                streams[i] = null;
            }
            // Any selection that has no stream gets a new one on its group's queue, with its reset
            // flag set.
            if (selections[i] != null && streams[i] == null) {
                SampleQueue queue = groupQueues[trackGroups.indexOf(selections[i].getTrackGroup())];
                queue.enabled = true;
                streams[i] = new IptvSampleStream(queue);
                streamResetFlags[i] = true;
            }
        }
        // With no seeking, the requested position is taken as it is and returned unchanged.
        this.positionUs = positionUs;
        return positionUs;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
    }

    @Override
    public long readDiscontinuity() {
        long discontinuityUs = pendingDiscontinuityUs;
        pendingDiscontinuityUs = C.TIME_UNSET;
        return discontinuityUs;
    }

    /**
     * A live stream cannot seek: the period stays where it is.
     */
    @Override
    public long seekToUs(long positionUs) {
        return this.positionUs;
    }

    @Override
    public long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
        return this.positionUs;
    }

    @Override
    public long getBufferedPositionUs() {
        if (loadingFinished) {
            return C.TIME_END_OF_SOURCE;
        }
        // The result is the largest queued sample time over enabled queues. Example: video queued
        // up to 5,000,000 and audio up to 4,800,000 gives 5,000,000. C.TIME_UNSET sits just above
        // Long.MIN_VALUE, so a queue without samples never wins over one that has them.
        long bufferedUs = Long.MIN_VALUE;
        if (groupQueues != null) {
            for (SampleQueue queue : groupQueues) {
                if (queue.enabled) {
                    bufferedUs = Math.max(bufferedUs, queue.largestQueuedTimeUs);
                }
            }
        }
        // With no enabled queue, or none with samples yet, the current position stands in for the
        // buffered position.
        return bufferedUs == Long.MIN_VALUE || bufferedUs == C.TIME_UNSET ? positionUs : bufferedUs;
    }

    @Override
    public long getNextLoadPositionUs() {
        return loadingFinished ? C.TIME_END_OF_SOURCE : getBufferedPositionUs();
    }

    /**
     * The load runs all the time the period lives, as a live stream does not wait.
     */
    @Override
    public boolean continueLoading(long positionUs) {
        // The position only moves forward; returning false reports that no new load was started,
        // as the one load is already running.
        this.positionUs = Math.max(this.positionUs, positionUs);
        return false;
    }

    @Override
    public boolean isLoading() {
        return loader.isLoading();
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
    }

    // ExtractorOutput, called on the loading thread.

    @Override
    public TrackOutput track(int id, int type) {
        SampleQueue queue = new SampleQueue(id, type);
        synchronized (sampleQueues) {
            sampleQueues.add(queue);
        }
        return queue;
    }

    @Override
    public void endTracks() {
        tracksEnded = true;
        // Tracks may still lack formats at this point; each later format() posts another attempt,
        // and the attempt that finds every format present finishes preparation.
        handler.post(this::maybeFinishPrepare);
    }

    @Override
    public void seekMap(SeekMap seekMap) {
        // A stream whose duration is unknown is reported as live.
        handler.post(() -> listener.onSourceInfoRefreshed(seekMap.getDurationUs(), seekMap.isSeekable(),
                seekMap.getDurationUs() == C.TIME_UNSET));
    }

    // Loader.Callback, called on the thread of the period.

    @Override
    public void onLoadCompleted(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
        // After the load completes, getBufferedPositionUs reports the end of the source, and
        // streams become ready and return end of stream once their queues drain.
        loadingFinished = true;
        if (callback != null) {
            callback.onContinueLoadingRequested(this);
        }
    }

    @Override
    public void onLoadCanceled(ExtractingLoadable loadable, long elapsedRealtimeMs, long loadDurationMs,
                               boolean released) {
    }

    @Override
    public Loader.LoadErrorAction onLoadError(ExtractingLoadable loadable, long elapsedRealtimeMs,
                                              long loadDurationMs, IOException error, int errorCount) {
        // The error policy decides; C.TIME_UNSET means give up, and the error is kept for
        // maybeThrowPrepareError, which the sample streams also call.
        long retryDelayMs = loadErrorHandlingPolicy.getRetryDelayMsFor(C.DATA_TYPE_MEDIA, loadDurationMs,
                error, errorCount);
        if (retryDelayMs == C.TIME_UNSET) {
            loadError = error;
            return Loader.DONT_RETRY_FATAL;
        }
        return Loader.createRetryAction(false, retryDelayMs);
    }

    private void maybeFinishPrepare() {
        // This method is posted from several places, so it returns at once after release, after
        // preparation, or while tracks have not yet ended.
        if (released || prepared || !tracksEnded) {
            return;
        }
        List<TrackGroup> groups = new ArrayList<>();
        List<SampleQueue> queues = new ArrayList<>();
        synchronized (sampleQueues) {
            for (SampleQueue queue : sampleQueues) {
                // One queue without a format aborts this attempt; the next format() post tries
                // again.
                if (queue.format == null) {
                    return;
                }
                groups.add(new TrackGroup(queue.format));
                queues.add(queue);
            }
        }
        trackGroups = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
        groupQueues = queues.toArray(new SampleQueue[0]);
        prepared = true;
        Log.d(TAG, "Prepared with " + groups.size() + " tracks from " + uri);
        if (callback != null) {
            callback.onPrepared(this);
        }
    }

    /**
     * Reads the stream from the data source into the extractor until it ends or is canceled.
     */
    final class ExtractingLoadable implements Loader.Loadable {

        private volatile boolean loadCanceled;

        @Override
        public void cancelLoad() {
            loadCanceled = true;
        }

        @Override
        public void load() throws IOException, InterruptedException {
            // The load always starts at position 0 with an unset length; the eth0 flag is passed
            // only when the period was created with useEth0.
            DataSpec dataSpec = new DataSpec(uri, 0, C.LENGTH_UNSET, customCacheKey,
                    useEth0 ? IptvDataSource.FLAG_USE_ETH0 : 0);
            try {
                long length = dataSource.open(dataSpec);
                ExtractorInput input = new DefaultExtractorInput(dataSource, 0, length);
                // The extractor is initialized on each load and reports its tracks to this period.
                extractor.init(IptvMediaPeriod.this);
                PositionHolder positionHolder = new PositionHolder();
                // Example with an interval of 188,000 bytes: the first post happens once the input
                // position reaches 188,000, the next at that position plus another 188,000.
                long nextCheckPosition = continueLoadingCheckIntervalBytes;
                int result = Extractor.RESULT_CONTINUE;
                while (result == Extractor.RESULT_CONTINUE && !loadCanceled) {
                    result = extractor.read(input, positionHolder);
                    if (input.getPosition() >= nextCheckPosition) {
                        nextCheckPosition = input.getPosition() + continueLoadingCheckIntervalBytes;
                        handler.post(() -> {
                            // The callback is checked when the post runs, because release may have
                            // cleared it or preparation may not have finished yet.
                            if (callback != null && prepared) {
                                callback.onContinueLoadingRequested(IptvMediaPeriod.this);
                            }
                        });
                    }
                }
            } finally {
                // The data source is closed whether the load ends, is canceled or fails.
                dataSource.close();
            }
        }
    }

    private static final class Sample {
        final byte[] data;
        final long timeUs;
        final int flags;
        @Nullable
        final byte[] ecm;

        Sample(byte[] data, long timeUs, int flags, @Nullable byte[] ecm) {
            this.data = data;
            this.timeUs = timeUs;
            this.flags = flags;
            this.ecm = ecm;
        }
    }

    /**
     * The format and samples of one track, written by the extractor on the loading thread and read
     * by a renderer through an {@link IptvSampleStream}.
     */
    private final class SampleQueue implements TrackOutput {

        final int id;
        final int type;
        final ConcurrentLinkedQueue<Sample> samples = new ConcurrentLinkedQueue<>();
        final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        @Nullable
        volatile Format format;
        volatile boolean enabled;
        volatile long largestQueuedTimeUs = C.TIME_UNSET;
        /**
         * Touched only on the loading thread, so it need not be volatile.
         */
        private long lastTimeUs = C.TIME_UNSET;
        private boolean keyFrameSeen;

        SampleQueue(int id, int type) {
            this.id = id;
            this.type = type;
        }

        @Override
        public void format(Format format, Origin origin) {
            this.format = format;
            handler.post(IptvMediaPeriod.this::maybeFinishPrepare);
        }

        @Override
        public int sampleData(ExtractorInput input, int length, boolean allowEndOfInput)
                throws IOException, InterruptedException {
            // Sample bytes build up in pending until sampleMetadata splits off a whole sample.
            byte[] bytes = new byte[length];
            int read = input.read(bytes, 0, length);
            if (read == C.RESULT_END_OF_INPUT) {
                if (allowEndOfInput) {
                    return C.RESULT_END_OF_INPUT;
                }
                throw new java.io.EOFException();
            }
            pending.write(bytes, 0, read);
            return read;
        }

        @Override
        public void sampleData(ParsableByteArray data, int length) {
            pending.write(data.data, data.getPosition(), length);
            data.skipBytes(length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset,
                                   @Nullable CryptoData cryptoData, @Nullable int[] subsampleSizes) {
            // The sample ends offset bytes before the end of pending, and those trailing bytes are
            // kept for the next sample. Example: with 1,000 pending bytes, size 600 and offset
            // 100, end is 900, the sample is bytes 300 to 899, and bytes 900 to 999 stay pending.
            byte[] all = pending.toByteArray();
            int end = all.length - offset;
            byte[] data = new byte[size];
            System.arraycopy(all, end - size, data, 0, size);
            pending.reset();
            pending.write(all, end, offset);
            // A sample dropped here has already left pending, and it does not update lastTimeUs.
            if (ignoreDataTillKeyFrame && type == C.TRACK_TYPE_VIDEO && !keyFrameSeen) {
                if ((flags & C.BUFFER_FLAG_KEY_FRAME) == 0) {
                    return;
                }
                keyFrameSeen = true;
            }
            // The check runs even for a disabled track, since lastTimeUs is updated before the
            // enabled test.
            if (discontinuityThreshold > 0 && lastTimeUs != C.TIME_UNSET
                    && Math.abs(timeUs - lastTimeUs) > discontinuityThreshold) {
                long discontinuityUs = timeUs;
                // pendingDiscontinuityUs belongs to the period's thread, so it is set there
                // through the handler.
                handler.post(() -> pendingDiscontinuityUs = discontinuityUs);
            }
            lastTimeUs = timeUs;
            if (!enabled) {
                return;
            }
            // The sample carries the ECM the extractor holds at the time the sample is queued.
            samples.add(new Sample(data, timeUs, flags, extractor.getLatestEcm()));
            largestQueuedTimeUs = Math.max(largestQueuedTimeUs, timeUs);
        }
    }

    private final class IptvSampleStream implements SampleStream {

        final SampleQueue queue;
        private boolean formatSent;

        IptvSampleStream(SampleQueue queue) {
            this.queue = queue;
        }

        @Override
        public boolean isReady() {
            return loadingFinished || !queue.samples.isEmpty();
        }

        @Override
        public void maybeThrowError() throws IOException {
            maybeThrowPrepareError();
        }

        @Override
        public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
            Format format = queue.format;
            // The format goes out first on each stream, and again whenever the renderer requires
            // it, together with its CAS session.
            if (formatRequired || !formatSent) {
                formatHolder.format = format;
                formatHolder.casSession = casSessionFor(format);
                formatSent = true;
                return C.RESULT_FORMAT_READ;
            }
            // A sample is only peeked here and is removed just before its data is copied, so a
            // flags-only read leaves it for the next read.
            Sample sample = queue.samples.peek();
            if (sample == null) {
                if (loadingFinished) {
                    buffer.setFlags(C.BUFFER_FLAG_END_OF_STREAM);
                    return C.RESULT_BUFFER_READ;
                }
                return C.RESULT_NOTHING_READ;
            }
            buffer.setFlags(sample.flags);
            buffer.timeUs = sample.timeUs;
            buffer.cryptoInfo.ecmData = sample.ecm;
            if (buffer.isFlagsOnly()) {
                return C.RESULT_BUFFER_READ;
            }
            queue.samples.poll();
            buffer.ensureSpaceForWrite(sample.data.length);
            buffer.data.put(sample.data);
            return C.RESULT_BUFFER_READ;
        }

        @Override
        public int skipData(long positionUs) {
            int skipped = 0;
            Sample sample;
            // Samples are dropped in arrival order until the first one at or after the position,
            // so a later sample with an earlier time stays queued.
            while ((sample = queue.samples.peek()) != null && sample.timeUs < positionUs) {
                queue.samples.poll();
                skipped++;
            }
            return skipped;
        }
    }

    /**
     * The CAS session of a scrambled track (one whose format has CA private data), acquired once
     * per period from the CAS session manager and released with the period; null for clear tracks
     * or without a manager.
     */
    @Nullable
    private CasSession<?> casSessionFor(@Nullable Format format) {
        if (format == null || format.caPrivateData == null || casSessionManager == null) {
            return null;
        }
        // One session is shared by every scrambled track of the period.
        if (casSession == null) {
            casSession = casSessionManager.acquireSession();
        }
        return casSession;
    }
}

// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSource.MediaPeriodId;
import com.google.android.exoplayer2.source.SampleStream;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectorResult;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.util.Clock;
import com.google.android.exoplayer2.util.Log;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The player core. Source, period, track selection and messages run on a playback thread of its
 * own; listeners are called on the application looper. The renderers of the selected tracks are
 * enabled with their streams, started while playing and rendered at each pass. No media is
 * decoded: the position follows a clock that runs while the player is READY and should play, at
 * the speed of the playback parameters. The media counts as buffered to its end unless the period
 * reports a buffered position ahead of the playback position.
 *
 * <p>State the getters read is kept under {@link #lock}; the source, period and streams belong to
 * the playback thread. Every prepare, stop, error and release starts a new generation, and work of
 * an older generation that still reaches the playback thread is ignored.
 */
final class ExoPlayerImpl implements ExoPlayer, PlayerMessage.Sender,
        TrackSelector.InvalidationListener, MediaSource.MediaSourceCaller, MediaPeriod.Callback {

    private static final String TAG = "ExoPlayerImpl";
    private static final int DEFAULT_RENDERING_INTERVAL_MS = 10;
    private static final int IDLE_INTERVAL_MS = 100;

    private interface ListenerCall {
        void invoke(EventListener listener);
    }

    private final Renderer[] renderers;
    private final RendererCapabilities[] rendererCapabilities;
    @Nullable
    private final TrackSelector trackSelector;
    @Nullable
    private final LoadControl loadControl;
    @Nullable
    private final BandwidthMeter bandwidthMeter;
    private final Clock clock;
    private final boolean useStandaloneMediaClock;
    private final long releaseTimeoutMs;
    private final Looper applicationLooper;
    private final Handler applicationHandler;
    private final HandlerThread playbackThread;
    private final Handler playbackHandler;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable workRunnable = this::doSomeWork;
    /** Guards the state the getters read; the same monitor as the synchronized methods. */
    private final Object lock = this;

    // Read by the getters, guarded by lock.
    private int generation;
    private int playbackGeneration;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private volatile boolean released;
    private Timeline timeline = Timeline.EMPTY;
    @Nullable
    private Object playingPeriodUid;
    private long pendingWindowPositionUs = C.TIME_UNSET;
    private long clockBaseUs;
    private long clockBaseRealtimeMs;
    private boolean clockRunning;
    private long bufferedPeriodPositionUs = C.TIME_UNSET;
    private PlaybackParameters playbackParameters = PlaybackParameters.DEFAULT;
    private SeekParameters seekParameters = SeekParameters.DEFAULT;
    private TrackGroupArray trackGroups = TrackGroupArray.EMPTY;
    private TrackSelectionArray trackSelections;
    @Nullable
    private ExoPlaybackException playbackError;
    private boolean isLoading;
    private int renderingIntervalMs = DEFAULT_RENDERING_INTERVAL_MS;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffleModeEnabled;
    private boolean foregroundMode;
    private int videoChangeFrameRateStrategy = C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS;

    // Playback thread only.
    @Nullable
    private MediaSource mediaSource;
    @Nullable
    private MediaPeriod mediaPeriod;
    @Nullable
    private MediaPeriodId periodId;
    private boolean periodPrepared;
    private boolean timelineReceived;
    private boolean rebuffering;
    private int lastPeriodIndex = C.INDEX_UNSET;
    private TrackSelection[] activeSelections;
    private SampleStream[] sampleStreams;

    ExoPlayerImpl(Context context, Renderer[] renderers, @Nullable TrackSelector trackSelector,
            @Nullable LoadControl loadControl, @Nullable BandwidthMeter bandwidthMeter, Looper looper,
            Clock clock, boolean useStandaloneMediaClock, long releaseTimeoutMs) {
        this.renderers = renderers;
        this.trackSelector = trackSelector;
        this.loadControl = loadControl;
        this.bandwidthMeter = bandwidthMeter;
        this.clock = clock;
        this.useStandaloneMediaClock = useStandaloneMediaClock;
        this.releaseTimeoutMs = releaseTimeoutMs;
        this.applicationLooper = looper;
        this.applicationHandler = new Handler(looper);
        rendererCapabilities = new RendererCapabilities[renderers.length];
        for (int i = 0; i < renderers.length; i++) {
            renderers[i].setIndex(i);
            rendererCapabilities[i] = renderers[i].getCapabilities();
        }
        trackSelections = new TrackSelectionArray(new TrackSelection[renderers.length]);
        activeSelections = new TrackSelection[renderers.length];
        sampleStreams = new SampleStream[renderers.length];
        playbackThread = new HandlerThread("ExoPlayer:Playback", Process.THREAD_PRIORITY_AUDIO);
        playbackThread.start();
        playbackHandler = new Handler(playbackThread.getLooper());
        if (trackSelector != null) {
            trackSelector.init(this, bandwidthMeter);
        }
    }

    // Player and ExoPlayer, called on the application thread.

    @Override
    @Nullable
    public AudioComponent getAudioComponent() {
        return null;
    }

    @Override
    public Looper getApplicationLooper() {
        return applicationLooper;
    }

    @Override
    public Looper getPlaybackLooper() {
        return playbackThread.getLooper();
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        prepare(mediaSource, true, true);
    }

    @Override
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        int gen;
        Timeline oldTimeline;
        synchronized (lock) {
            if (released) {
                return;
            }
            gen = ++generation;
            oldTimeline = timeline;
            pendingWindowPositionUs = resetPosition ? C.TIME_UNSET : windowPositionUsLocked();
            playingPeriodUid = null;
            bufferedPeriodPositionUs = C.TIME_UNSET;
            playbackError = null;
            if (resetState) {
                timeline = Timeline.EMPTY;
                trackGroups = TrackGroupArray.EMPTY;
                trackSelections = new TrackSelectionArray(new TrackSelection[renderers.length]);
            }
        }
        if (resetState && !oldTimeline.isEmpty()) {
            notifyListeners(l -> l.onTimelineChanged(Timeline.EMPTY, TIMELINE_CHANGE_REASON_RESET));
        }
        changeState(STATE_BUFFERING);
        playbackHandler.post(() -> prepareInternal(mediaSource, gen));
    }

    @Override
    public synchronized int getPlaybackState() {
        return playbackState;
    }

    @Override
    @Nullable
    public synchronized ExoPlaybackException getPlaybackError() {
        return playbackError;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        int state;
        boolean wasPlaying;
        boolean isPlaying;
        synchronized (lock) {
            if (released || this.playWhenReady == playWhenReady) {
                return;
            }
            wasPlaying = isPlayingLocked();
            rebaseClockLocked();
            this.playWhenReady = playWhenReady;
            clockRunning = isPlayingLocked();
            isPlaying = clockRunning;
            state = playbackState;
        }
        notifyListeners(l -> l.onPlayerStateChanged(playWhenReady, state));
        if (wasPlaying != isPlaying) {
            notifyListeners(l -> l.onIsPlayingChanged(isPlaying));
        }
        scheduleWork(0);
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized boolean isPlaying() {
        return isPlayingLocked();
    }

    @Override
    public void setRepeatMode(int repeatMode) {
        synchronized (lock) {
            if (this.repeatMode == repeatMode) {
                return;
            }
            // The repeat mode is only stored and reported here; the playback loop never reads it,
            // so the end of the window still leads to STATE_ENDED. In ExoPlayer, REPEAT_MODE_ONE
            // or REPEAT_MODE_ALL instead restarts playback from the repeated window.
            this.repeatMode = repeatMode;
        }
        notifyListeners(l -> l.onRepeatModeChanged(repeatMode));
    }

    @Override
    public synchronized int getRepeatMode() {
        return repeatMode;
    }

    @Override
    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        synchronized (lock) {
            if (this.shuffleModeEnabled == shuffleModeEnabled) {
                return;
            }
            // The shuffle flag is only stored and reported in this stub, while ExoPlayer uses it
            // to choose the order in which windows follow each other.
            this.shuffleModeEnabled = shuffleModeEnabled;
        }
        notifyListeners(l -> l.onShuffleModeEnabledChanged(shuffleModeEnabled));
    }

    @Override
    public synchronized boolean getShuffleModeEnabled() {
        return shuffleModeEnabled;
    }

    @Override
    public synchronized boolean isLoading() {
        return isLoading;
    }

    @Override
    public void seekToDefaultPosition() {
        seekToDefaultPosition(getCurrentWindowIndex());
    }

    @Override
    public void seekToDefaultPosition(int windowIndex) {
        seekTo(windowIndex, C.TIME_UNSET);
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(getCurrentWindowIndex(), positionMs);
    }

    /** Seeks within the first window; the stand-in plays one window. */
    @Override
    public void seekTo(int windowIndex, long positionMs) {
        // The windowIndex argument is ignored in this stub, unlike ExoPlayer, which seeks into the
        // given window and throws IllegalSeekPositionException when the index lies outside a
        // non-empty timeline.
        int gen;
        synchronized (lock) {
            if (released) {
                return;
            }
            gen = generation;
            long windowPositionUs = positionMs == C.TIME_UNSET ? C.TIME_UNSET : C.msToUs(Math.max(0, positionMs));
            if (playingPeriodUid == null || timeline.isEmpty()) {
                pendingWindowPositionUs = windowPositionUs;
            } else {
                if (windowPositionUs == C.TIME_UNSET) {
                    long defaultUs = timeline.getWindow(0, new Timeline.Window()).defaultPositionUs;
                    windowPositionUs = defaultUs == C.TIME_UNSET ? 0 : defaultUs;
                }
                resetClockLocked(windowPositionUs - periodOffsetInWindowUsLocked(playingPeriodUid));
                // Held at the seek position until the seek is done (the period seeks to it).
                clockRunning = false;
                if (lastPeriodIndex != C.INDEX_UNSET) {
                    // A seek into another period is reported as a seek, not as a transition.
                    lastPeriodIndex = currentPeriodIndexLocked();
                }
            }
            bufferedPeriodPositionUs = C.TIME_UNSET;
        }
        notifyListeners(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_SEEK));
        playbackHandler.post(() -> seekInternal(gen));
    }

    @Override
    public void setPlaybackParameters(@Nullable PlaybackParameters playbackParameters) {
        PlaybackParameters parameters =
                playbackParameters == null ? PlaybackParameters.DEFAULT : playbackParameters;
        synchronized (lock) {
            if (released || this.playbackParameters.equals(parameters)) {
                return;
            }
            rebaseClockLocked();
            this.playbackParameters = parameters;
        }
        notifyListeners(l -> l.onPlaybackParametersChanged(parameters));
    }

    @Override
    public synchronized PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    @Override
    public synchronized void setSeekParameters(@Nullable SeekParameters seekParameters) {
        this.seekParameters = seekParameters == null ? SeekParameters.DEFAULT : seekParameters;
    }

    @Override
    public synchronized SeekParameters getSeekParameters() {
        return seekParameters;
    }

    @Override
    public synchronized void setForegroundMode(boolean foregroundMode) {
        // The flag is stored and read nowhere in this stub, whereas ExoPlayer passes it to its
        // playback thread, where it keeps renderers enabled while the player is stopped.
        this.foregroundMode = foregroundMode;
    }

    @Override
    public synchronized void setRenderingInterval(int intervalMs) {
        renderingIntervalMs = intervalMs > 0 ? intervalMs : DEFAULT_RENDERING_INTERVAL_MS;
    }

    @Override
    public synchronized void setVideoChangeFrameRateStrategy(int videoChangeFrameRateStrategy) {
        this.videoChangeFrameRateStrategy = videoChangeFrameRateStrategy;
    }

    @Override
    public void stop() {
        stop(false);
    }

    @Override
    public void stop(boolean reset) {
        Timeline oldTimeline;
        synchronized (lock) {
            if (released) {
                return;
            }
            generation++;
            oldTimeline = timeline;
            pendingWindowPositionUs = reset ? C.TIME_UNSET : windowPositionUsLocked();
            playingPeriodUid = null;
            bufferedPeriodPositionUs = C.TIME_UNSET;
            playbackError = null;
            if (reset) {
                timeline = Timeline.EMPTY;
                trackGroups = TrackGroupArray.EMPTY;
                trackSelections = new TrackSelectionArray(new TrackSelection[renderers.length]);
            }
        }
        if (reset && !oldTimeline.isEmpty()) {
            notifyListeners(l -> l.onTimelineChanged(Timeline.EMPTY, TIMELINE_CHANGE_REASON_RESET));
        }
        changeState(STATE_IDLE);
        playbackHandler.post(() -> {
            releaseMediaInternal();
            if (loadControl != null) {
                loadControl.onStopped();
            }
        });
    }

    @Override
    public void release() {
        synchronized (lock) {
            if (released) {
                return;
            }
            released = true;
            generation++;
            rebaseClockLocked();
            clockRunning = false;
        }
        listeners.clear();
        applicationHandler.removeCallbacksAndMessages(null);
        CountDownLatch done = new CountDownLatch(1);
        Runnable releaseTask = () -> {
            releaseMediaInternal();
            if (loadControl != null) {
                loadControl.onReleased();
            }
            for (Renderer renderer : renderers) {
                try {
                    if (renderer.getState() == Renderer.STATE_DISABLED) {
                        renderer.reset();
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "Renderer reset failed: " + e);
                }
            }
            playbackHandler.removeCallbacksAndMessages(null);
            playbackThread.quit();
            done.countDown();
        };
        if (Looper.myLooper() == playbackThread.getLooper()) {
            releaseTask.run();
            return;
        }
        if (!playbackHandler.post(releaseTask)) {
            return;
        }
        try {
            if (!done.await(releaseTimeoutMs, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "Release timed out after " + releaseTimeoutMs + " ms");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public PlayerMessage createMessage(PlayerMessage.Target target) {
        return new PlayerMessage(this, target);
    }

    @Override
    public synchronized TrackGroupArray getCurrentTrackGroups() {
        return trackGroups;
    }

    @Override
    public synchronized TrackSelectionArray getCurrentTrackSelections() {
        return trackSelections;
    }

    @Override
    public synchronized Timeline getCurrentTimeline() {
        return timeline;
    }

    @Override
    @Nullable
    public synchronized Object getCurrentManifest() {
        return timeline.isEmpty() ? null : timeline.getWindow(0, new Timeline.Window()).manifest;
    }

    @Override
    public synchronized int getCurrentPeriodIndex() {
        return currentPeriodIndexLocked();
    }

    @Override
    public int getCurrentWindowIndex() {
        // A fixed 0 in this stub, unlike ExoPlayer, which returns the index of the window holding
        // the playing period. The seek overloads above and every window getter therefore act on
        // the first window.
        return 0;
    }

    @Override
    public synchronized long getDuration() {
        return C.usToMs(windowDurationUsLocked());
    }

    @Override
    public synchronized long getCurrentPosition() {
        return C.usToMs(windowPositionUsLocked());
    }

    @Override
    public synchronized long getBufferedPosition() {
        return C.usToMs(bufferedWindowPositionUsLocked());
    }

    @Override
    public synchronized int getBufferedPercentage() {
        long durationUs = windowDurationUsLocked();
        if (durationUs == C.TIME_UNSET || durationUs <= 0) {
            return 0;
        }
        long percentage = bufferedWindowPositionUsLocked() * 100 / durationUs;
        return (int) Math.max(0, Math.min(100, percentage));
    }

    @Override
    public synchronized long getTotalBufferedDuration() {
        return C.usToMs(Math.max(0, bufferedWindowPositionUsLocked() - windowPositionUsLocked()));
    }

    @Override
    public synchronized boolean isCurrentWindowDynamic() {
        return !timeline.isEmpty() && timeline.getWindow(0, new Timeline.Window()).isDynamic;
    }

    @Override
    public synchronized boolean isCurrentWindowLive() {
        return !timeline.isEmpty() && timeline.getWindow(0, new Timeline.Window()).isLive;
    }

    @Override
    public synchronized boolean isCurrentWindowSeekable() {
        return !timeline.isEmpty() && timeline.getWindow(0, new Timeline.Window()).isSeekable;
    }

    @Override
    public boolean isPlayingAd() {
        // Always false in this stub, while ExoPlayer reports true whenever the playing period is
        // an ad.
        return false;
    }

    @Override
    public int getCurrentAdGroupIndex() {
        // A fixed C.INDEX_UNSET in this stub; ExoPlayer returns the ad group index while an ad is
        // playing.
        return C.INDEX_UNSET;
    }

    @Override
    public int getCurrentAdIndexInAdGroup() {
        // A fixed C.INDEX_UNSET in this stub; ExoPlayer returns the index of the playing ad within
        // its group.
        return C.INDEX_UNSET;
    }

    @Override
    public long getContentDuration() {
        return getDuration();
    }

    @Override
    public long getContentPosition() {
        return getCurrentPosition();
    }

    @Override
    public long getContentBufferedPosition() {
        return getBufferedPosition();
    }

    @Override
    public int getBackBufferedPosition() {
        long backBufferUs = loadControl == null ? 0 : loadControl.getBackBufferDurationUs();
        return (int) Math.min(getPositionInPeriod(), C.usToMs(Math.max(0, backBufferUs)));
    }

    @Override
    public synchronized int getPositionInPeriod() {
        if (timeline.isEmpty()) {
            return (int) C.usToMs(windowPositionUsLocked());
        }
        Object uid = timeline.getUidOfPeriod(currentPeriodIndexLocked());
        long positionUs = windowPositionUsLocked() - periodOffsetInWindowUsLocked(uid);
        return (int) C.usToMs(Math.max(0, positionUs));
    }

    // PlayerMessage.Sender, TrackSelector.InvalidationListener: any thread.

    @Override
    public void sendMessage(PlayerMessage message) {
        // The message is run on the playback thread as soon as it is posted. Unlike ExoPlayer,
        // this stub does not wait for the position set on the message, and it does not use the
        // handler set on it either.
        if (released || !playbackHandler.post(() -> deliverMessage(message))) {
            message.markAsProcessed(false);
        }
    }

    @Override
    public void onTrackSelectionsInvalidated() {
        playbackHandler.post(() -> {
            if (mediaPeriod != null && periodPrepared && isCurrent()) {
                selectTracksInternal(false);
            }
        });
    }

    // MediaSourceCaller and MediaPeriod.Callback: hopped onto the playback thread.

    @Override
    public void onSourceInfoRefreshed(MediaSource source, Timeline newTimeline) {
        if (Looper.myLooper() != playbackThread.getLooper()) {
            playbackHandler.post(() -> onSourceInfoRefreshed(source, newTimeline));
            return;
        }
        if (source != mediaSource || !isCurrent()) {
            return;
        }
        int reason = timelineReceived ? TIMELINE_CHANGE_REASON_DYNAMIC : TIMELINE_CHANGE_REASON_PREPARED;
        timelineReceived = true;
        synchronized (lock) {
            timeline = newTimeline;
        }
        notifyListeners(l -> l.onTimelineChanged(newTimeline, reason));
        if (mediaPeriod == null && !newTimeline.isEmpty()) {
            createPeriodInternal(newTimeline);
        }
        scheduleWork(0);
    }

    @Override
    public void onPrepared(MediaPeriod preparedPeriod) {
        if (Looper.myLooper() != playbackThread.getLooper()) {
            playbackHandler.post(() -> onPrepared(preparedPeriod));
            return;
        }
        if (preparedPeriod != mediaPeriod || periodPrepared || !isCurrent()) {
            return;
        }
        periodPrepared = true;
        if (selectTracksInternal(true)) {
            scheduleWork(0);
        }
    }

    @Override
    public void onContinueLoadingRequested(MediaPeriod source) {
        // The playback loop asks the load control and continues loading at its next pass.
    }

    // Playback thread.

    private void prepareInternal(MediaSource source, int gen) {
        synchronized (lock) {
            if (gen != generation) {
                return;
            }
        }
        releaseMediaInternal();
        synchronized (lock) {
            playbackGeneration = gen;
        }
        mediaSource = source;
        timelineReceived = false;
        rebuffering = false;
        if (loadControl != null) {
            loadControl.onPrepared();
        }
        try {
            source.prepareSource(this, bandwidthMeter == null ? null : bandwidthMeter.getTransferListener());
        } catch (RuntimeException e) {
            handleError(ExoPlaybackException.createForUnexpected(e));
            return;
        }
        scheduleWork(0);
    }

    private void createPeriodInternal(Timeline newTimeline) {
        long windowPositionUs;
        synchronized (lock) {
            windowPositionUs = pendingWindowPositionUs;
        }
        Timeline.Window window = new Timeline.Window();
        Timeline.Period period = new Timeline.Period();
        Pair<Object, Long> position = newTimeline.getPeriodPosition(window, period, 0, windowPositionUs);
        if (position == null) {
            position = newTimeline.getPeriodPosition(window, period, 0, 0);
        }
        Object uid = position.first;
        long periodPositionUs = position.second;
        periodId = new MediaPeriodId(uid);
        synchronized (lock) {
            playingPeriodUid = uid;
            pendingWindowPositionUs = C.TIME_UNSET;
            resetClockLocked(periodPositionUs);
            lastPeriodIndex = currentPeriodIndexLocked();
        }
        Allocator allocator = loadControl != null
                ? loadControl.getAllocator() : new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);
        try {
            mediaPeriod = mediaSource.createPeriod(periodId, allocator, periodPositionUs);
            mediaPeriod.prepare(this, periodPositionUs);
        } catch (RuntimeException e) {
            handleError(ExoPlaybackException.createForUnexpected(e));
        }
    }

    /** Selects tracks for the prepared period and puts the result into use; false on error. */
    private boolean selectTracksInternal(boolean firstSelection) {
        MediaPeriod period = mediaPeriod;
        if (period == null) {
            return false;
        }
        try {
            TrackGroupArray groups = period.getTrackGroups();
            Timeline currentTimeline = getCurrentTimeline();
            TrackSelectionArray selections;
            if (trackSelector != null) {
                Object manifest = currentTimeline.isEmpty()
                        ? null : currentTimeline.getWindow(0, new Timeline.Window()).manifest;
                TrackSelectorResult result = trackSelector.selectTracks(rendererCapabilities, groups,
                        periodId, currentTimeline, manifest);
                trackSelector.onSelectionActivated(result.info);
                selections = result.selections;
            } else {
                selections = new TrackSelectionArray(new TrackSelection[renderers.length]);
            }
            TrackSelection[] newSelections = new TrackSelection[renderers.length];
            TrackSelection[] all = selections.getAll();
            System.arraycopy(all, 0, newSelections, 0, Math.min(all.length, newSelections.length));
            boolean[] mayRetainStreamFlags = new boolean[renderers.length];
            for (int i = 0; i < renderers.length; i++) {
                mayRetainStreamFlags[i] = newSelections[i] != null && newSelections[i] == activeSelections[i];
                if (activeSelections[i] != null && !mayRetainStreamFlags[i]) {
                    activeSelections[i].disable();
                }
                if (newSelections[i] != null && !mayRetainStreamFlags[i]) {
                    newSelections[i].enable();
                }
            }
            activeSelections = newSelections;
            long positionUs;
            synchronized (lock) {
                positionUs = clockPositionUsLocked();
            }
            long startUs = period.selectTracks(newSelections, mayRetainStreamFlags, sampleStreams,
                    new boolean[renderers.length], positionUs);
            if (startUs != positionUs && startUs != C.TIME_UNSET) {
                synchronized (lock) {
                    resetClockLocked(startUs);
                }
            }
            // As ExoPlayer does: a renderer whose stream changed is disabled, then enabled with
            // the new stream and the formats of its selection.
            for (int i = 0; i < renderers.length; i++) {
                if (renderers[i].getState() != Renderer.STATE_DISABLED && renderers[i].getStream() != sampleStreams[i]) {
                    if (renderers[i].getState() == Renderer.STATE_STARTED) {
                        renderers[i].stop();
                    }
                    renderers[i].disable();
                }
                if (renderers[i].getState() == Renderer.STATE_DISABLED && sampleStreams[i] != null) {
                    Format[] formats = new Format[newSelections[i].length()];
                    for (int j = 0; j < formats.length; j++) {
                        formats[j] = newSelections[i].getFormat(j);
                    }
                    // Each renderer is enabled with RendererConfiguration.DEFAULT and an offset of
                    // 0 in this stub. ExoPlayer instead passes the renderer configuration from the
                    // TrackSelectorResult and the offset of the playing period.
                    renderers[i].enable(RendererConfiguration.DEFAULT, formats, sampleStreams[i], positionUs, false, 0);
                }
            }
            if (loadControl != null) {
                loadControl.onTracksSelected(renderers, groups, selections);
            }
            synchronized (lock) {
                trackGroups = groups;
                trackSelections = selections;
            }
            notifyListeners(l -> l.onTracksChanged(groups, selections));
            if (firstSelection) {
                notifyListeners(l -> l.onPeriodPrepared(period, selections));
            }
            return true;
        } catch (ExoPlaybackException e) {
            handleError(e);
        } catch (RuntimeException e) {
            handleError(ExoPlaybackException.createForUnexpected(e));
        }
        return false;
    }

    private void seekInternal(int gen) {
        synchronized (lock) {
            if (gen != generation || released) {
                return;
            }
        }
        if (mediaSource != null && mediaPeriod != null && periodPrepared) {
            long positionUs;
            SeekParameters parameters;
            synchronized (lock) {
                positionUs = clockPositionUsLocked();
                parameters = seekParameters;
            }
            try {
                long actualUs = mediaPeriod.seekToUs(
                        mediaPeriod.getAdjustedSeekPositionUs(positionUs, parameters));
                if (actualUs != positionUs && actualUs != C.TIME_UNSET) {
                    synchronized (lock) {
                        resetClockLocked(actualUs);
                    }
                }
                for (Renderer renderer : renderers) {
                    if (renderer.getState() != Renderer.STATE_DISABLED) {
                        renderer.resetPosition(actualUs == C.TIME_UNSET ? positionUs : actualUs);
                    }
                }
            } catch (ExoPlaybackException e) {
                handleError(e);
                return;
            } catch (RuntimeException e) {
                handleError(ExoPlaybackException.createForUnexpected(e));
                return;
            }
        }
        int state = getPlaybackState();
        if (state == STATE_READY || state == STATE_ENDED) {
            rebuffering = false;
            changeStateIfCurrent(gen, STATE_BUFFERING);
        }
        notifyListeners(EventListener::onSeekProcessed);
        scheduleWork(0);
    }

    private void deliverMessage(PlayerMessage message) {
        if (message.isCanceled()) {
            return;
        }
        try {
            message.getTarget().handleMessage(message.getType(), message.getPayload());
            message.markAsProcessed(true);
        } catch (ExoPlaybackException e) {
            message.markAsProcessed(true);
            handleError(e);
        } catch (RuntimeException e) {
            message.markAsProcessed(true);
            handleError(ExoPlaybackException.createForUnexpected(e));
        }
    }

    /** The playback loop: reports errors, asks the load control, moves between states. */
    private void doSomeWork() {
        playbackHandler.removeCallbacks(workRunnable);
        MediaSource source = mediaSource;
        int gen;
        int state;
        synchronized (lock) {
            gen = generation;
            state = playbackState;
            if (released || source == null || gen != playbackGeneration
                    || state == STATE_IDLE || state == STATE_ENDED) {
                return;
            }
        }
        MediaPeriod period = mediaPeriod;
        try {
            if (period == null || !periodPrepared) {
                source.maybeThrowSourceInfoRefreshError();
                if (period != null) {
                    period.maybeThrowPrepareError();
                }
                scheduleWork(IDLE_INTERVAL_MS);
                return;
            }
            source.maybeThrowSourceInfoRefreshError();
            updatePlaybackInternal(gen, state, period);
        } catch (IOException e) {
            handleError(ExoPlaybackException.createForSource(e));
            return;
        } catch (ExoPlaybackException e) {
            handleError(e);
            return;
        } catch (RuntimeException e) {
            handleError(ExoPlaybackException.createForUnexpected(e));
            return;
        }
        int interval;
        synchronized (lock) {
            interval = clockRunning ? renderingIntervalMs : IDLE_INTERVAL_MS;
        }
        scheduleWork(interval);
    }

    private void updatePlaybackInternal(int gen, int state, MediaPeriod period)
            throws ExoPlaybackException {
        long positionUs;
        long periodDurationUs;
        boolean playing;
        Timeline.Window window = new Timeline.Window();
        long bufferedUs = period.getBufferedPositionUs();
        synchronized (lock) {
            positionUs = clockPositionUsLocked();
            playing = clockRunning;
            timeline.getWindow(0, window);
            int index = timeline.getIndexOfPeriod(playingPeriodUid);
            periodDurationUs = index == C.INDEX_UNSET
                    ? C.TIME_UNSET : timeline.getPeriod(index, new Timeline.Period()).durationUs;
        }
        for (Renderer renderer : renderers) {
            // As ExoPlayer does: the renderers are started while playing and stopped otherwise.
            if (playing && renderer.getState() == Renderer.STATE_ENABLED) {
                renderer.start();
            } else if (!playing && renderer.getState() == Renderer.STATE_STARTED) {
                renderer.stop();
            }
            if (renderer.getState() != Renderer.STATE_DISABLED) {
                renderer.render(positionUs, clock.elapsedRealtime() * 1000);
            }
        }
        boolean fullyBuffered = bufferedUs == C.TIME_END_OF_SOURCE || bufferedUs == C.TIME_UNSET
                || bufferedUs <= positionUs;
        if (fullyBuffered) {
            bufferedUs = periodDurationUs != C.TIME_UNSET ? periodDurationUs : positionUs;
        }
        long bufferedDurationUs = Math.max(0, bufferedUs - positionUs);
        float speed = getPlaybackParameters().speed;
        synchronized (lock) {
            bufferedPeriodPositionUs = bufferedUs;
        }

        boolean loading = false;
        if (loadControl != null && !fullyBuffered) {
            loading = loadControl.shouldContinueLoading(bufferedDurationUs, C.TIME_UNSET, C.TIME_UNSET,
                    state, speed);
            if (loading) {
                period.continueLoading(positionUs);
            }
        }
        setIsLoading(loading);

        if (state == STATE_BUFFERING) {
            // A period loaded to its end can start whatever the load control asks for.
            boolean loadedToEnd = fullyBuffered
                    || (periodDurationUs != C.TIME_UNSET && bufferedUs >= periodDurationUs);
            boolean canStart = loadedToEnd || loadControl == null
                    || loadControl.shouldStartPlayback(bufferedDurationUs, speed, rebuffering);
            if (canStart && changeStateIfCurrent(gen, STATE_READY)
                    && loadedToEnd && !window.isDynamic && window.durationUs != C.TIME_UNSET) {
                notifyListeners(EventListener::onFullyBuffered);
            }
            return;
        }
        if (!fullyBuffered && bufferedUs <= positionUs) {
            rebuffering = true;
            changeStateIfCurrent(gen, STATE_BUFFERING);
            return;
        }

        int periodIndex;
        long windowPositionUs;
        synchronized (lock) {
            periodIndex = currentPeriodIndexLocked();
            windowPositionUs = windowPositionUsLocked();
        }
        if (lastPeriodIndex != C.INDEX_UNSET && periodIndex != lastPeriodIndex) {
            notifyListeners(l -> l.onPositionDiscontinuity(DISCONTINUITY_REASON_PERIOD_TRANSITION));
        }
        lastPeriodIndex = periodIndex;
        if (!window.isDynamic && window.durationUs != C.TIME_UNSET && windowPositionUs >= window.durationUs) {
            synchronized (lock) {
                resetClockLocked(window.durationUs - periodOffsetInWindowUsLocked(playingPeriodUid));
            }
            changeStateIfCurrent(gen, STATE_ENDED);
        }
    }

    private void setIsLoading(boolean loading) {
        synchronized (lock) {
            if (isLoading == loading) {
                return;
            }
            isLoading = loading;
        }
        notifyListeners(l -> l.onLoadingChanged(loading));
    }

    /** Stops playback of the current generation with the error: IDLE, source released. */
    private void handleError(ExoPlaybackException error) {
        Log.e(TAG, "Playback error", error);
        synchronized (lock) {
            if (released) {
                return;
            }
            generation++;
            playbackError = error;
            pendingWindowPositionUs = windowPositionUsLocked();
            playingPeriodUid = null;
        }
        releaseMediaInternal();
        if (loadControl != null) {
            loadControl.onStopped();
        }
        notifyListeners(l -> l.onPlayerError(error));
        changeState(STATE_IDLE);
    }

    private void releaseMediaInternal() {
        playbackHandler.removeCallbacks(workRunnable);
        for (int i = 0; i < activeSelections.length; i++) {
            if (activeSelections[i] != null) {
                activeSelections[i].disable();
                activeSelections[i] = null;
            }
        }
        for (Renderer renderer : renderers) {
            try {
                if (renderer.getState() == Renderer.STATE_STARTED) {
                    renderer.stop();
                }
            } catch (ExoPlaybackException e) {
                Log.w(TAG, "Renderer stop failed: " + e);
            }
            if (renderer.getState() == Renderer.STATE_ENABLED) {
                renderer.disable();
            }
        }
        sampleStreams = new SampleStream[renderers.length];
        if (mediaPeriod != null && mediaSource != null) {
            try {
                mediaSource.releasePeriod(mediaPeriod);
            } catch (RuntimeException e) {
                Log.w(TAG, "Period release failed: " + e);
            }
        }
        mediaPeriod = null;
        periodId = null;
        periodPrepared = false;
        lastPeriodIndex = C.INDEX_UNSET;
        if (mediaSource != null) {
            try {
                mediaSource.releaseSource(this);
            } catch (RuntimeException e) {
                Log.w(TAG, "Source release failed: " + e);
            }
        }
        mediaSource = null;
        setIsLoading(false);
    }

    private void scheduleWork(long delayMs) {
        playbackHandler.removeCallbacks(workRunnable);
        playbackHandler.postDelayed(workRunnable, delayMs);
    }

    private synchronized boolean isCurrent() {
        return !released && generation == playbackGeneration;
    }

    // State and listeners.

    /** Moves to the state if the generation is still the current one; true if the state changed. */
    private boolean changeStateIfCurrent(int gen, int newState) {
        synchronized (lock) {
            if (gen != generation) {
                return false;
            }
        }
        return changeState(newState);
    }

    private boolean changeState(int newState) {
        boolean pwr;
        boolean wasPlaying;
        boolean isPlaying;
        synchronized (lock) {
            if (released || playbackState == newState) {
                return false;
            }
            wasPlaying = isPlayingLocked();
            rebaseClockLocked();
            playbackState = newState;
            clockRunning = isPlayingLocked();
            isPlaying = clockRunning;
            pwr = playWhenReady;
        }
        notifyListeners(l -> l.onPlayerStateChanged(pwr, newState));
        if (wasPlaying != isPlaying) {
            notifyListeners(l -> l.onIsPlayingChanged(isPlaying));
        }
        return true;
    }

    private void notifyListeners(ListenerCall call) {
        applicationHandler.post(() -> {
            if (released) {
                return;
            }
            for (EventListener listener : listeners) {
                call.invoke(listener);
            }
        });
    }

    // Clock and positions, with lock held.

    private boolean isPlayingLocked() {
        return playWhenReady && playbackState == STATE_READY;
    }

    /** Position in the playing period, in microseconds. */
    private long clockPositionUsLocked() {
        if (!clockRunning) {
            return clockBaseUs;
        }
        long elapsedMs = clock.elapsedRealtime() - clockBaseRealtimeMs;
        return clockBaseUs + (long) (elapsedMs * 1000 * (double) playbackParameters.speed);
    }

    private void rebaseClockLocked() {
        clockBaseUs = clockPositionUsLocked();
        clockBaseRealtimeMs = clock.elapsedRealtime();
    }

    private void resetClockLocked(long periodPositionUs) {
        clockBaseUs = periodPositionUs;
        clockBaseRealtimeMs = clock.elapsedRealtime();
    }

    private long periodOffsetInWindowUsLocked(@Nullable Object periodUid) {
        int index = periodUid == null ? C.INDEX_UNSET : timeline.getIndexOfPeriod(periodUid);
        return index == C.INDEX_UNSET ? 0 : timeline.getPeriod(index, new Timeline.Period()).positionInWindowUs;
    }

    private long windowDurationUsLocked() {
        return timeline.isEmpty() ? C.TIME_UNSET : timeline.getWindow(0, new Timeline.Window()).durationUs;
    }

    private long windowPositionUsLocked() {
        if (playingPeriodUid == null || timeline.isEmpty()) {
            return pendingWindowPositionUs == C.TIME_UNSET ? 0 : pendingWindowPositionUs;
        }
        long positionUs = clockPositionUsLocked() + periodOffsetInWindowUsLocked(playingPeriodUid);
        Timeline.Window window = timeline.getWindow(0, new Timeline.Window());
        if (!window.isDynamic && window.durationUs != C.TIME_UNSET) {
            positionUs = Math.min(positionUs, window.durationUs);
        }
        return Math.max(0, positionUs);
    }

    private long bufferedWindowPositionUsLocked() {
        long positionUs = windowPositionUsLocked();
        if (playingPeriodUid == null || bufferedPeriodPositionUs == C.TIME_UNSET) {
            return positionUs;
        }
        long bufferedUs = bufferedPeriodPositionUs + periodOffsetInWindowUsLocked(playingPeriodUid);
        long durationUs = windowDurationUsLocked();
        if (durationUs != C.TIME_UNSET) {
            bufferedUs = Math.min(bufferedUs, durationUs);
        }
        return Math.max(positionUs, bufferedUs);
    }

    private int currentPeriodIndexLocked() {
        if (timeline.isEmpty()) {
            return 0;
        }
        Pair<Object, Long> position = timeline.getPeriodPosition(new Timeline.Window(),
                new Timeline.Period(), 0, windowPositionUsLocked());
        int index = position == null ? C.INDEX_UNSET : timeline.getIndexOfPeriod(position.first);
        if (index == C.INDEX_UNSET && playingPeriodUid != null) {
            index = timeline.getIndexOfPeriod(playingPeriodUid);
        }
        return index == C.INDEX_UNSET ? 0 : index;
    }
}

/*
 * Routes player events to listeners, keeping one CopyOnWriteArrayList per listener interface with
 * add and remove overloads that reject null and ignore duplicates. Each fire method returns at
 * once when its list is empty, then delivers in one of three ways. Some always post to
 * mainHandler, some post only when called off the handler's looper thread and run inline
 * otherwise, and the error, seek, video size and transfer methods call listeners directly on the
 * caller's thread. Posted tasks run in the order they were posted, but an inline delivery can
 * reach listeners before events posted earlier. The connectivityLostReported flag ties
 * reportConnectivityLost, reportConnectivityGained and reset together so each loss is announced
 * once.
 */
package com.branovex.android.player;

import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.Crashlog;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.AdInterface;
import com.branovex.android.drm.DrmEventListener;
import com.branovex.android.network.HttpListener;
import com.branovex.android.network.RequestModifier;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.exceptions.DownloadException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.player.models.mpd.EventMessage;
import com.branovex.android.player.models.mpd.EventStream;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The emptiness check in each fire method runs on the calling thread, but a posted task reads its
 * list again when it runs on the looper. A listener added between the check and the run is still
 * called, and one removed in between is skipped. When the list was empty at call time, nothing is
 * posted, even if a listener registers a moment later.
 */
public class PlayerListeners {

    private static final String TAG = "PlayerListeners";
    /**
     * Each conditional dispatch compares this handler's looper thread with Thread.currentThread()
     * to choose between running inline and posting. Posting goes through the looper's message
     * queue, so two posted tasks keep the order in which their fire methods were called.
     */
    private final Handler mainHandler;

    /**
     * Receives state, position, duration, speed, error and buffering events. Its emptiness also
     * gates both connectivity report methods, so connectivity changes are tracked only while at
     * least one PlayerListener is registered.
     */
    @NonNull
    private final List<PlayerListener> playerListeners;
    /**
     * Receives the load lifecycle (started, completed, canceled, error) and upstream discards,
     * delivered inline when already on the looper thread and posted otherwise.
     */
    @NonNull
    private final List<StreamingEventListener> streamingEventListeners;
    /**
     * Holds listeners for the ExoPlayer Timeline and Timeline.Period types; the branovex model
     * types go to timelineChangedListeners and periodChangedListeners instead.
     */
    private final List<TimelineListener> timelineListeners;
    private final List<MetadataListener> metadataListeners;
    /**
     * The lists from here to eventStreamListListeners, together with adsListeners, have public add
     * and remove methods, while the other lists can only be changed from this package.
     */
    private final List<CustomDashEventListener> customDashEventListeners;
    private final List<EventStreamListener> eventStreamListeners;
    private final List<EventStreamListListener> eventStreamListListeners;
    /**
     * Receives license key loaded, changed and load error events, which are always posted to the
     * looper even when fired from it.
     */
    private final List<DrmEventListener> drmEventListeners;
    private final List<PlayerControllerListener> playerControllerListeners;
    private final List<AdInterface.Listener> adsListeners;
    private final List<TrackSelectionListener> trackSelectionListeners;
    private final List<FormatChangeListener> formatChangeListeners;
    private final List<LoadControlListener> loadControlListeners;
    /**
     * Transfer callbacks are called inline on whatever thread reports the transfer, with no
     * emptiness check and no hop to the looper, so these listeners run on that thread.
     */
    private final List<TransferListener> transferListeners;
    private final List<VideoRendererListener> videoRendererListeners;
    private final List<VideoMetadataListener> videoMetadataListeners;
    private final List<AudioRendererListener> audioRendererListeners;
    private final List<CatchupListener> catchupListeners;
    private final List<HttpListener> httpListeners;
    /**
     * Notified when a request URI is rewritten; delivery is moved to the looper by re-calling
     * fireOnRequestUriChanged there.
     */
    @NonNull
    private final List<RequestModifier.Listener> requestModifierListeners;
    /**
     * Receives the branovex Timeline model, not the ExoPlayer one, through the single-argument
     * fireTimelineChanged overload.
     */
    private final List<TimelineChangedListener> timelineChangedListeners;
    private final List<PeriodChangedListener> periodChangedListeners;
    /**
     * Receives added, removed and updated event message collections from
     * fireTimelineEventsChanged; its getter is named getTimelineEventListeners.
     */
    private final List<EventMessagesListener> eventMessagesListeners;

    /**
     * True between a reported connectivity loss and the next reported gain. The report methods
     * read and write it only on the looper thread, and reset() clears it from whichever thread
     * calls reset().
     */
    private boolean connectivityLostReported;


    /**
     * Package-private, so only code in this package builds the registry. Every list is a
     * CopyOnWriteArrayList: the fire loops iterate over a snapshot, so a listener may add or
     * remove listeners during its own callback without a ConcurrentModificationException. Each add
     * or remove copies the backing array.
     */
    PlayerListeners(Handler mainHandler) {
        this.mainHandler = mainHandler;
        this.playerListeners = new CopyOnWriteArrayList<>();
        this.streamingEventListeners = new CopyOnWriteArrayList<>();
        this.timelineListeners = new CopyOnWriteArrayList<>();
        this.drmEventListeners = new CopyOnWriteArrayList<>();
        this.metadataListeners = new CopyOnWriteArrayList<>();
        this.customDashEventListeners = new CopyOnWriteArrayList<>();
        this.eventStreamListeners = new CopyOnWriteArrayList<>();
        this.eventStreamListListeners = new CopyOnWriteArrayList<>();
        this.playerControllerListeners = new CopyOnWriteArrayList<>();
        this.adsListeners = new CopyOnWriteArrayList<>();
        this.trackSelectionListeners = new CopyOnWriteArrayList<>();
        this.formatChangeListeners = new CopyOnWriteArrayList<>();
        this.loadControlListeners = new CopyOnWriteArrayList<>();
        this.transferListeners = new CopyOnWriteArrayList<>();
        this.videoRendererListeners = new CopyOnWriteArrayList<>();
        this.videoMetadataListeners = new CopyOnWriteArrayList<>();
        this.audioRendererListeners = new CopyOnWriteArrayList<>();
        this.catchupListeners = new CopyOnWriteArrayList<>();
        this.httpListeners = new CopyOnWriteArrayList<>();
        this.requestModifierListeners = new CopyOnWriteArrayList<>();
        this.timelineChangedListeners = new CopyOnWriteArrayList<>();
        this.periodChangedListeners = new CopyOnWriteArrayList<>();
        this.eventMessagesListeners = new CopyOnWriteArrayList<>();
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull DrmEventListener listener) {
        // The @NonNull annotation is not checked at run time, so the explicit test is what keeps
        // null out of the list, and with it out of every later dispatch loop.
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        // contains uses equals, so registering the same listener twice keeps one entry and it is
        // called once per event. Example: add L, add L, then remove L once leaves the list empty.
        if (!drmEventListeners.contains(listener)) {
            drmEventListeners.add(listener);
        }
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull TrackSelectionListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!trackSelectionListeners.contains(listener)) {
            trackSelectionListeners.add(listener);
        }
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull FormatChangeListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!formatChangeListeners.contains(listener)) {
            formatChangeListeners.add(listener);
        }
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull LoadControlListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!loadControlListeners.contains(listener)) {
            loadControlListeners.add(listener);
        }
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull PlayerListener listener) {
        // Adding the first PlayerListener is what makes fireError deliver to listeners and lets
        // the connectivity report methods start tracking the lost and gained state.
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!playerListeners.contains(listener)) {
            playerListeners.add(listener);
        }
    }


    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull VideoRendererListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!videoRendererListeners.contains(listener)) {
            videoRendererListeners.add(listener);
        }
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull VideoMetadataListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!videoMetadataListeners.contains(listener)) {
            videoMetadataListeners.add(listener);
        }
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull AudioRendererListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!audioRendererListeners.contains(listener)) {
            audioRendererListeners.add(listener);
        }
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull CatchupListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!catchupListeners.contains(listener)) {
            // A CatchupListener added here receives catchup start, end and seek events, delivered
            // inline on the looper thread and posted from elsewhere.
            catchupListeners.add(listener);
        }
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull HttpListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!httpListeners.contains(listener)) {
            // HttpListener entries receive redirect reports through fireOnHttpRedirect only.
            httpListeners.add(listener);
        }
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull RequestModifier.Listener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!requestModifierListeners.contains(listener)) {
            // The list is also exposed read-only through getModifierListeners.
            requestModifierListeners.add(listener);
        }
    }


    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull TimelineChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!timelineChangedListeners.contains(listener)) {
            timelineChangedListeners.add(listener);
        }
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull PeriodChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!periodChangedListeners.contains(listener)) {
            periodChangedListeners.add(listener);
        }
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull EventMessagesListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!eventMessagesListeners.contains(listener)) {
            // Duplicates are dropped here, so one EventMessagesListener receives each added,
            // removed and updated batch once.
            eventMessagesListeners.add(listener);
        }
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull AudioRendererListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        // Removing a listener that was never registered leaves the list unchanged; the boolean
        // result of remove is not used.
        this.audioRendererListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull VideoRendererListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.videoRendererListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull VideoMetadataListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.videoMetadataListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull DrmEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.drmEventListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull PlayerListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        // Once the last PlayerListener is removed, fireError still logs and may report to
        // Crashlog, but both connectivity report methods return without changing
        // connectivityLostReported.
        this.playerListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull TrackSelectionListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.trackSelectionListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull FormatChangeListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.formatChangeListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull LoadControlListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.loadControlListeners.remove(listener);
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull StreamingEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!streamingEventListeners.contains(listener)) {
            streamingEventListeners.add(listener);
        }
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull TimelineListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!timelineListeners.contains(listener)) {
            timelineListeners.add(listener);
        }
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull PlayerControllerListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        // A listener removed here can still receive an onDestroy or onRelease that was posted
        // before the removal only if the posted task has already started iterating its snapshot.
        this.playerControllerListeners.remove(listener);
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull PlayerControllerListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!playerControllerListeners.contains(listener)) {
            playerControllerListeners.add(listener);
        }
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull TransferListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.transferListeners.remove(listener);
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull TransferListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!transferListeners.contains(listener)) {
            transferListeners.add(listener);
        }
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    public void removeListener(@NonNull AdInterface.Listener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        // Public so callers outside the package can unsubscribe from ad events; an ad event
        // already running its loop still reaches this listener, since the loop iterates the list
        // as it was when the loop began.
        this.adsListeners.remove(listener);
    }

    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    public void addListener(@NonNull AdInterface.Listener listener) {
        // Public counterpart of the removal above; duplicates are ignored by equals, as in the
        // other add methods.
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!adsListeners.contains(listener)) {
            adsListeners.add(listener);
        }
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull MetadataListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.metadataListeners.remove(listener);
    }


    /**
     * Register a listener
     *
     * @param listener the callback interface
     */
    void addListener(@NonNull MetadataListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!metadataListeners.contains(listener)) {
            metadataListeners.add(listener);
        }
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull StreamingEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.streamingEventListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull TimelineListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.timelineListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull CatchupListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.catchupListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull HttpListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.httpListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull RequestModifier.Listener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.requestModifierListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull TimelineChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.timelineChangedListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull PeriodChangedListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.periodChangedListeners.remove(listener);
    }

    /**
     * Unregister a listener
     *
     * @param listener the callback interface
     */
    void removeListener(@NonNull EventMessagesListener listener) {
        // A null argument reaches the list's remove, which finds no match because add rejects
        // null, so the list stays unchanged.
        this.eventMessagesListeners.remove(listener);
    }

    /**
     * Register a listener.
     *
     * @param listener the callback interface
     */
    public void addListener(@NonNull CustomDashEventListener listener) {
        // Public registration for custom DASH events, which fireCustomDashEvent delivers inline on
        // the looper thread and posts from other threads.
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!customDashEventListeners.contains(listener)) {
            customDashEventListeners.add(listener);
        }
    }

    /**
     * Register a listener.
     *
     * @param listener the callback interface
     */
    public void addListener(@NonNull EventStreamListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!eventStreamListeners.contains(listener)) {
            eventStreamListeners.add(listener);
        }
    }

    /**
     * Unregister a listener.
     *
     * @param listener the callback interface
     */
    public void removeListener(@NonNull CustomDashEventListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.customDashEventListeners.remove(listener);
    }

    /**
     * Unregister a listener.
     *
     * @param listener the callback interface
     */
    public void removeListener(@NonNull EventStreamListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.eventStreamListeners.remove(listener);
    }

    /**
     * Register a listener.
     *
     * @param listener the callback interface
     */
    public void addListener(@NonNull EventStreamListListener listener) {
        // EventStreamListListener entries receive whole event stream lists with their period,
        // while EventStreamListener entries receive single cue start and end messages.
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        if (!eventStreamListListeners.contains(listener)) {
            eventStreamListListeners.add(listener);
        }
    }

    /**
     * Unregister a listener.
     *
     * @param listener the callback interface
     */
    public void removeListener(@NonNull EventStreamListListener listener) {
        if (listener == null) {
            throw new NullPointerException("NULL listener not permitted");
        }
        this.eventStreamListListeners.remove(listener);
    }

    /**
     * Delivers on the calling thread without posting. Unlike fireError, it neither logs the error
     * nor reports it to Crashlog.
     */
    public void fireFatalErrorOccurred(@NonNull final BranovexPlayerException error) {
        if (playerListeners.isEmpty()) {
            return;
        }

        // The null check comes after the emptiness check, so a null error is logged as a warning
        // only when listeners are registered; with none, the call returns silently.
        if (error != null) {
            for (PlayerListener listener : playerListeners) {
                listener.onFatalErrorOccurred(error);
            }
        } else {
            Log.w(TAG, "Unable to delegate NULL error");
        }
    }

    /**
     * Logs the error and decides on Crashlog reporting before the listener check, so both happen
     * even when no PlayerListener is registered. Delivery to listeners then runs inline on the
     * calling thread.
     */
    public void fireError(@NonNull BranovexPlayerException error) {
        if (error != null) {
            error.log();
            // A negative PlayerSDK.CRASHLOG_AUTO_REPORT turns automatic reporting off. Otherwise
            // an error is reported when its severity is at or below that value. Example: with the
            // value 2, severity 1 and 2 are reported and severity 3 is not.
            if (PlayerSDK.CRASHLOG_AUTO_REPORT >= 0) {
                if (PlayerSDK.CRASHLOG_AUTO_REPORT >= error.getSeverity()) {
                    Crashlog.report(error);
                }
            }
        }
        if (playerListeners.isEmpty()) {
            return;
        }

        if (error != null) {
            for (PlayerListener listener : playerListeners) {
                listener.onError(error);
            }
        } else {
            Log.w(TAG, "Unable to delegate NULL error");
        }
    }

    /**
     * Always posts, even when already on the looper thread, so listeners see the state only after
     * the current looper task ends. An inline event fired later in that same task, such as
     * fireSeekTo, reaches listeners first.
     */
    void fireStateChanged(@NonNull final PlayerController.State state) {
        if (playerListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : playerListeners) {
                    listener.onStateChanged(state);
                }
            }
        });
    }

    /**
     * Runs inline on the calling thread, so listeners must cope with whatever thread performs the
     * seek.
     */
    void fireSeekTo(long newPosition) {
        if (playerListeners.isEmpty()) {
            return;
        }

        for (PlayerListener listener : playerListeners) {
            listener.onSeekTo(newPosition);
        }
    }

    /**
     * Inline like fireSeekTo, so a seek and its completion fired from one thread reach listeners
     * in that order.
     */
    void fireSeekCompleted() {
        if (playerListeners.isEmpty()) {
            return;
        }
        for (PlayerListener listener : playerListeners) {
            listener.onSeekCompleted();
        }
    }

    void fireVideoSizeChanged(final int width, final int height, float pixelWidthHeightRatio) {
        // Recorded before the emptiness check, so the latest size is kept for crash logs even with
        // no listeners, as a string such as "1280x720".
        Crashlog.set("CL-Playback-Video", width + "x" + height);
        if (playerListeners.isEmpty()) {
            return;
        }

        for (PlayerListener listener : playerListeners) {
            listener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
        }
    }

    /**
     * Inline delivery; the start and end values are passed on unchanged.
     */
    void fireSeekRangeChanged(long startTimeMs, long endTimeMs) {
        if (playerListeners.isEmpty()) {
            return;
        }

        for (PlayerListener listener : playerListeners) {
            listener.onSeekRangeChanged(startTimeMs, endTimeMs);
        }
    }

    void firePlaybackPositionChanged(final long playbackPositionMs) {
        // Updated on every call, before the emptiness check, so the crash log keeps the latest
        // position even when nothing listens.
        Crashlog.set("CL-Playback-PositionMS", playbackPositionMs);
        if (playerListeners.isEmpty()) {
            return;
        }

        // Posted on every call, including calls from the looper thread, so position updates keep
        // their order relative to the other always-posted events.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : playerListeners) {
                    listener.onPlaybackPositionChanged(playbackPositionMs);
                }
            }
        });
    }

    /**
     * The DisplayInfo object and canPlay flag are captured as given and handed to listeners when
     * the posted task runs.
     */
    void fireDisplayChanged(final DisplayInfo displayInfo, final boolean canPlay) {
        if (playerListeners.isEmpty()) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : playerListeners) {
                    listener.onDisplayChanged(displayInfo, canPlay);
                }
            }
        });
    }

    /**
     * The value is passed through in the unit named by the parameter, while position events use
     * milliseconds.
     */
    void fireDurationChanged(final long durationUs) {
        if (playerListeners.isEmpty()) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : playerListeners) {
                    listener.onDurationChanged(durationUs);
                }
            }
        });
    }

    /**
     * Posted unconditionally, like the other playback property changes above.
     */
    void fireSpeedChanged(final float speed) {
        if (playerListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : playerListeners) {
                    listener.onSpeedChanged(speed);
                }
            }
        });
    }

    /**
     * Carries no data; listeners are expected to re-read whatever model state they need when the
     * posted task runs.
     */
    void firePlayerModelChanged() {
        if (playerListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : playerListeners) {
                    listener.onPlayerModelChanged();
                }
            }
        });
    }

    /**
     * The same list object is captured by the posted task, so any change the caller makes to it
     * before the task runs is what listeners see.
     */
    void fireTrackKeyStatusChanged(final List<VideoTrackQuality> trackList) {
        if (playerListeners.isEmpty()) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : playerListeners) {
                    listener.onVideoKeyStatusChanged(trackList);
                }
            }
        });
    }

    void fireVideoFormatChanged(@NonNull final Format format, final int reason, final long mediaTimeMs,
                                @Nullable final VideoTrackQuality videoTrackQuality) {
        // format is dereferenced before the emptiness check, so a null format throws even when no
        // FormatChangeListener is registered. The bitrate is recorded for crash logs on every
        // call.
        Crashlog.set("CL-Playback-Video-Bitrate", format.bitrate);
        if (formatChangeListeners.isEmpty()) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FormatChangeListener l : formatChangeListeners) {
                    l.onVideoFormatChange(format, reason, mediaTimeMs, videoTrackQuality);
                }
            }
        });
    }

    /**
     * Same order as the video variant: the Crashlog bitrate is set first, then the posted
     * dispatch, which is skipped when nobody listens.
     */
    void fireAudioFormatChanged(@NonNull final Format format, final int reason, final long mediaTimeMs) {
        Crashlog.set("CL-Playback-Audio-Bitrate", format.bitrate);
        if (formatChangeListeners.isEmpty()) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FormatChangeListener l : formatChangeListeners) {
                    l.onAudioFormatChange(format, reason, mediaTimeMs);
                }
            }
        });
    }

    /**
     * Unlike the video and audio variants, this one records nothing in Crashlog, so a null format
     * reaches listeners instead of failing here.
     */
    void fireSubtitleFormatChanged(@NonNull final Format format, final int reason, final long mediaTimeMs) {
        if (formatChangeListeners.isEmpty()) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (FormatChangeListener l : formatChangeListeners) {
                    l.onSubtitleFormatChange(format, reason, mediaTimeMs);
                }
            }
        });
    }

    /**
     * Always posted; the buffer figures describe the moment of the call, not the moment listeners
     * run.
     */
    void fireLoadingChanged(final boolean loading, final long bufferedDurationUs, final long audioBufferUs,
                            final long videoBufferUs, final boolean aboveTimeMarks, final float bufferLoad) {
        if (loadControlListeners.isEmpty()) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LoadControlListener l : loadControlListeners) {
                    l.onLoadingChanged(loading, bufferedDurationUs, audioBufferUs, videoBufferUs, aboveTimeMarks, bufferLoad);
                }
            }
        });
    }

    /**
     * The listener receives dataType before trackType, the reverse of this method's parameter
     * order, and bytesLoaded after elapsedRealtimeMs rather than after dataType. Keep this mapping
     * when adding parameters. The header map is passed by reference.
     */
    void fireDownloadCompleted(final DataSpec dataSpec, final int trackType, final int dataType,
                               final long bytesLoaded, final int reason,
                               final Format trackFormat,
                               final long mediaStartTimeMs,
                               final long mediaEndTimeMs,
                               final long elapsedRealtimeMs,
                               final long loadDurationMs,
                               final int currentAttempt, final int maxAttempts,
                               Map<String, List<String>> map) {
        if (streamingEventListeners.isEmpty()) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamingEventListener l : streamingEventListeners) {
                    l.onLoadCompleted(dataSpec, dataType, trackType, reason,
                            trackFormat, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs,
                            bytesLoaded, loadDurationMs, currentAttempt, maxAttempts, map);
                }
            }
        };
        // When already on the looper thread, the task runs before this method returns, so load
        // events fired there arrive without delay and ahead of any task still queued.
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(task);
        } else {
            task.run();
        }

    }

    /**
     * The same trackType and dataType swap as in fireDownloadCompleted applies to onLoadStarted.
     * There are no byte or duration arguments because the load has only begun.
     */
    void fireDownloadStarted(final DataSpec dataSpec, final int trackType, final int dataType,
                             final int reason,
                             final Format trackFormat,
                             final long mediaStartTimeMs,
                             final long mediaEndTimeMs,
                             final int currentAttempt, final int maxAttempts,
                             Map<String, List<String>> map) {
        if (streamingEventListeners.isEmpty()) {
            return;
        }


        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamingEventListener l : streamingEventListeners) {
                    l.onLoadStarted(dataSpec, dataType, trackType, reason,
                            trackFormat, mediaStartTimeMs, mediaEndTimeMs,
                            currentAttempt, maxAttempts, map);
                }
            }
        };
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(task);
        } else {
            task.run();
        }
    }

    /**
     * trackFormat may be null and is forwarded unchanged. The argument order matches
     * fireDownloadCompleted, with dataType before trackType in the listener call.
     */
    void fireDownloadCanceled(final DataSpec dataSpec, final int trackType, final int dataType,
                              final long bytesLoaded, final int reason, @Nullable final Format trackFormat,
                              final long mediaStartTimeMs,
                              final long mediaEndTimeMs,
                              final long elapsedRealtimeMs,
                              final long loadDurationMs,
                              final int currentAttempt, final int maxAttempts,
                              Map<String, List<String>> map) {
        if (streamingEventListeners.isEmpty()) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamingEventListener l : streamingEventListeners) {
                    l.onLoadCanceled(dataSpec, dataType, trackType, reason,
                            trackFormat, mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs,
                            bytesLoaded, loadDurationMs, currentAttempt, maxAttempts, map);
                }
            }
        };
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(task);
        } else {
            task.run();
        }
    }

    /**
     * The DownloadException, which may be null, is passed as the last listener argument after the
     * header map. The remaining arguments follow the completed and canceled variants.
     */
    void fireDownloadError(final DataSpec dataSpec, final int trackType, final int dataType,
                           final long bytesLoaded, final int reason, @Nullable final Format trackFormat,
                           final long mediaStartTimeMs,
                           final long mediaEndTimeMs,
                           final long elapsedRealtimeMs,
                           final long loadDurationMs,
                           final int currentAttempt, final int maxAttempts,
                           Map<String, List<String>> map,
                           @Nullable DownloadException downloadException) {
        if (streamingEventListeners.isEmpty()) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamingEventListener l : streamingEventListeners) {
                    l.onLoadError(dataSpec, dataType, trackType, reason, trackFormat,
                            mediaStartTimeMs, mediaEndTimeMs, elapsedRealtimeMs,
                            bytesLoaded, loadDurationMs, currentAttempt, maxAttempts, map,
                            downloadException);
                }
            }
        };
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(task);
        } else {
            task.run();
        }

    }

    /**
     * Uses the same inline-or-post choice as the other streaming events, so discards stay ordered
     * with loads fired from the same thread.
     */
    void fireUpstreamDiscarded(final int trackType, final long mediaStartTimeMs,
                               final long mediaEndTimeMs) {
        if (streamingEventListeners.isEmpty()) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (StreamingEventListener l : streamingEventListeners) {
                    l.onUpstreamDiscarded(trackType, mediaStartTimeMs, mediaEndTimeMs);
                }
            }
        };
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(task);
        } else {
            task.run();
        }
    }

    /**
     * Takes the ExoPlayer Timeline and reaches timelineListeners. The overload below, with the
     * branovex Timeline, reaches timelineChangedListeners, and the static type of the argument
     * decides which one runs.
     */
    void fireTimelineChanged(final Timeline timeline, @Nullable final Object manifest) {
        if (timelineListeners.isEmpty()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                for (TimelineListener l : timelineListeners) {
                    l.onTimelineChanged(timeline, manifest);
                }
            }
        };
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(task);
        } else {
            task.run();
        }
    }

    /**
     * Delivers the branovex Timeline model to timelineChangedListeners, inline on the looper
     * thread and posted otherwise.
     */
    void fireTimelineChanged(final com.branovex.android.player.models.Timeline timeline) {
        if (timelineChangedListeners.isEmpty()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                for (TimelineChangedListener l : timelineChangedListeners) {
                    l.onTimelineChanged(timeline);
                }
            }
        };
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(task);
        } else {
            task.run();
        }
    }

    /**
     * Dispatched to TimelineListener (the ExoPlayer period type). The overload taking the branovex
     * period type goes to PeriodChangedListener instead. Which overload is chosen depends on the
     * static type of the argument, so a null literal needs a cast.
     */
    void firePeriodChanged(@Nullable final Timeline.Period period) {
        if (timelineListeners.isEmpty()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                for (TimelineListener l : timelineListeners) {
                    l.onPeriodChanged(period);
                }
            }
        };
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(task);
        } else {
            task.run();
        }
    }

    /**
     * Delivers the branovex period, which may be null, to periodChangedListeners using the same
     * inline-or-post rule as the ExoPlayer overload.
     */
    void firePeriodChanged(@Nullable final com.branovex.android.player.models.Timeline.Period period) {
        if (periodChangedListeners.isEmpty()) {
            return;
        }

        final Runnable task = new Runnable() {
            @Override
            public void run() {
                for (PeriodChangedListener l : periodChangedListeners) {
                    l.onPeriodChanged(period);
                }
            }
        };
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(task);
        } else {
            task.run();
        }
    }

    /**
     * The three collections are handed to listeners as given, so they must not be changed by the
     * caller once a posted task may still read them.
     */
    void fireTimelineEventsChanged(
            @NonNull final PlayerConfig playerConfig,
            @NonNull final Collection<EventMessage> addedEventMessages,
            @NonNull final Collection<EventMessage> removedEventMessages,
            @NonNull final Collection<EventMessage> updatedEventMessages) {
        if (eventMessagesListeners.isEmpty()) {
            return;
        }
        final Runnable task = new Runnable() {
            @Override
            public void run() {
                for (EventMessagesListener l : eventMessagesListeners) {
                    l.onEventsChanged(playerConfig, addedEventMessages, removedEventMessages, updatedEventMessages);
                }
            }
        };
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(task);
        } else {
            task.run();
        }
    }

    /**
     * Public and always posted, so license events reach listeners on the looper even when fired
     * from it.
     */
    public void fireLicenseKeysLoaded() {
        if (drmEventListeners.isEmpty()) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DrmEventListener l : drmEventListeners) {
                    l.onLicenseKeysLoaded();
                }
            }
        });
    }

    /**
     * Same dispatch as fireLicenseKeysLoaded; only the callback differs.
     */
    public void fireLicenseKeysChanged() {
        if (drmEventListeners.isEmpty()) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DrmEventListener l : drmEventListeners) {
                    l.onLicenseKeysChanged();
                }
            }
        });
    }

    /**
     * The attempt counters are passed through as given. Example: a second failure out of three
     * allowed gives currentAttempt 2 and maxAttempts 3, if the caller counts from one.
     */
    void fireLicenseLoadError(final int currentAttempt, final int maxAttempts, @Nullable final DownloadException error) {
        if (drmEventListeners.isEmpty()) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DrmEventListener l : drmEventListeners) {
                    l.onLicenseLoadError(currentAttempt, maxAttempts, error);
                }
            }
        });
    }

    void fireMetadata(@NonNull final List<Metadata.Entry> metadata) {
        if (metadataListeners.isEmpty()) {
            return;
        }

        // The loop is written out twice, in the posted task and inline, instead of through a
        // shared Runnable; both branches behave the same apart from timing.
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (MetadataListener listener : metadataListeners) {
                        listener.onMetadata(metadata);
                    }
                }
            });
        } else {
            for (MetadataListener listener : metadataListeners) {
                listener.onMetadata(metadata);
            }
        }
    }

    /**
     * Inline on the looper thread and posted otherwise, so custom events fired on the looper are
     * seen before any posted events still queued.
     */
    void fireCustomDashEvent(@NonNull final CustomDashEventListener.CustomEvent customEvent) {
        if (customDashEventListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CustomDashEventListener customListener : customDashEventListeners) {
                        customListener.onCustomDashEvent(customEvent);
                    }
                }
            });
        } else {
            for (CustomDashEventListener customListener : customDashEventListeners) {
                customListener.onCustomDashEvent(customEvent);
            }
        }
    }

    /**
     * Cue start and cue end share eventStreamListeners and differ only in the callback called.
     */
    void fireCueStartEvent(@NonNull final EventMessage eventMessage) {
        if (eventStreamListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventStreamListener cueListener : eventStreamListeners) {
                        cueListener.onCueStart(eventMessage);
                    }
                }
            });
        } else {
            for (EventStreamListener cueListener : eventStreamListeners) {
                cueListener.onCueStart(eventMessage);
            }
        }
    }

    void fireCueEndEvent(@NonNull final EventMessage eventMessage) {
        if (eventStreamListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventStreamListener cueListener : eventStreamListeners) {
                        cueListener.onCueEnd(eventMessage);
                    }
                }
            });
        } else {
            for (EventStreamListener cueListener : eventStreamListeners) {
                cueListener.onCueEnd(eventMessage);
            }
        }
    }

    /**
     * The stream list and period go only to eventStreamListListeners, not to the single-cue
     * EventStreamListener entries.
     */
    void fireEventsUpdatedEvent(final List<EventStream> eventStreams, final com.branovex.android.player.models.Timeline.Period period) {
        if (eventStreamListListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventStreamListListener cueListener : eventStreamListListeners) {
                        cueListener.onEventsUpdated(eventStreams, period);
                    }
                }
            });
        } else {
            for (EventStreamListListener cueListener : eventStreamListListeners) {
                cueListener.onEventsUpdated(eventStreams, period);
            }
        }
    }

    /**
     * When called on the looper thread, listeners run before this method returns; from another
     * thread, onDestroy runs later, after the caller has moved on.
     */
    void fireOnDestroy(@NonNull final PlayerController playerController) {
        if (playerControllerListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerControllerListener l : playerControllerListeners) {
                        l.onDestroy(playerController);
                    }
                }
            });
        } else {
            for (PlayerControllerListener l : playerControllerListeners) {
                l.onDestroy(playerController);
            }
        }
    }

    /**
     * Same timing rule as fireOnDestroy: inline on the looper thread, otherwise deferred through
     * the handler.
     */
    void fireOnRelease(@NonNull final PlayerController playerController) {
        if (playerControllerListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (PlayerControllerListener l : playerControllerListeners) {
                        l.onRelease(playerController);
                    }
                }
            });
        } else {
            for (PlayerControllerListener l : playerControllerListeners) {
                l.onRelease(playerController);
            }
        }
    }

    void fireVideoQualityChanged(@NonNull final PlayerController playerController,
                                 final int index, final int reason, @Nullable final String description,
                                 final long bufferedDurationUs, final long bitrateEstimate) {
        // No quality change is reported while the controller's ad interface reports an ad playing.
        // That check, and the quality lookup below, run on the calling thread before any posting.
        if (trackSelectionListeners.isEmpty() || playerController.getAdInterface().isPlaying()) {
            return;
        }

        // Resolves the index to a VideoTrackQuality now, so listeners receive the entry that was
        // current when the event fired, even if the list changes before a posted task runs.
        final List<VideoTrackQuality> videoTrackQualities = playerController.getVideoQualities();

        // Example: with three qualities, indexes 0 to 2 are delivered; 3 or -1 logs an error and
        // notifies nobody.
        if (index >= 0 && index < videoTrackQualities.size()) {
            final VideoTrackQuality videoQuality = videoTrackQualities.get(index);
            if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (TrackSelectionListener l : trackSelectionListeners) {
                            l.onVideoQualitySelectionChanged(videoQuality, reason, description,
                                bufferedDurationUs, bitrateEstimate);
                        }
                    }
                });
            } else {
                for (TrackSelectionListener l : trackSelectionListeners) {
                    l.onVideoQualitySelectionChanged(videoQuality, reason, description,
                        bufferedDurationUs, bitrateEstimate);
                }
            }
        } else {
            Log.e(TAG, "Unable to find the quality by index");
        }
    }

    /**
     * A null VideoTrack is forwarded unchanged, which lets listeners learn that no video track is
     * selected.
     */
    void fireVideoTrackChanged(@Nullable final VideoTrack videoTrack) {
        if (trackSelectionListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (TrackSelectionListener l : trackSelectionListeners) {
                        l.onVideoTrackChanged(videoTrack);
                    }
                }
            });
        } else {
            for (TrackSelectionListener l : trackSelectionListeners) {
                l.onVideoTrackChanged(videoTrack);
            }
        }
    }

    /**
     * A null AudioTrack is passed through in the same way as the video variant.
     */
    void fireAudioTrackChanged(@Nullable final AudioTrack audioTrack) {
        if (trackSelectionListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (TrackSelectionListener l : trackSelectionListeners) {
                        l.onAudioTrackChanged(audioTrack);
                    }
                }
            });
        } else {
            for (TrackSelectionListener l : trackSelectionListeners) {
                l.onAudioTrackChanged(audioTrack);
            }
        }
    }

    /**
     * A null SubtitleTrack is forwarded as is.
     */
    void fireSubtitleTrackChanged(@Nullable final SubtitleTrack subtitleTrack) {
        if (trackSelectionListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (TrackSelectionListener l : trackSelectionListeners) {
                        l.onSubtitleTrackChanged(subtitleTrack);
                    }
                }
            });
        } else {
            for (TrackSelectionListener l : trackSelectionListeners) {
                l.onSubtitleTrackChanged(subtitleTrack);
            }
        }
    }

    /**
     * No emptiness check and no thread switch, so onTransferStart runs on the calling thread
     * before this method returns.
     */
    void fireOnTransferStart(@NonNull final DataSource dataSource, @NonNull final DataSpec dataSpec,
                             final boolean isNetwork) {
        for (TransferListener listener : transferListeners) {
            listener.onTransferStart(dataSource, dataSpec, isNetwork);
        }
    }

    void fireOnTransferEnd(@NonNull final DataSource dataSource, @NonNull final DataSpec dataSpec,
                           final boolean isNetwork) {
        for (TransferListener listener : transferListeners) {
            listener.onTransferEnd(dataSource, dataSpec, isNetwork);
        }
    }

    /**
     * Called inline like the other transfer events, so listener work here directly adds to the
     * calling thread's time for each chunk it reports.
     */
    void fireOnBytesTransferred(@NonNull final DataSource dataSource, @NonNull final DataSpec dataSpec,
                                final boolean isNetwork, final int bytesTransferred) {
        for (TransferListener listener : transferListeners) {
            listener.onBytesTransferred(dataSource, dataSpec, isNetwork, bytesTransferred);
        }
    }

    /**
     * Ad events use the inline-or-post rule, so an ad start fired on the looper thread reaches
     * listeners before any posted player state change still queued.
     */
    void fireOnAdWillStart(@NonNull final Ad ad) {
        if (adsListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AdInterface.Listener l : adsListeners) {
                        l.onAdWillStart(ad);
                    }
                }
            });
        } else {
            for (AdInterface.Listener l : adsListeners) {
                l.onAdWillStart(ad);
            }
        }
    }

    void fireOnAdStarted(@NonNull final Ad ad) {
        if (adsListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AdInterface.Listener l : adsListeners) {
                        l.onAdStarted(ad);
                    }
                }
            });
        } else {
            for (AdInterface.Listener l : adsListeners) {
                l.onAdStarted(ad);
            }
        }
    }

    /**
     * Carries no Ad argument; listeners must track the current ad themselves from the earlier
     * start callbacks.
     */
    void fireOnAdCompleted() {
        if (adsListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AdInterface.Listener l : adsListeners) {
                        l.onAdCompleted();
                    }
                }
            });
        } else {
            for (AdInterface.Listener l : adsListeners) {
                l.onAdCompleted();
            }
        }
    }

    /**
     * Both the ad and the exception are forwarded without null checks.
     */
    void fireOnAdError(final Ad ad, final BranovexPlayerException e) {
        if (adsListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AdInterface.Listener l : adsListeners) {
                        l.onAdError(ad, e);
                    }
                }
            });
        } else {
            for (AdInterface.Listener l : adsListeners) {
                l.onAdError(ad, e);
            }
        }
    }

    void fireOnAdSkipped() {
        if (adsListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AdInterface.Listener l : adsListeners) {
                        l.onAdSkipped();
                    }
                }
            });
        } else {
            for (AdInterface.Listener l : adsListeners) {
                l.onAdSkipped();
            }
        }
    }

    void fireOnAdPaused() {
        if (adsListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            // Re-posts this same method, which on the looper repeats the emptiness check and then
            // takes the inline branch.
            mainHandler.post(this::fireOnAdPaused);
        } else {
            for (AdInterface.Listener l : adsListeners) {
                l.onAdPaused();
            }
        }
    }

    void fireOnAdResumed(@NonNull final Ad ad) {
        if (adsListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            // The lambda re-enters fireOnAdResumed on the looper with the captured ad, so the
            // emptiness check is repeated there.
            mainHandler.post(() -> fireOnAdResumed(ad));
        } else {
            for (AdInterface.Listener l : adsListeners) {
                l.onAdResumed(ad);
            }
        }
    }

    void fireOnAdClicked(@Nullable final String url) {
        if (adsListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            // A null url is allowed and forwarded unchanged to each listener.
            mainHandler.post(() -> fireOnAdClicked(url));
        } else {
            for (AdInterface.Listener l : adsListeners) {
                l.onAdClicked(url);
            }
        }
    }

    /**
     * Forwards the time under the listener method onAdPlaybackPositionChanged, a different name
     * from this fire method.
     */
    void fireOnAdSetPlaybackPosition(final long playbackTimeMs) {
        if (adsListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AdInterface.Listener l : adsListeners) {
                        l.onAdPlaybackPositionChanged(playbackTimeMs);
                    }
                }
            });
        } else {
            for (AdInterface.Listener l : adsListeners) {
                l.onAdPlaybackPositionChanged(playbackTimeMs);
            }
        }
    }


    /**
     * Always posted, like the other PlayerListener events except the errors and the seek and size
     * events.
     */
    void fireOnFullyBuffered() {
        if (playerListeners.isEmpty()) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (PlayerListener listener : playerListeners) {
                    listener.onFullyBuffered();
                }
            }
        });
    }

    /**
     * The frame count and elapsed time are forwarded unchanged.
     */
    void fireDroppedFrames(final int count, final long elapsedMs) {
        if (videoRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (VideoRendererListener l : videoRendererListeners) {
                        l.onDroppedFrames(count, elapsedMs);
                    }
                }
            });
        } else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onDroppedFrames(count, elapsedMs);
            }
        }
    }

    /**
     * The decoder name and the two timing values go to every registered VideoRendererListener in
     * list order.
     */
    void fireVideoDecoderInitialized(final String decoderName, final long currentTimestampMs, final long elapsedMs) {
        if (videoRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (VideoRendererListener l : videoRendererListeners) {
                        l.onVideoDecoderInitialized(decoderName, currentTimestampMs, elapsedMs);
                    }
                }
            });
        } else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onVideoDecoderInitialized(decoderName, currentTimestampMs, elapsedMs);
            }
        }
    }

    /**
     * Re-posts itself through a lambda, so on the looper the emptiness check runs a second time
     * before the loop.
     */
    void fireVideoDecoderReleased(@NonNull final String decoderName, final long currentTimeMs, final long totalDurationMs) {
        if (videoRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(() -> fireVideoDecoderReleased(decoderName, currentTimeMs, totalDurationMs));
        } else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onVideoDecoderReleased(decoderName, currentTimeMs, totalDurationMs);
            }
        }
    }

    /**
     * The same DecoderCounters object reaches every listener, so the counters a listener reads are
     * the object's values when that callback runs.
     */
    void fireVideoEnabled(final DecoderCounters counters) {
        if (videoRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (VideoRendererListener l : videoRendererListeners) {
                        l.onVideoEnabled(counters);
                    }
                }
            });
        } else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onVideoEnabled(counters);
            }
        }
    }

    void fireVideoDisabled(final DecoderCounters counters) {
        if (videoRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (VideoRendererListener l : videoRendererListeners) {
                        l.onVideoDisabled(counters);
                    }
                }
            });
        } else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onVideoDisabled(counters);

            }
        }
    }

    /**
     * The Surface is forwarded as given, possibly null, since the parameter carries no annotation.
     */
    void fireRenderedFirstFrame(final Surface surface) {
        if (videoRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (VideoRendererListener l : videoRendererListeners) {
                        l.onRenderedFirstFrame(surface);
                    }
                }
            });
        } else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onRenderedFirstFrame(surface);
            }
        }
    }

    void fireOnVideoInputFormatChanged(final Format format) {
        if (videoRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (VideoRendererListener l : videoRendererListeners) {
                        l.onVideoInputFormatChanged(format);
                    }
                }
            });
        } else {
            for (VideoRendererListener l : videoRendererListeners) {
                l.onVideoInputFormatChanged(format);
            }
        }
    }

    /**
     * Re-posts itself with the captured values; surfaceFormat may be null and inputSurfaceFormat
     * is expected to be non-null.
     */
    void fireOnVideoFrameAboutToBeRendered(final long presentationTimeUs,
                                           final long releaseTimeNs, @NonNull final Format inputSurfaceFormat,
                                           @Nullable final MediaFormat surfaceFormat) {
        if (videoMetadataListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(() -> fireOnVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, inputSurfaceFormat, surfaceFormat));
        } else {
            for (VideoMetadataListener l : videoMetadataListeners) {
                l.onVideoFrameAboutToBeRendered(presentationTimeUs, releaseTimeNs, inputSurfaceFormat, surfaceFormat);
            }
        }
    }

    /**
     * Audio renderer events follow the inline-or-post rule, so on the looper thread they arrive
     * before this method returns.
     */
    void fireAudioDecoderInitialized(final String decoderName, final long initializedTimestampMs, final long initializationDurationMs) {
        if (audioRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onAudioDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
                    }
                }
            });
        } else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onAudioDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }
    }

    /**
     * The same DecoderCounters object goes to each AudioRendererListener.
     */
    void fireAudioDisabled(final DecoderCounters counters) {
        if (audioRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onAudioDisabled(counters);
                    }
                }
            });
        } else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onAudioDisabled(counters);
            }
        }
    }

    void fireOnAudioInputFormatChanged(final Format format) {
        if (audioRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onAudioInputFormatChanged(format);
                    }
                }
            });
        } else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onAudioInputFormatChanged(format);
            }
        }
    }

    /**
     * The session id is forwarded as an int, unchanged.
     */
    void fireAudioSessionId(final int audioSessionId) {
        if (audioRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onAudioSessionId(audioSessionId);
                    }
                }
            });
        } else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onAudioSessionId(audioSessionId);
            }
        }
    }

    void fireAudioEnabled(final DecoderCounters counters) {
        if (audioRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onAudioEnabled(counters);
                    }
                }
            });
        } else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onAudioEnabled(counters);
            }
        }
    }

    /**
     * The three underrun figures are forwarded unchanged.
     */
    void fireAudioSinkUnderrun(final int bufferSize, final long bufferSizeMs, final long elapsedSinceLastFeedMs) {
        if (audioRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onAudioSinkUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
                    }
                }
            });
        } else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onAudioSinkUnderrun(bufferSize, bufferSizeMs, elapsedSinceLastFeedMs);
            }
        }
    }

    /**
     * The four timestamp values are forwarded unchanged to onPositionFramesMismatch, in the order
     * received.
     */
    void firePositionFramesMismatch(final long audioTimestampPositionFrames, final long audioTimestampSystemTimeUs,
                                    final long systemTimeUs, final long playbackPositionUs) {
        if (audioRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onPositionFramesMismatch(audioTimestampPositionFrames, audioTimestampSystemTimeUs, systemTimeUs, playbackPositionUs);
                    }
                }
            });
        } else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onPositionFramesMismatch(audioTimestampPositionFrames, audioTimestampSystemTimeUs, systemTimeUs, playbackPositionUs);
            }
        }
    }

    /**
     * Same arguments as firePositionFramesMismatch, but each listener's onSystemTimeUsMismatch
     * callback is called instead.
     */
    void fireSystemTimeUsMismatch(final long audioTimestampPositionFrames, final long audioTimestampSystemTimeUs,
                                  final long systemTimeUs, final long playbackPositionUs) {
        if (audioRendererListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (AudioRendererListener l : audioRendererListeners) {
                        l.onSystemTimeUsMismatch(audioTimestampPositionFrames, audioTimestampSystemTimeUs, systemTimeUs, playbackPositionUs);
                    }
                }
            });
        } else {
            for (AudioRendererListener l : audioRendererListeners) {
                l.onSystemTimeUsMismatch(audioTimestampPositionFrames, audioTimestampSystemTimeUs, systemTimeUs, playbackPositionUs);
            }
        }
    }

    /**
     * The catchup rate is forwarded as a float, unchanged.
     */
    void fireCatchupStarted(final float rate) {
        if (catchupListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CatchupListener l : catchupListeners) {
                        l.onCatchupStarted(rate);
                    }
                }
            });
        } else {
            for (CatchupListener l : catchupListeners) {
                l.onCatchupStarted(rate);
            }
        }
    }

    /**
     * Carries no data; it pairs with fireCatchupStarted on the same listener list.
     */
    void fireCatchupEnded() {
        if (catchupListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CatchupListener l : catchupListeners) {
                        l.onCatchupEnded();
                    }
                }
            });
        } else {
            for (CatchupListener l : catchupListeners) {
                l.onCatchupEnded();
            }
        }
    }

    /**
     * The CatchupConfiguration.Type is forwarded unchanged.
     */
    void fireCatchupSeek(@NonNull final CatchupConfiguration.Type type) {
        if (catchupListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (CatchupListener l : catchupListeners) {
                        l.onCatchupSeek(type);
                    }
                }
            });
        } else {
            for (CatchupListener l : catchupListeners) {
                l.onCatchupSeek(type);
            }
        }
    }

    /**
     * Both URLs and the status code are forwarded as given; requestType is passed through as an
     * int.
     */
    void fireOnHttpRedirect(final int requestType, final int statusCode,
                            @NonNull final URL original, @NonNull final URL redirect) {
        if (httpListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (HttpListener l : httpListeners) {
                        l.onRedirect(requestType, statusCode, original, redirect);
                    }
                }
            });
        } else {
            for (HttpListener l : httpListeners) {
                l.onRedirect(requestType, statusCode, original, redirect);
            }
        }
    }

    void fireOnRequestUriChanged(final int requestType, @NonNull final Uri original, @NonNull final Uri changed) {
        if (requestModifierListeners.isEmpty()) {
            return;
        }
        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Calls this method again on the looper, which repeats the emptiness check and
                    // then runs the inline loop.
                    fireOnRequestUriChanged(requestType, original, changed);
                }
            });
        } else {
            for (RequestModifier.Listener l : requestModifierListeners) {
                l.onUriChanged(requestType, original, changed);
            }
        }
    }

    /**
     * Reports the loss of connectivity to player listeners as a BranovexPlayerException through
     * fireError, at most once until connectivity is reported as gained again. Calls from other
     * threads re-post this method to the main looper, so connectivityLostReported is only read and
     * written there. With no player listeners registered the call returns before touching the
     * flag, so a loss seen while nobody listens is never recorded.
     */
    public void reportConnectivityLost() {
        if (playerListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reportConnectivityLost();
                }
            });
        } else {
            if (connectivityLostReported) {
                return;
            }
            connectivityLostReported = true;
            // Goes through fireError, so it is logged and checked against the Crashlog threshold
            // like any other error before listeners see it.
            BranovexPlayerException error = new BranovexPlayerException(BranovexPlayerException.SEVERITY_WARNING, BranovexPlayerException.TYPE_CONNECTIVITY_LOST_ERROR, "No Internet connectivity available", null);
            fireError(error);
        }
    }

    /**
     * Announces a gain only after a reported loss, moving to the looper thread first in the same
     * way as reportConnectivityLost. Example: lost, lost, gained, gained yields one warning
     * followed by one info event.
     */
    public void reportConnectivityGained() {
        if (playerListeners.isEmpty()) {
            return;
        }

        if (mainHandler.getLooper().getThread() != Thread.currentThread()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    reportConnectivityGained();
                }
            });
        } else {
            if (!connectivityLostReported) {
                return;
            }

            // The flag is cleared before fireError runs its listeners inline, so a listener that
            // reports a new loss from inside onError is announced again.
            connectivityLostReported = false;

            // Sent through fireError with SEVERITY_INFO, so it can still be logged and reported to
            // Crashlog, depending on PlayerSDK.CRASHLOG_AUTO_REPORT.
            BranovexPlayerException error = new BranovexPlayerException(BranovexPlayerException.SEVERITY_INFO, BranovexPlayerException.TYPE_CONNECTIVITY_GAINED_INFO, "Connectivity gained", null);
            fireError(error);
        }
    }

    /**
     * Clears the flag without notifying anyone, so a later reportConnectivityGained returns early
     * and the next loss is announced again.
     */
    public void reset() {
        connectivityLostReported = false;
    }

    /**
     * Empties the lists named below and leaves connectivityLostReported as it is; call reset() for
     * that. Tasks already posted still run and iterate over the lists as they stand when they
     * start.
     */
    void clear() {
        playerListeners.clear();
        streamingEventListeners.clear();
        timelineListeners.clear();
        drmEventListeners.clear();
        metadataListeners.clear();
        playerControllerListeners.clear();
        adsListeners.clear();
        trackSelectionListeners.clear();
        formatChangeListeners.clear();
        loadControlListeners.clear();
        transferListeners.clear();
        videoRendererListeners.clear();
        videoMetadataListeners.clear();
        catchupListeners.clear();
        httpListeners.clear();
        requestModifierListeners.clear();
    }

    @NonNull
    List<PlayerListener> getPlayerListeners() {
        // Returns a read-only view backed by the live list, so later registrations show through
        // it, and any attempt to change the list through it throws UnsupportedOperationException.
        return Collections.unmodifiableList(playerListeners);
    }

    @NonNull
    List<StreamingEventListener> getStreamingEventListeners() {
        return Collections.unmodifiableList(streamingEventListeners);
    }

    @NonNull
    List<TimelineListener> getTimelineListeners() {
        return Collections.unmodifiableList(timelineListeners);
    }

    @NonNull
    List<MetadataListener> getMetadataListeners() {
        return Collections.unmodifiableList(metadataListeners);
    }

    @NonNull
    List<DrmEventListener> getDrmEventListeners() {
        return Collections.unmodifiableList(drmEventListeners);
    }

    @NonNull
    List<EventStreamListener> getEventStreamListeners() {
        return Collections.unmodifiableList(eventStreamListeners);
    }

    @NonNull
    List<EventStreamListListener> getEventStreamListListeners() {
        return Collections.unmodifiableList(eventStreamListListeners);
    }

    @NonNull
    List<PlayerControllerListener> getPlayerControllerListeners() {
        return Collections.unmodifiableList(playerControllerListeners);
    }

    @NonNull
    List<AdInterface.Listener> getAdsListeners() {
        return Collections.unmodifiableList(adsListeners);
    }

    @NonNull
    List<TrackSelectionListener> getTrackSelectionListeners() {
        return Collections.unmodifiableList(trackSelectionListeners);
    }

    @NonNull
    List<FormatChangeListener> getFormatChangeListeners() {
        return Collections.unmodifiableList(formatChangeListeners);
    }

    @NonNull
    List<LoadControlListener> getLoadControlListeners() {
        return Collections.unmodifiableList(loadControlListeners);
    }

    @NonNull
    List<TransferListener> getTransferListeners() {
        return Collections.unmodifiableList(transferListeners);
    }

    @NonNull
    List<VideoRendererListener> getVideoRendererListeners() {
        return Collections.unmodifiableList(videoRendererListeners);
    }

    @NonNull
    List<VideoMetadataListener> getVideoMetadataListeners() {
        return Collections.unmodifiableList(videoMetadataListeners);
    }

    @NonNull
    List<CatchupListener> getCatchupListeners() {
        return Collections.unmodifiableList(catchupListeners);
    }

    @NonNull
    List<HttpListener> getHttpListeners() {
        return Collections.unmodifiableList(httpListeners);
    }

    @NonNull
    List<RequestModifier.Listener> getModifierListeners() {
        // Returns requestModifierListeners; the getter name differs from the field name.
        return Collections.unmodifiableList(requestModifierListeners);
    }

    @NonNull
    List<TimelineChangedListener> getTimelineChangedListeners() {
        return Collections.unmodifiableList(timelineChangedListeners);
    }

    @NonNull
    List<PeriodChangedListener> getPeriodChangedListeners() {
        return Collections.unmodifiableList(periodChangedListeners);
    }

    @NonNull
    List<EventMessagesListener> getTimelineEventListeners() {
        // Returns the eventMessagesListeners list under the name getTimelineEventListeners, as a
        // read-only live view.
        return Collections.unmodifiableList(eventMessagesListeners);
    }
}

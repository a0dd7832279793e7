package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.Timeline;
import com.branovex.android.player.models.mpd.EventStream;
import com.google.android.exoplayer2.ExoPlayer;

import java.util.Collections;
import java.util.List;

/**
 * Delivers the event streams of the playing period to the {@link EventStreamListListener}s of a
 * {@link PlayerController}: when enabled, when the period changes and when a timeline update
 * changes the event streams of the playing period (e.g. a live manifest refresh).
 * <p>
 * The controller enables it while it has event stream list listeners. All callbacks run on the
 * controller's main thread.
 */
final class EventStreamListProvider {

    @NonNull
    private final PlayerController playerController;

    private volatile boolean enabled;

    /**
     * The period whose streams were delivered last, or null if none was delivered.
     */
    @Nullable
    private volatile Timeline.Period currentPeriod;

    private final PeriodChangedListener periodChangedListener = new PeriodChangedListener() {
        @Override
        public void onPeriodChanged(@Nullable Timeline.Period period) {
            deliver(period);
        }
    };

    private final TimelineChangedListener timelineChangedListener = new TimelineChangedListener() {
        @Override
        public void onTimelineChanged(@NonNull Timeline timeline) {
            final Timeline.Period lastPeriod = currentPeriod;
            if (lastPeriod == null || lastPeriod.getId() == null) {
                return;
            }
            // Only the playing period is of interest; it is found again by its manifest id.
            for (Timeline.Period period : timeline.getPeriods()) {
                if (lastPeriod.getId().equals(period.getId())) {
                    if (!sameEventStreams(period.getEventStreams(), lastPeriod.getEventStreams())) {
                        deliver(period);
                    }
                    return;
                }
            }
        }
    };

    EventStreamListProvider(@NonNull PlayerController playerController) {
        this.playerController = playerController;
    }

    /**
     * Starts listening and delivers the streams of the playing period, if there is one. Calling it
     * while enabled does nothing.
     */
    void enable() {
        if (enabled) {
            return;
        }
        enabled = true;
        playerController.playerListeners.addListener(periodChangedListener);
        playerController.playerListeners.addListener(timelineChangedListener);
        playerController.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (enabled && currentPeriod == null) {
                    final Timeline.Period period = getPlayingPeriod();
                    if (period != null) {
                        deliver(period);
                    }
                }
            }
        });
    }

    /**
     * Stops listening. Calling it while disabled does nothing.
     */
    void disable() {
        if (!enabled) {
            return;
        }
        enabled = false;
        playerController.playerListeners.removeListener(periodChangedListener);
        playerController.playerListeners.removeListener(timelineChangedListener);
        currentPeriod = null;
    }

    private void deliver(@Nullable Timeline.Period period) {
        if (!enabled) {
            return;
        }
        currentPeriod = period;
        final List<EventStream> eventStreams = period != null
                ? period.getEventStreams()
                : Collections.<EventStream>emptyList();
        playerController.playerListeners.fireEventsUpdatedEvent(eventStreams, period);
    }

    /**
     * Compares by content, because every timeline update creates new stream objects.
     */
    private static boolean sameEventStreams(@NonNull List<EventStream> a, @NonNull List<EventStream> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            final EventStream streamA = a.get(i);
            final EventStream streamB = b.get(i);
            if (!streamA.id().equals(streamB.id())
                    || streamA.getTimescale() != streamB.getTimescale()
                    || !streamA.getPresentationTimesUs().equals(streamB.getPresentationTimesUs())
                    || !streamA.getEvents().equals(streamB.getEvents())) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private Timeline.Period getPlayingPeriod() {
        final ExoPlayer exoPlayer = playerController.getPlayer();
        if (exoPlayer == null) {
            return null;
        }
        final Timeline timeline = playerController.getTimeline();
        final int periodIndex = exoPlayer.getCurrentPeriodIndex();
        if (timeline.isEmpty() || periodIndex < 0 || periodIndex >= timeline.getPeriodCount()) {
            return null;
        }
        return timeline.getPeriod(periodIndex);
    }
}

/*
 * Keeps an ExoPlayer timeline and a converted client-facing timeline in step, and reports changes
 * in DASH event messages for each PlayerConfig. When Exo reports a new timeline,
 * onExoTimelineChanged first converts it into windows and periods carrying tracks, descriptors,
 * event streams or HLS date ranges. It then walks the converted timeline's event messages,
 * compares them with those remembered per config, and tells the listener which are new, dropped or
 * modified. The class also serves as Exo's default position provider by forwarding to an optional
 * InitialPositionProvider delegate. reset forgets remembered events and returns both timelines to
 * empty.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.MutableVideoTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.android.player.models.hls.HlsDateRange;
import com.branovex.android.player.models.mpd.EventMessage;
import com.branovex.android.player.models.mpd.EventStream;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultPositionProvider;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TimelineManager implements DefaultPositionProvider {

    /**
     * Optional delegate. While it is null, getDefaultPosition returns C.TIME_UNSET and
     * snapToSegmentStart falls back to the interface default.
     */
    @Nullable InitialPositionProvider delegate;

    /** Timeline as used internally by Exo */
    @NonNull
    Timeline exoTimeline;
    /** Timeline as expose to Presto clients */
    @NonNull
    com.branovex.android.player.models.Timeline prestoTimeline;

    /**
     * Called from updateEventMessages only for configs whose new, dropped or modified set is
     * non-empty.
     */
    @NonNull
    private final EventStreamDifferencesListener eventStreamDifferencesListener;
    /**
     * State carried between timeline updates: for each config, its events keyed by the ids built
     * in updateEventMessages. After each update only configs seen in the latest timeline keep
     * their entries, and an entry's value can be null once all of its events are gone.
     */
    @NonNull
    final Map<PlayerConfig, Map<String, EventMessage>> eventMessagesByConfig = new HashMap<>();

    TimelineManager(
            @Nullable InitialPositionProvider delegate,
            @NonNull EventStreamDifferencesListener eventStreamDifferencesListener) {
        this.eventStreamDifferencesListener = eventStreamDifferencesListener;
        // reset sets both timelines to EMPTY, so the @NonNull timeline fields hold a value before
        // anything reads them.
        reset();
        setPositionProviderDelegate(delegate);
    }

    void reset() {
        eventMessagesByConfig.clear();
        updateTimeline(null);
    }

    @Nullable
    InitialPositionProvider getProvider() {
        return delegate;
    }

    void setPositionProviderDelegate(@Nullable InitialPositionProvider delegate) {
        this.delegate = delegate;
    }

    /**
     * Registers this object with the factory only when a delegate exists; otherwise the factory's
     * own provider stays in place.
     */
    void setInitialPositionProvider(@NonNull MediaSourceFactory factory) {
        if (getProvider() != null) {
            // Always use default position provider and delegate to him
            factory.setInitialPositionProvider(this);
        }
    }

    /**
     * The timeline must be updated first because updateEventMessages reads prestoTimeline. If the
     * new timeline equals the stored one, the same converted timeline is diffed again, so every
     * event comes out unchanged and no callback fires.
     */
    void onExoTimelineChanged(@NonNull Timeline timeline) {
        updateTimeline(timeline);
        updateEventMessages();
    }

    /**
     * Pass one diffs each window's events against the map stored for its config. Pass two reports
     * the results, and also reports configs that no longer appear in the timeline. When two
     * windows share a config, the later window is diffed against the map the earlier one stored,
     * and only the later window's differences are kept.
     */
    private void updateEventMessages() {
        Map<PlayerConfig, EventStreamDifferences> eventDifferences = new HashMap<>();
        for (com.branovex.android.player.models.Timeline.Window prestoWindow : prestoTimeline.getWindows()) {
            PlayerConfig config = prestoWindow.getConfig();
            Map<String, EventMessage> oldMessagesForConfig = eventMessagesByConfig.get(config);
            EventStreamDifferences.Builder differencesBuilder =
                    new EventStreamDifferences.Builder(oldMessagesForConfig);
            for (com.branovex.android.player.models.Timeline.Period prestoPeriod : prestoWindow.getPeriods()) {
                for (EventStream eventStream : prestoPeriod.getEventStreams()) {
                    for (EventMessage eventMessage : eventStream.getEvents()) {
                        // The id joins the period's start in ms (window start plus the period's
                        // offset) with the message id, or with the message hash when the id is 0.
                        // Example: window start 1000000 ms and period offset 2000000 us give
                        // 1002000; with message id 7 the id is "1002000_7".
                        StringBuilder idBuilder = new StringBuilder();
                        long periodStartMs =
                                prestoWindow.getWindowStartTimeMs() +
                                        C.usToMs(prestoPeriod.getPositionInWindowUs());
                        idBuilder.append(periodStartMs);
                        idBuilder.append('_');
                        if (eventMessage.getId() != 0L) {
                            idBuilder.append(eventMessage.getId());
                        } else {
                            idBuilder.append(eventMessage.hashCode());
                        }
                        String id = idBuilder.toString();
                        // An id seen before is classed as modified or unchanged by equals. Any
                        // other id counts as new, including every id when the config has no stored
                        // map.
                        if (oldMessagesForConfig != null && oldMessagesForConfig.containsKey(id)) {
                            EventMessage oldMessage = oldMessagesForConfig.get(id);
                            if (!eventMessage.equals(oldMessage)) {
                                differencesBuilder.addModifiedEvent(id, eventMessage);
                            } else {
                                differencesBuilder.unchangedEvent(id);
                            }
                        } else {
                            differencesBuilder.addNewEvent(id, eventMessage);
                        }
                    }
                }
            }

            EventStreamDifferences differences = differencesBuilder.get();
            eventDifferences.put(config, differences);
            Map<String, EventMessage> updatedEvents = differences.getResultingEvents();
            // Skips storing when the config had no entry and still has no events. A config whose
            // events all vanished is stored with a null value, which the next update treats like
            // having no prior events.
            if (oldMessagesForConfig != null || updatedEvents != null) {
                eventMessagesByConfig.put(config, updatedEvents);
            }
        }


        // Walks the remembered configs, not only those in the current timeline. A config with no
        // windows left gets a builder seeded with its old events and nothing added, so all of them
        // come out as dropped. Example: config A had 2 events and has no window now, so 2 dropped
        // events are reported.
        for (Map.Entry<PlayerConfig, Map<String, EventMessage>> playerConfigMapEntry : eventMessagesByConfig.entrySet()) {
            PlayerConfig config = playerConfigMapEntry.getKey();
            EventStreamDifferences differences = eventDifferences.get(config);
            if (differences == null) {
                differences = new EventStreamDifferences.Builder(playerConfigMapEntry.getValue()).get();
            }
            if (differences != null) {
                if (!differences.newEvents.isEmpty() ||
                        !differences.droppedEvents.isEmpty() ||
                        !differences.modifiedEvents.isEmpty()) {
                    eventStreamDifferencesListener.onEventStreamDifferences(
                            config,
                            differences.newEvents.values(),
                            differences.droppedEvents.values(),
                            differences.modifiedEvents.values());
                }
            }
        }
        // Drops configs absent from the new timeline after reporting them, so their dropped events
        // are reported once.
        eventMessagesByConfig.keySet().retainAll(eventDifferences.keySet());
    }

    /**
     * A null timeline resets both timelines to EMPTY. An equal timeline skips conversion and keeps
     * the current converted one. Any other timeline is converted first and only then stored.
     */
    void updateTimeline(@Nullable Timeline timeline) {
        if (timeline == null) {
            exoTimeline = Timeline.EMPTY;
            prestoTimeline = com.branovex.android.player.models.Timeline.EMPTY;
        } else if (!timeline.equals(exoTimeline)) {
            prestoTimeline = toPrestoTimeline(timeline);
            exoTimeline = timeline;
        }
    }

    @NonNull
    com.branovex.android.player.models.Timeline getPrestoTimeline() {
        return prestoTimeline;
    }

    /**
     * Converts the timeline passed in rather than using the stored prestoTimeline, and maps the
     * delegate's answer through fromPrestoInitialPosition.
     */
    @Override
    public long getDefaultPosition(@NonNull final com.google.android.exoplayer2.Timeline timeline) {
        if (delegate == null) {
            return C.TIME_UNSET;
        }

        return fromPrestoInitialPosition(delegate.getInitialPositionUs(toPrestoTimeline(timeline)));
    }

    @Override
    public boolean snapToSegmentStart() {
        if (delegate == null) {
            return DefaultPositionProvider.super.snapToSegmentStart();
        }
        return delegate.snapToSegmentStart();
    }

    /**
     * Passes C.TIME_UNSET through as C.TIME_UNSET and returns every other value unchanged.
     */
    static long fromPrestoInitialPosition(final long initialPosition) {
        return initialPosition == C.TIME_UNSET ? C.TIME_UNSET : initialPosition;
    }

    /**
     * Builds one window builder per Exo window first, so each period can be appended to the
     * builder at its windowIndex; windows are built only after all periods are added. DASH and HLS
     * manifests fill in the period's contents. Periods under any other manifest type get only id,
     * window index and duration. Each window tag must be a PlayerConfig, or the cast throws a
     * ClassCastException.
     */
    static com.branovex.android.player.models.Timeline toPrestoTimeline(Timeline timeline) {
        if (timeline == null || timeline.isEmpty()) {
            return com.branovex.android.player.models.Timeline.EMPTY;
        } else {
            com.google.android.exoplayer2.Timeline.Window timelineWindow =
                    new com.google.android.exoplayer2.Timeline.Window();
            com.google.android.exoplayer2.Timeline.Period timelinePeriod = new com.google.android.exoplayer2.Timeline.Period();
            com.branovex.android.player.models.Timeline.Builder timelineBuilder =
                    new com.branovex.android.player.models.Timeline.Builder();
            List<com.branovex.android.player.models.Timeline.Window.Builder> windowBuilders = new ArrayList<>();
            for (int i = 0; i < timeline.getWindowCount(); i++) {
                timeline.getWindow(i, timelineWindow);
                windowBuilders.add(new com.branovex.android.player.models.Timeline.Window.Builder()
                        .durationUs(timelineWindow.durationUs)
                        .dynamic(timelineWindow.isDynamic)
                        .positionInFirstPeriodUs(timelineWindow.positionInFirstPeriodUs)
                        .startTimeMs(timelineWindow.windowStartTimeMs)
                        .config((PlayerConfig) timelineWindow.tag));
            }

            long firstPeriodStartUs = C.TIME_UNSET;
            for (int i = 0; i < timeline.getPeriodCount(); i++) {
                // Passing true asks Exo to fill in the period's id and uid, so timelinePeriod.id
                // is available for the built period.
                timeline.getPeriod(i, timelinePeriod, true);
                com.branovex.android.player.models.Timeline.Period.Builder periodBuilder =
                        new com.branovex.android.player.models.Timeline.Period.Builder();
                timeline.getWindow(timelinePeriod.windowIndex, timelineWindow);
                if (timelineWindow.manifest instanceof DashManifest) {
                    DashManifest manifest = (DashManifest) timelineWindow.manifest;
                    // Turns the timeline-wide period index into an index within this window's
                    // manifest. Example: firstPeriodIndex 3 and i = 5 give manifest period 2.
                    int periodIndexInManifest = i - timelineWindow.firstPeriodIndex;
                    Period manifestPeriod = manifest.getPeriod(periodIndexInManifest);
                    if (firstPeriodStartUs == C.TIME_UNSET) {
                        firstPeriodStartUs = timelinePeriod.getPositionInWindowUs();
                    }
                    periodBuilder.positionInWindowUs(timelinePeriod.getPositionInWindowUs());

                    List<VideoTrack> videoTracks = new ArrayList<>();
                    List<AudioTrack> audioTracks = new ArrayList<>();
                    List<SubtitleTrack> subtitleTracks = new ArrayList<>();

                    // Each video adaptation set becomes one track, with one quality per
                    // representation. Each text or audio representation becomes its own track. The
                    // group index is the adaptation set's position and the track index is the
                    // representation's position. Adaptation sets of other types are skipped.
                    for (int asIdx = 0, asSize = manifestPeriod.adaptationSets.size(); asIdx < asSize; asIdx++) {
                        AdaptationSet adaptationSet = manifestPeriod.adaptationSets.get(asIdx);
                        switch (adaptationSet.type) {
                            case C.TRACK_TYPE_VIDEO:
                                MutableVideoTrack videoTrack = new MutableVideoTrack(manifest.getPeriodDurationUs(periodIndexInManifest));
                                videoTrack.setOriginalGroupIndex(asIdx);
                                for (int rIdx = 0, rSize = adaptationSet.representations.size(); rIdx < rSize; rIdx++) {
                                    Representation representation = adaptationSet.representations.get(rIdx);
                                    VideoTrackQuality tq = new VideoTrackQuality(representation.format);
                                    tq.setOriginalGroupIndex(asIdx);
                                    tq.setOriginalTrackIndex(rIdx);
                                    videoTrack.addQuality(tq);
                                }
                                videoTracks.add(videoTrack);
                                break;
                            case C.TRACK_TYPE_TEXT:
                                for (int rIdx = 0, rSize = adaptationSet.representations.size(); rIdx < rSize; rIdx++) {
                                    Representation representation = adaptationSet.representations.get(rIdx);
                                    SubtitleTrack subt = new SubtitleTrack(representation.format);
                                    subt.setOriginalGroupIndex(asIdx);
                                    subt.setOriginalTrackIndex(rIdx);
                                    subtitleTracks.add(subt);
                                }
                                break;
                            case C.TRACK_TYPE_AUDIO:
                                for (int rIdx = 0, rSize = adaptationSet.representations.size(); rIdx < rSize; rIdx++) {
                                    Representation representation = adaptationSet.representations.get(rIdx);
                                    AudioTrack track = new AudioTrack(manifest.getPeriodDurationUs(periodIndexInManifest),
                                            representation.format);
                                    track.setOriginalGroupIndex(asIdx);
                                    track.setOriginalTrackIndex(rIdx);
                                    audioTracks.add(track);
                                }
                                break;
                        }
                    }

                    // Descriptors are attached while the tracks are still in the local lists,
                    // before they are added to the period builder.
                    ExtendedTrackSelector.setTrackDescriptors(manifestPeriod, videoTracks);
                    ExtendedTrackSelector.setTrackDescriptors(manifestPeriod, audioTracks);
                    ExtendedTrackSelector.setTrackDescriptors(manifestPeriod, subtitleTracks);

                    // Tracks are added in a fixed order: audio, then video, then subtitles.
                    for (AudioTrack audioTrack : audioTracks) {
                        periodBuilder.addAudioTrack(audioTrack);
                    }

                    for (VideoTrack videoTrack : videoTracks) {
                        periodBuilder.addVideoTrack(videoTrack);
                    }

                    for (SubtitleTrack subtitleTrack : subtitleTracks) {
                        periodBuilder.addSubtitleTrack(subtitleTrack);
                    }

                    periodBuilder.addDescriptors(ExtendedTrackSelector.getPeriodDescriptors(manifestPeriod));
                    periodBuilder.addEventStreams(getEventStreams(manifestPeriod));
                } else if (timelineWindow.manifest instanceof HlsManifest) {
                    HlsManifest manifest = (HlsManifest) timelineWindow.manifest;
                    if (firstPeriodStartUs == C.TIME_UNSET) {
                        firstPeriodStartUs = timelinePeriod.getPositionInWindowUs();
                    }
                    periodBuilder.positionInWindowUs(timelinePeriod.getPositionInWindowUs());

                    List<VideoTrack> videoTracks = new ArrayList<>();
                    List<AudioTrack> audioTracks = new ArrayList<>();
                    List<SubtitleTrack> subtitleTracks = new ArrayList<>();

                    // HLS track durations come from the media playlist. HLS tracks get no group or
                    // track indices, unlike DASH tracks.
                    for (HlsMasterPlaylist.Rendition audio : manifest.masterPlaylist.audios) {
                        AudioTrack track = new AudioTrack(manifest.mediaPlaylist.durationUs, audio.format);
                        audioTracks.add(track);
                    }

                    // Exactly one video track is added per HLS period, even if it ends up with no
                    // qualities.
                    MutableVideoTrack videoTrack = new MutableVideoTrack(manifest.mediaPlaylist.durationUs);
                    for (HlsMasterPlaylist.Rendition video : manifest.masterPlaylist.videos) {
                        VideoTrackQuality tq = new VideoTrackQuality(video.format);
                        tq.setId(video.name);
                        videoTrack.addQuality(tq);
                    }
                    // When the master playlist lists no video renditions, each variant's format
                    // becomes a quality instead.
                    if (manifest.masterPlaylist.videos.isEmpty()) {
                        for (HlsMasterPlaylist.Variant variant : manifest.masterPlaylist.variants) {
                            videoTrack.addQuality(new VideoTrackQuality(variant.format));
                        }
                    }
                    videoTracks.add(videoTrack);

                    // Only closed-caption renditions become subtitle tracks here.
                    for (HlsMasterPlaylist.Rendition closedCaption : manifest.masterPlaylist.closedCaptions) {
                        SubtitleTrack subt = new SubtitleTrack(closedCaption.format);
                        subtitleTracks.add(subt);
                    }


                    for (AudioTrack audioTrack : audioTracks) {
                        periodBuilder.addAudioTrack(audioTrack);
                    }

                    periodBuilder.addVideoTrack(videoTrack);

                    for (SubtitleTrack subtitleTrack : subtitleTracks) {
                        periodBuilder.addSubtitleTrack(subtitleTrack);
                    }

                    periodBuilder.addDateRanges(getDateRanges(manifest.mediaPlaylist));
                }

                // These fields are set on every period, whatever kind of manifest it came from.
                com.branovex.android.player.models.Timeline.Period builtPeriod = periodBuilder
                        .id(timelinePeriod.id)
                        .windowIndex(timelinePeriod.windowIndex)
                        .durationUs(timelinePeriod.durationUs).get();
                windowBuilders.get(timelinePeriod.windowIndex).addPeriod(builtPeriod);
            }

            for (com.branovex.android.player.models.Timeline.Window.Builder windowBuilder : windowBuilders) {
                timelineBuilder.addWindow(windowBuilder.get());
            }
            return timelineBuilder.get();
        }
    }

    /**
     * Copies each HLS date range field by field into the client model, keeping the playlist order.
     */
    private static List<HlsDateRange> getDateRanges(HlsMediaPlaylist mediaPlaylist) {
        List<HlsDateRange> dateRanges = new ArrayList<>(mediaPlaylist.dateRanges.size());
        for (HlsMediaPlaylist.DateRange dateRange : mediaPlaylist.dateRanges) {
            dateRanges.add(new HlsDateRange(
                    dateRange.id,
                    dateRange.startTimeUs,
                    dateRange.className,
                    dateRange.cue,
                    dateRange.endTimeUs,
                    dateRange.durationSec,
                    dateRange.plannedDuration,
                    dateRange.scte35cmd,
                    dateRange.scte35in,
                    dateRange.scte35out,
                    dateRange.clientAttributes
            ));
        }
        return dateRanges;
    }

    @NonNull
    private static List<EventStream> getEventStreams(@NonNull Period manifestPeriod) {
        List<EventStream> eventStreams = new ArrayList<>(manifestPeriod.eventStreams.size());
        for (com.google.android.exoplayer2.source.dash.manifest.EventStream exoEventStream :
                manifestPeriod.eventStreams) {
            EventStream.Builder esBuilder = new EventStream.Builder(
                    exoEventStream.schemeIdUri,
                    exoEventStream.value);
            esBuilder.timescale(exoEventStream.timescale);
            List<Long> presentationTimes = new ArrayList<>(exoEventStream.presentationTimesUs.length);
            for (int i = 0; i < exoEventStream.presentationTimesUs.length; i++) {
                presentationTimes.add(exoEventStream.presentationTimesUs[i]);
            }
            esBuilder.addPresentationTimesUs(presentationTimes);

            List<EventMessage> eventMessages = new ArrayList<>(exoEventStream.events.length);
            for (com.google.android.exoplayer2.metadata.emsg.EventMessage exoEventMessage :
                    exoEventStream.events) {
                EventMessage.Builder emBuilder = new EventMessage.Builder();
                emBuilder.durationMs(exoEventMessage.durationMs);
                emBuilder.id(exoEventMessage.id);
                emBuilder.schemeIdUri(exoEventMessage.schemeIdUri);
                emBuilder.value(exoEventMessage.value);
                emBuilder.messageData(exoEventMessage.messageData);
                eventMessages.add(emBuilder.get());
            }
            esBuilder.addEvents(eventMessages);
            eventStreams.add(esBuilder.get());
        }
        return eventStreams;
    }

    /**
     * The three collections are the values of the matching difference maps, keyed by the ids built
     * in updateEventMessages.
     */
    interface EventStreamDifferencesListener {
        void onEventStreamDifferences(
                @NonNull PlayerConfig config,
                @NonNull Collection<EventMessage> newEvents,
                @NonNull Collection<EventMessage> droppedEvents,
                @NonNull Collection<EventMessage> modifiedEvents);
    }

    /**
     * Result of comparing one config's events from one update with those remembered from the
     * previous update. droppedEvents holds remembered events whose ids were not seen again.
     */
    private static final class EventStreamDifferences {

        @NonNull
        final Map<String, EventMessage> newEvents;
        @NonNull
        final Map<String, EventMessage> droppedEvents;
        @NonNull
        final Map<String, EventMessage> modifiedEvents;
        @NonNull
        final Map<String, EventMessage> unchangedEvents;

        private EventStreamDifferences(
                @NonNull Map<String, EventMessage> newEvents,
                @NonNull Map<String, EventMessage> droppedEvents,
                @NonNull Map<String, EventMessage> modifiedEvents,
                @NonNull Map<String, EventMessage> unchangedEvents) {
            this.newEvents = newEvents;
            this.droppedEvents = droppedEvents;
            this.modifiedEvents = modifiedEvents;
            this.unchangedEvents = unchangedEvents;
        }

        /**
         * Returns null when no events survive. Otherwise returns the union of new, modified and
         * unchanged events, which becomes the remembered state; dropped events are left out.
         */
        @Nullable
        Map<String, EventMessage> getResultingEvents() {
            if (newEvents.isEmpty() && modifiedEvents.isEmpty() && unchangedEvents.isEmpty()) {
                return null;
            }

            Map<String, EventMessage> resultingEvents = new HashMap<>();
            resultingEvents.putAll(newEvents);
            resultingEvents.putAll(modifiedEvents);
            resultingEvents.putAll(unchangedEvents);
            return resultingEvents;
        }

        /**
         * Starts from a copy of the old events. Each classification call removes its id from that
         * copy, so whatever remains at get() has been dropped. Example: old {a, b, c}; this round
         * sees a unchanged, b modified and d new, which leaves dropped {c}.
         */
        static final class Builder {
            @NonNull
            final Map<String, EventMessage> newEvents = new HashMap<>();
            @NonNull
            final Map<String, EventMessage> oldEvents = new HashMap<>();
            @NonNull
            final Map<String, EventMessage> modifiedEvents;
            @NonNull
            final Map<String, EventMessage> unchangedEvents;

            Builder(@Nullable Map<String, EventMessage> oldEvents) {
                if (oldEvents != null) {
                    this.oldEvents.putAll(oldEvents);
                }
                modifiedEvents = new HashMap<>();
                unchangedEvents = new HashMap<>();
            }

            @NonNull
            Builder addNewEvent(@NonNull String id, @NonNull EventMessage event) {
                oldEvents.remove(id);
                newEvents.put(id, event);
                return this;
            }

            @NonNull
            Builder addModifiedEvent(@NonNull String id, @NonNull EventMessage event) {
                oldEvents.remove(id);
                modifiedEvents.put(id, event);
                return this;
            }

            @NonNull
            Builder unchangedEvent(@NonNull String id) {
                // Stores the old instance, which equals the current one by the caller's equals
                // check.
                unchangedEvents.put(id, oldEvents.remove(id));
                return this;
            }

            @NonNull
            EventStreamDifferences get() {
                // The built object takes the builder's own maps, not copies, so later builder
                // calls would change it.
                return new EventStreamDifferences(newEvents, oldEvents, modifiedEvents, unchangedEvents);
            }
        }
    }
}

package com.branovex.android.player.models;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.DashDescriptor;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.models.hls.HlsDateRange;
import com.branovex.android.player.models.mpd.EventStream;
import com.branovex.utils.TimeUtils;
import com.google.android.exoplayer2.C;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Timeline holds information about the playable windows and their underlying periods.
 */
public class Timeline {
    /**
     * Both lists are set once, in the constructor. periods is every window's periods joined in
     * window order.
     */
    @NonNull
    private final List<Window> windows;
    /**
     * Stores the underlying periods of all windows as a convenience. It is the flat accumulation of all the underlying
     * Period elements of all windows.
     */
    @NonNull
    private final List<Period> periods;

    /**
     * A shared instance with no windows and no periods, so isEmpty returns true.
     */
    public static final Timeline EMPTY = new Timeline(Collections.<Window>emptyList(), Collections.<Period>emptyList());

    /**
     * Creates a new Timeline containing the given {@link Window}s and {@link Period}s.
     *
     * @param windows List of {@link Window} objects contained by the timeline. Can be empty if #periods is empty,
     *                otherwise this is required to have at least one window.
     * @param periods A list of underlying {@link Period}s of the {@link Window}s. This is a flat accumulation of all
     *                the periods of all windows of this timeline.
     */
    private Timeline(@NonNull List<Window> windows, @NonNull List<Period> periods) {
        // The constructor is private. Instances come only from Builder.get or EMPTY, which keep
        // the flat period list consistent with the windows.
        this.windows = windows;
        this.periods = periods;
    }

    /**
     * @return The number of {@link Period}s in this timeline.
     */
    @IntRange(from = 0)
    public int getPeriodCount() {
        return periods.size();
    }

    /**
     * Returns the number of {@link Window}s in this timeline.
     */
    @IntRange(from = 0)
    public int getWindowCount() {
        return windows.size();
    }

    /**
     * Gets an underlying {@link Period} for a specified index. This is a flat accumulation of all the underlying
     * periods of all the windows in this timeline. Not an index of period in any particular window.
     *
     * @param index The index of the period to return.
     * @return The period on the specified index or {@code null} if there is no period at the requested index or index
     * is invalid.
     */
    @Nullable
    public Period getPeriod(int index) {
        // The index runs across all windows. For example, with two periods in window 0 and one in
        // window 1, index 2 is the first period of window 1. Negative or too-large indices return
        // null instead of throwing.
        if (index < 0 || index >= periods.size()) {
            return null;
        }
        return periods.get(index);
    }

    /**
     * Gets the {@link Window} at the given index.
     *
     * @param index The index of the {@link Window} to return.
     * @return The {@link Window} at the given index or {@code null} if the index is invalid or no window object exists.
     */
    @Nullable
    public Window getWindow(int index) {
        // An out-of-range index, negative included, returns null rather than throwing.
        if (index < 0 || windows.size() <= index) {
            return null;
        }
        return windows.get(index);
    }

    /**
     * @return A flat list of all {@link Period}s associated with this timeline. (Not just the ones of a particular
     * window).
     */
    @NonNull
    public List<Period> getPeriods() {
        // Returned as a read-only view, so callers cannot add or remove periods through it.
        return Collections.unmodifiableList(periods);
    }

    /**
     * @return A flat list of all {@link Window}s associated with this timeline.
     */
    @NonNull
    public List<Window> getWindows() {
        return windows;
    }

    public boolean isEmpty() {
        // Only windows are counted. A timeline holding a window that has no periods is not empty.
        return getWindowCount() == 0;
    }

    /**
     * Represents a playable window in the {@link Timeline}. A Timeline has one or more of these {@link Window}s.
     * <p>
     * These windows have the following properties;
     * <ul>
     * <li>They have a duration.</li>
     * <li>They know whether they are dynamic (live).</li>
     * <li>They know the {@link PlayerConfig} they belong to.</li>
     * </ul>
     * </p>
     * <p>
     * A window is associated with a list of {@link Period}s which hold track related information in detail.
     * </p>
     */
    public static class Window {
        private final long durationUs;
        private final boolean dynamic;
        private final long positionInFirstPeriodUs;
        /**
         * This is the only window time in milliseconds. Duration and position are in microseconds.
         */
        private final long windowStartTimeMs;
        @NonNull
        private final PlayerConfig config;
        @NonNull
        private final List<Period> periods;

        /**
         * Package-private, so windows are created through Window.Builder.
         */
        Window(long durationUs, boolean dynamic, long positionInFirstPeriodUs, long windowStartTimeMs, @NonNull PlayerConfig config, @NonNull List<Period> periods) {
            this.durationUs = durationUs;
            this.dynamic = dynamic;
            this.positionInFirstPeriodUs = positionInFirstPeriodUs;
            this.windowStartTimeMs = windowStartTimeMs;
            this.config = config;
            // A read-only view, so getPeriods callers cannot add or remove periods.
            this.periods = Collections.unmodifiableList(periods);
        }

        /**
         * Returns the duration of this window in microseconds.
         */
        public long getDurationUs() {
            return durationUs;
        }

        /**
         * Returns true if this window is a live stream.
         */
        public boolean isDynamic() {
            return dynamic;
        }

        /**
         * Gets the position of the window in the first period in microseconds.
         */
        public long getPositionInFirstPeriodUs() {
            return positionInFirstPeriodUs;
        }

        /**
         * @return The start time of this window in milliseconds.
         */
        public long getWindowStartTimeMs() {
            return windowStartTimeMs;
        }

        /**
         * @return The config this window belongs to
         */
        @NonNull
        public PlayerConfig getConfig() {
            return config;
        }

        /**
         * {@link Period}s contained in this window.
         */
        @NonNull
        public List<Period> getPeriods() {
            return periods;
        }

        /**
         * {@link Builder} for {@link Window}.
         */
        public static class Builder {
            /**
             * Fields never set stay at 0, false or null. get checks none of them, so config is
             * null unless config() was called.
             */
            private long durationUs;
            private boolean dynamic;
            private long positionInFirstPeriodUs;
            private long windowStartTimeMs;
            private PlayerConfig config;
            private final List<Period> periods;

            public Builder() {
                periods = new ArrayList<>();
            }

            /**
             * {@link Window#durationUs}
             */
            @NonNull
            public Builder durationUs(long durationUs) {
                this.durationUs = durationUs;
                return this;
            }

            /**
             * {@link Window#dynamic}
             */
            @NonNull
            public Builder dynamic(boolean dynamic) {
                this.dynamic = dynamic;
                return this;
            }

            /**
             * {@link Window#positionInFirstPeriodUs}
             */
            @NonNull
            public Builder positionInFirstPeriodUs(long positionInFirstPeriodUs) {
                this.positionInFirstPeriodUs = positionInFirstPeriodUs;
                return this;
            }

            /**
             * {@link Window#windowStartTimeMs}
             */
            @NonNull
            public Builder startTimeMs(long windowStartTimeMs) {
                this.windowStartTimeMs = windowStartTimeMs;
                return this;
            }

            /**
             * @return A new {@link Window} object based on the currently set builder parameters.
             */
            @NonNull
            public Window get() {
                // Every call builds a new Window from the builder's current values.
                return new Window(durationUs, dynamic, positionInFirstPeriodUs, windowStartTimeMs, config, new ArrayList<>(periods));
            }

            /**
             * Adds a {@link Period} to the underlying list of {@link Period}s that are part of the {@link Window}.
             */
            public void addPeriod(@NonNull Period period) {
                // Returns nothing, so this call cannot be part of a chain. Periods keep the order
                // in which they are added.
                this.periods.add(period);
            }

            /**
             * {@link Window#config}
             */
            @NonNull
            public Builder config(@NonNull PlayerConfig tag) {
                this.config = tag;
                return this;
            }
        }
    }

    /**
     * {@link Builder} for {@link Timeline}.
     */
    public static class Builder {
        private List<Window> windows;

        public Builder() {
            this.windows = new ArrayList<>();
        }

        @NonNull
        public Builder addWindow(Window window) {
            // The order windows are added fixes the order of the flat period list, and with it the
            // meaning of period indices.
            this.windows.add(window);
            return this;
        }

        @NonNull
        public Timeline get() {
            // Collects periods window by window in insertion order. With no windows added, the
            // result has no periods and is empty.
            List<Period> periods = new ArrayList<>();
            for (Window w : windows) {
                periods.addAll(w.getPeriods());
            }
            return new Timeline(new ArrayList<>(windows), periods);
        }
    }

    /**
     * Represents a period of media. A period consists a list of media tracks that are part of this period of the
     * playable windows it is added to.
     */
    public static class Period {
        /**
         * The lists are stored as given and handed out only through read-only views.
         */
        @NonNull
        private final List<VideoTrack> videoTracks;
        @NonNull
        private final List<AudioTrack> audioTracks;
        @NonNull
        private final List<SubtitleTrack> subtitleTracks;
        @NonNull
        private final List<DashDescriptor> descriptors;
        @NonNull
        private final List<EventStream> eventStreams;
        @NonNull
        private final List<HlsDateRange> dateRanges;

        /**
         * An identifier which identifies the period to the media manifest. Can be null.
         */
        @Nullable
        private final Object id;
        /**
         * A builder that never sets these leaves windowIndex at -1 and both times at C.TIME_UNSET.
         */
        private final int windowIndex;
        private final long durationUs;
        private final long positionInWindowUs;

        public Period(@NonNull List<VideoTrack> videoTracks,
                      @NonNull List<AudioTrack> audioTracks,
                      @NonNull List<SubtitleTrack> subtitleTracks,
                      @NonNull List<DashDescriptor> descriptors,
                      @NonNull List<EventStream> eventStreams,
                      @NonNull List<HlsDateRange> dateRanges,
                      @Nullable Object id,
                      int windowIndex,
                      long durationUs,
                      long positionInWindowUs) {
            this.videoTracks = videoTracks;
            this.audioTracks = audioTracks;
            this.subtitleTracks = subtitleTracks;
            this.descriptors = descriptors;
            this.eventStreams = eventStreams;
            this.dateRanges = dateRanges;
            this.id = id;
            this.windowIndex = windowIndex;
            this.durationUs = durationUs;
            this.positionInWindowUs = positionInWindowUs;
        }

        /**
         * Returns an identifier which identifies the period to the media manifest. Can be null.
         */
        public Object getId() {
            return id;
        }

        /**
         * {@link Period#windowIndex}
         */
        public int getWindowIndex() {
            return windowIndex;
        }

        /**
         * @return Returns the period duration in microseconds. This is {@link C#TIME_UNSET} if the duration is unknown.
         */
        public long getDurationUs() {
            return durationUs;
        }

        /**
         * @return Returns the period duration in milliseconds.
         */
        public long getDurationMs() {
            // This uses TimeUtils.us2ms, not C.usToMs, so how C.TIME_UNSET comes out depends on
            // that helper.
            return TimeUtils.us2ms(getDurationUs());
        }

        /**
         * @return the offset of this period in the window in milliseconds. This is {@link C#TIME_UNSET} if the position is
         * unknown.
         */
        public long getPositionInWindowMs() {
            // C.usToMs passes C.TIME_UNSET through unchanged, so an unknown position stays
            // recognisable. A known value is divided down, for example 1_500_000 us becomes 1500
            // ms.
            return C.usToMs(positionInWindowUs);
        }

        /**
         * @return the offset of this period in the window in microseconds. This is {@link C#TIME_UNSET} if the position is
         * unknown.
         */
        public long getPositionInWindowUs() {
            return positionInWindowUs;
        }

        /**
         * List of video tracks defined in this period.
         */
        @NonNull
        public List<VideoTrack> getVideoTracks() {
            return Collections.unmodifiableList(videoTracks);
        }

        /**
         * List of audio tracks defined in this period.
         */
        @NonNull
        public List<AudioTrack> getAudioTracks() {
            return Collections.unmodifiableList(audioTracks);
        }

        /**
         * List of subtitle tracks defined in this period.
         */
        @NonNull
        public List<SubtitleTrack> getSubtitleTracks() {
            return Collections.unmodifiableList(subtitleTracks);
        }

        /**
         * Returns the list of descriptors that are associated with this period.
         */
        @NonNull
        public List<DashDescriptor> getDescriptors() {
            return Collections.unmodifiableList(descriptors);
        }

        /**
         * @return list of {@link EventStream}'s that are associated with this period.
         */
        @NonNull
        public List<EventStream> getEventStreams() {
            return Collections.unmodifiableList(eventStreams);
        }

        /**
         * Returns the list of date ranges applicable for the period.
         *
         * @return A list of {@link HlsDateRange} date ranges.
         */
        @NonNull
        public List<HlsDateRange> getDateRanges() {
            return Collections.unmodifiableList(dateRanges);
        }

        /**
         * {@link Builder} for {@link Period}.
         */
        public static class Builder {
            private List<VideoTrack> videoTracks;
            private List<AudioTrack> audioTracks;
            private List<SubtitleTrack> subtitleTracks;
            private List<DashDescriptor> descriptors;
            private List<EventStream> eventStreams;
            private List<HlsDateRange> dateRanges;
            private Object id;
            /**
             * These defaults mean "not set": -1 for the window index and C.TIME_UNSET for duration
             * and position.
             */
            private int windowIndex = -1;
            private long durationUs = C.TIME_UNSET;
            private long positionInWindowUs = C.TIME_UNSET;

            /**
             * Every list starts empty and non-null, so a Period built without adding anything
             * still meets its NonNull contracts.
             */
            public Builder() {
                videoTracks = new ArrayList<>();
                audioTracks = new ArrayList<>();
                subtitleTracks = new ArrayList<>();
                descriptors = new ArrayList<>();
                eventStreams = new ArrayList<>();
                dateRanges = new ArrayList<>();
            }

            /**
             * Adds a {@link VideoTrack} to the {@link Period}.
             * This is optional and the underlying list is empty by default.
             */
            @NonNull
            public Builder addVideoTrack(VideoTrack videoTrack) {
                videoTracks.add(videoTrack);
                return this;
            }

            /**
             * Adds a {@link AudioTrack} to the {@link Period}.
             * This is optional and the underlying list is empty by default.
             */
            @NonNull
            public Builder addAudioTrack(AudioTrack audioTrack) {
                audioTracks.add(audioTrack);
                return this;
            }

            /**
             * Adds a {@link SubtitleTrack} to the {@link Period}.
             * This is optional and the underlying list is empty by default.
             */
            @NonNull
            public Builder addSubtitleTrack(SubtitleTrack subtitleTrack) {
                subtitleTracks.add(subtitleTrack);
                return this;
            }

            /**
             * Adds a {@link DashDescriptor} to the {@link Period}.
             * This is optional and the underlying list is empty by default.
             */
            @NonNull
            public Builder addDescriptor(DashDescriptor descriptor) {
                descriptors.add(descriptor);
                return this;
            }

            /**
             * {@link Period#id}
             */
            @NonNull
            public Builder id(Object id) {
                this.id = id;
                return this;
            }

            /**
             * @return Creates and returns a new {@link Period} object based on the currently set parameters.
             */
            @NonNull
            public Period get() {
                // Every call builds a new Period from the builder's current state.
                return new Period(videoTracks, audioTracks, subtitleTracks, descriptors, eventStreams, dateRanges, id, windowIndex,
                        durationUs, positionInWindowUs);
            }

            /**
             * {@link Period#windowIndex}
             */
            @NonNull
            public Builder windowIndex(int windowIndex) {
                this.windowIndex = windowIndex;
                return this;
            }

            /**
             * Adds a list of descriptors to the {@link Period}.
             * This is optional and the underlying list is empty by default.
             */
            @NonNull
            public Builder addDescriptors(Collection<? extends DashDescriptor> descriptors) {
                // Passing null makes addAll throw NullPointerException. Pass an empty collection
                // when there is nothing to add.
                this.descriptors.addAll(descriptors);
                return this;
            }

            /**
             * {@link Period#durationUs}
             */
            @NonNull
            public Builder durationUs(long durationUs) {
                this.durationUs = durationUs;
                return this;
            }

            /**
             * {@link Period#positionInWindowUs}
             */
            @NonNull
            public Builder positionInWindowUs(long positionInWindowUs) {
                this.positionInWindowUs = positionInWindowUs;
                return this;
            }

            /**
             * Adds a list of {@link EventStream}'s to the {@link Period}.
             * This is optional and the underlying list is empty by default.
             */
            @NonNull
            public Builder addEventStreams(Collection<? extends EventStream> eventStreams) {
                // Event streams can only be added in bulk. A null collection throws
                // NullPointerException.
                this.eventStreams.addAll(eventStreams);
                return this;
            }

            /**
             * Adds a {@link List} of {@link HlsDateRange}s to the {@link Period}.
             * @param dateRanges A list of {@link HlsDateRange}s to add.
             * @return The builder object.
             */
            @NonNull
            public Builder addDateRanges(@NonNull List<HlsDateRange> dateRanges) {
                // Date ranges can only be added as a list. A null list throws
                // NullPointerException.
                this.dateRanges.addAll(dateRanges);
                return this;
            }
        }
    }
}

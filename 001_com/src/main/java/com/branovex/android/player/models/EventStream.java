/*
 * Holds an event stream's scheme, value, timescale, presentation times and event messages. The
 * nested Builder collects these into its own lists, and get copies those lists into a new stream.
 * The stream's getters return unmodifiable views, so callers cannot change the stored lists
 * through them.
 */
package com.branovex.android.player.models;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Immutable value object to describe an EventStream.
 */
public final class EventStream {

    private final List<EventMessage> events;
    private final List<Long> presentationTimesUs;
    private final String schemeIdUri;
    private final String value;
    private final long timescale;


    /**
     * The lists are kept as passed, not copied; Builder.get hands in fresh copies so that later
     * builder additions do not reach a built stream.
     */
    public EventStream(@NonNull String schemeIdUri, @NonNull String value, long timescale,
                       @NonNull List<Long> presentationTimesUs, @NonNull List<EventMessage> events) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.timescale = timescale;
        this.presentationTimesUs = presentationTimesUs;
        this.events = events;
    }

    @NonNull
    public List<EventMessage> getEvents() {
        return Collections.unmodifiableList(events);
    }

    @NonNull
    public List<Long> getPresentationTimesUs() {
        return Collections.unmodifiableList(presentationTimesUs);
    }

    @NonNull
    public String getSchemeIdUri() {
        return schemeIdUri;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    public long getTimescale() {
        return timescale;
    }

    /**
     * Joins scheme and value with a slash, so scheme "urn:a" and value "1" give "urn:a/1".
     */
    public @NonNull String id() {
        return schemeIdUri + "/" + value;
    }

    public static class Builder {
        private final List<Long> presentationTimesUs = new ArrayList<>();
        private final List<EventMessage> events = new ArrayList<>();
        private final String schemeIdUri;
        private final String value;
        /**
         * Stays 0 unless timescale() is called before get.
         */
        private long timescale;

        public Builder(@NonNull String schemeIdUri, @NonNull String value) {
            this.schemeIdUri = schemeIdUri;
            this.value = value;
        }

        public Builder timescale(long timescale) {
            this.timescale = timescale;
            return this;
        }

        public Builder addPresentationTimesUs(Collection<Long> presentationTimes) {
            this.presentationTimesUs.addAll(presentationTimes);
            return this;
        }

        /**
         * Arrays.asList only wraps the array; the collection overload's addAll then copies its
         * elements, so later changes to the array are not seen.
         */
        public Builder addPresentationTimesUs(Long presentationTimes[]) {
            return addPresentationTimesUs(Arrays.asList(presentationTimes));
        }

        public Builder addEvents(Collection<? extends EventMessage> events) {
            this.events.addAll(events);
            return this;
        }

        public Builder addEvents(EventMessage events[]) {
            return addEvents(Arrays.asList(events));
        }

        /**
         * May be called more than once; each call copies the lists as they stand, so streams
         * already built keep their earlier contents.
         */
        public EventStream get() {
            return new EventStream(schemeIdUri, value, timescale,
                    new ArrayList<>(presentationTimesUs), new ArrayList<>(events));
        }
    }
}

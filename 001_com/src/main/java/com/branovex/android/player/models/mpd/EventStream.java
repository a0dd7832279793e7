/*
 * Immutable model for an MPD event stream: a scheme URI and value, a timescale, a list of
 * presentation times in microseconds and a list of event messages. The nested Builder gathers
 * times and events across calls and copies both lists into each stream it builds. The getters hand
 * out read-only views of the stored lists.
 */
package com.branovex.android.player.models.mpd;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A model class for the data of an MPD EventStream tag.
 */
public final class EventStream {

    private final List<EventMessage> events;
    private final List<Long> presentationTimesUs;
    private final String schemeIdUri;
    private final String value;
    private final long timescale;

    /**
     * The lists are kept by reference, not copied; only Builder.get passes fresh copies, so a
     * caller that passes its own lists can still change what the getters show.
     */
    public EventStream(@NonNull String schemeIdUri, @NonNull String value, long timescale, @NonNull List<Long> presentationTimesUs, @NonNull List<EventMessage> events) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.timescale = timescale;
        this.presentationTimesUs = presentationTimesUs;
        this.events = events;
    }

    @NonNull
    public List<EventMessage> getEvents() {
        // Returns a read-only view, so callers cannot add or remove events through it.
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

    @NonNull
    public String id() {
        // Joins the scheme URI and value with a slash; for example, scheme "urn:a" and value "1"
        // give "urn:a/1".
        return schemeIdUri + "/" + value;
    }

    public static class Builder {

        @NonNull
        private final String schemeIdUri;
        @NonNull
        private final String value;
        /**
         * Stays 0 unless timescale(long) is called before get.
         */
        private long timescale;
        @NonNull
        private final List<Long> presentationTimesUs;
        @NonNull
        private final List<EventMessage> events;

        public Builder(@NonNull String schemeIdUri, @NonNull String value) {
            presentationTimesUs = new ArrayList<>();
            events = new ArrayList<>();
            this.schemeIdUri = schemeIdUri;
            this.value = value;
        }

        @NonNull
        public Builder timescale(long timescale) {
            this.timescale = timescale;
            return this;
        }

        @NonNull
        public Builder addPresentationTimesUs(@NonNull Collection<Long> presentationTimesUs) {
            this.presentationTimesUs.addAll(presentationTimesUs);
            return this;
        }

        @NonNull
        public Builder addPresentationTimesUs(@NonNull Long[] presentationTimesUs) {
            // Arrays.asList wraps the array and addAll in the collection overload copies its
            // elements, so later changes to the array do not reach the builder.
            this.addPresentationTimesUs(Arrays.asList(presentationTimesUs));
            return this;
        }

        @NonNull
        public Builder addEvents(@NonNull Collection<? extends EventMessage> events) {
            this.events.addAll(events);
            return this;
        }

        @NonNull
        public Builder addEvents(@NonNull EventMessage[] events) {
            this.addEvents(Arrays.asList(events));
            return this;
        }

        /**
         * May be called more than once. Each result keeps its own copy of the lists.
         */
        @NonNull
        public EventStream get() {
            return new EventStream(schemeIdUri, value, timescale,
                    new ArrayList<>(presentationTimesUs), new ArrayList<>(events));
        }
    }

}

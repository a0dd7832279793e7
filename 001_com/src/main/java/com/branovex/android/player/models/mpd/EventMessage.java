package com.branovex.android.player.models.mpd;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.util.Util;

import java.util.Arrays;

/**
 * A model class for the data of an MPD Event tag or an in-band event message box. Two messages
 * are equal if all their fields are equal, the message data compared by content.
 */
public final class EventMessage {

    @NonNull
    private final String schemeIdUri;
    @NonNull
    private final String value;
    private final long durationMs;
    private final long id;
    @NonNull
    private final byte[] messageData;

    public EventMessage(@NonNull String schemeIdUri, @NonNull String value, long durationMs, long id,
                        @NonNull byte[] messageData) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.durationMs = durationMs;
        this.id = id;
        this.messageData = messageData;
    }

    /**
     * @return the URI that identifies the scheme of the message
     */
    @NonNull
    public String getSchemeIdUri() {
        return schemeIdUri;
    }

    /**
     * @return the value of the message, specific to its scheme
     */
    @NonNull
    public String getValue() {
        return value;
    }

    /**
     * @return the duration of the event in milliseconds, or C.TIME_UNSET if it is unknown
     */
    public long getDurationMs() {
        return durationMs;
    }

    /**
     * @return the id of the message; 0 if the stream did not give one
     */
    public long getId() {
        return id;
    }

    /**
     * The returned array is the message's own, not a copy, and must not be changed.
     *
     * @return the body of the message; empty if there is none
     */
    @NonNull
    public byte[] getMessageData() {
        return messageData;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        EventMessage other = (EventMessage) obj;
        return durationMs == other.durationMs
                && id == other.id
                && Util.areEqual(schemeIdUri, other.schemeIdUri)
                && Util.areEqual(value, other.value)
                && Arrays.equals(messageData, other.messageData);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + schemeIdUri.hashCode();
        result = 31 * result + value.hashCode();
        result = 31 * result + (int) (durationMs ^ (durationMs >>> 32));
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + Arrays.hashCode(messageData);
        return result;
    }

    @Override
    public String toString() {
        return "EventMessage: scheme=" + schemeIdUri + ", id=" + id + ", durationMs=" + durationMs
                + ", value=" + value;
    }

    /**
     * Fields not set keep their defaults: empty scheme, value and data, id 0 and an unknown
     * duration.
     */
    public static class Builder {
        @NonNull
        private String schemeIdUri = "";
        @NonNull
        private String value = "";
        private long durationMs = C.TIME_UNSET;
        private long id;
        @NonNull
        private byte[] messageData = new byte[0];

        @NonNull
        public Builder schemeIdUri(@NonNull String schemeIdUri) {
            this.schemeIdUri = schemeIdUri;
            return this;
        }

        @NonNull
        public Builder value(@NonNull String value) {
            this.value = value;
            return this;
        }

        @NonNull
        public Builder durationMs(long durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        @NonNull
        public Builder id(long id) {
            this.id = id;
            return this;
        }

        @NonNull
        public Builder messageData(@NonNull byte[] messageData) {
            this.messageData = messageData;
            return this;
        }

        @NonNull
        public EventMessage get() {
            return new EventMessage(schemeIdUri, value, durationMs, id, messageData);
        }
    }
}

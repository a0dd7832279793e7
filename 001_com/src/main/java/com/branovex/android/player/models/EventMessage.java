package com.branovex.android.player.models;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.util.Util;

import java.util.Arrays;

/**
 * Immutable value object to describe one message of an {@link EventStream}.
 */
public final class EventMessage {

    private final String schemeIdUri;
    private final String value;
    private final long durationMs;
    private final long id;
    private final byte[] messageData;

    public EventMessage(@NonNull String schemeIdUri, @NonNull String value, long durationMs, long id,
                        @NonNull byte[] messageData) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.durationMs = durationMs;
        this.id = id;
        this.messageData = messageData;
    }

    @NonNull
    public String getSchemeIdUri() {
        return schemeIdUri;
    }

    @NonNull
    public String getValue() {
        return value;
    }

    /**
     * @return the duration in milliseconds, or C.TIME_UNSET if it is unknown
     */
    public long getDurationMs() {
        return durationMs;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the message's own array, not a copy.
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
        result = 31 * result + (schemeIdUri != null ? schemeIdUri.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (int) (durationMs ^ (durationMs >>> 32));
        result = 31 * result + (int) (id ^ (id >>> 32));
        result = 31 * result + Arrays.hashCode(messageData);
        return result;
    }
}

// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.metadata.emsg;

import android.os.Parcel;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.metadata.Metadata;

import java.util.Arrays;
import java.util.Objects;

/** An event message: a DASH in-band emsg box or an event of a manifest EventStream. */
public final class EventMessage implements Metadata.Entry {

    /**
     * The library's EventMessage overrides the wrapped-metadata methods of Metadata.Entry for the
     * ID3 and SCTE-35 emsg schemes, but this stub keeps the defaults, so every event reports no
     * wrapped format and no wrapped bytes.
     */
    public final String schemeIdUri;
    public final String value;
    /** Duration in milliseconds, {@code C.TIME_UNSET} when unknown. */
    public final long durationMs;
    public final long id;
    public final byte[] messageData;

    private int hashCode;

    public EventMessage(String schemeIdUri, String value, long durationMs, long id,
                        byte[] messageData) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.durationMs = durationMs;
        this.id = id;
        this.messageData = messageData;
    }

    EventMessage(Parcel in) {
        schemeIdUri = in.readString();
        value = in.readString();
        durationMs = in.readLong();
        id = in.readLong();
        messageData = in.createByteArray();
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        EventMessage other = (EventMessage) obj;
        return durationMs == other.durationMs && id == other.id
                && Objects.equals(schemeIdUri, other.schemeIdUri)
                && Objects.equals(value, other.value)
                && Arrays.equals(messageData, other.messageData);
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            int result = 17;
            result = 31 * result + (schemeIdUri != null ? schemeIdUri.hashCode() : 0);
            result = 31 * result + (value != null ? value.hashCode() : 0);
            result = 31 * result + (int) (durationMs ^ (durationMs >>> 32));
            result = 31 * result + (int) (id ^ (id >>> 32));
            result = 31 * result + Arrays.hashCode(messageData);
            hashCode = result;
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return "EMSG: scheme=" + schemeIdUri + ", id=" + id + ", durationMs=" + durationMs
                + ", value=" + value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(schemeIdUri);
        dest.writeString(value);
        dest.writeLong(durationMs);
        dest.writeLong(id);
        dest.writeByteArray(messageData);
    }

    public static final Creator<EventMessage> CREATOR = new Creator<EventMessage>() {
        @Override
        public EventMessage createFromParcel(Parcel in) {
            return new EventMessage(in);
        }

        @Override
        public EventMessage[] newArray(int size) {
            return new EventMessage[size];
        }
    };
}

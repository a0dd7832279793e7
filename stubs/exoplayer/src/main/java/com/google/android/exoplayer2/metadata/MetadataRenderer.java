// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.metadata;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Metadata renderer. It accepts the ID3, emsg and SCTE-35 formats and takes the samples of its
 * stream until the end. An emsg sample (an {@link EventMessage} written to a parcel, as the
 * stand-in's DASH event streams give them) is handed to the output as a {@link Metadata} once the
 * playback position reaches its time; other samples are not decoded. The output is called on the
 * thread of the given looper.
 */
public final class MetadataRenderer extends BaseRenderer {

    private static final String[] HANDLED_MIME_TYPES = {
            "application/id3", "application/x-emsg", "application/x-scte35"};

    private final MetadataOutput output;
    @Nullable
    private final Handler outputHandler;
    private final DecoderInputBuffer buffer;

    @Nullable
    private Format inputFormat;
    private boolean inputStreamEnded;
    /** The event read from the stream and not yet output, at {@link #pendingTimeUs}. */
    @Nullable
    private EventMessage pendingEvent;
    private long pendingTimeUs;

    public MetadataRenderer(MetadataOutput output, @Nullable Looper outputLooper) {
        super(C.TRACK_TYPE_METADATA);
        this.output = output;
        this.outputHandler = outputLooper == null ? null : new Handler(outputLooper);
        this.buffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
    }

    @Override
    public int supportsFormat(Format format) {
        for (String mimeType : HANDLED_MIME_TYPES) {
            if (mimeType.equals(format.sampleMimeType)) {
                return FORMAT_HANDLED;
            }
        }
        return FORMAT_UNSUPPORTED_TYPE;
    }

    /** Delivers {@code metadata} to the output, on the output looper when there is one. */
    public void output(Metadata metadata) {
        if (outputHandler == null) {
            output.onMetadata(metadata);
        } else {
            outputHandler.post(() -> output.onMetadata(metadata));
        }
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        FormatHolder formatHolder = getFormatHolder();
        while (!inputStreamEnded) {
            if (pendingEvent != null) {
                if (pendingTimeUs > positionUs) {
                    return;
                }
                output(new Metadata(pendingEvent));
                pendingEvent = null;
            }
            buffer.clear();
            int result = readSource(formatHolder, buffer, inputFormat == null);
            if (result == C.RESULT_FORMAT_READ) {
                inputFormat = formatHolder.format;
            } else if (result == C.RESULT_BUFFER_READ) {
                inputStreamEnded = buffer.isEndOfStream();
                if (!inputStreamEnded && inputFormat != null
                        && MimeTypes.APPLICATION_EMSG.equals(inputFormat.sampleMimeType)) {
                    Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(buffer.data.array(), 0, buffer.data.position());
                    parcel.setDataPosition(0);
                    pendingEvent = EventMessage.CREATOR.createFromParcel(parcel);
                    pendingTimeUs = buffer.timeUs;
                    parcel.recycle();
                }
            } else {
                return;
            }
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean isEnded() {
        return inputStreamEnded;
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        inputStreamEnded = false;
        pendingEvent = null;
    }

    @Override
    protected void onDisabled() {
        inputFormat = null;
        inputStreamEnded = false;
        pendingEvent = null;
    }
}

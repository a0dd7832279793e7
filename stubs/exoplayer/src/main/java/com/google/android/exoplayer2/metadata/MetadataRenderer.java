// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.metadata;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

/**
 * Metadata renderer. In this stand-in it decodes no samples: it accepts the ID3, emsg and SCTE-35
 * formats, takes the samples of its stream until the end, and delivers to its output (on the thread
 * of the given looper) the metadata handed to {@link #output}.
 */
public final class MetadataRenderer extends BaseRenderer {

    private static final String[] HANDLED_MIME_TYPES = {
            "application/id3", "application/x-emsg", "application/x-scte35"};

    private final MetadataOutput output;
    @Nullable
    private final Handler outputHandler;
    private final DecoderInputBuffer flagsOnlyBuffer;

    @Nullable
    private Format inputFormat;
    private boolean inputStreamEnded;

    public MetadataRenderer(MetadataOutput output, @Nullable Looper outputLooper) {
        super(C.TRACK_TYPE_METADATA);
        this.output = output;
        this.outputHandler = outputLooper == null ? null : new Handler(outputLooper);
        this.flagsOnlyBuffer = DecoderInputBuffer.newFlagsOnlyInstance();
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
            flagsOnlyBuffer.clear();
            int result = readSource(formatHolder, flagsOnlyBuffer, inputFormat == null);
            if (result == C.RESULT_FORMAT_READ) {
                inputFormat = formatHolder.format;
            } else if (result == C.RESULT_BUFFER_READ) {
                inputStreamEnded = flagsOnlyBuffer.isEndOfStream();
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
    }

    @Override
    protected void onDisabled() {
        inputFormat = null;
        inputStreamEnded = false;
    }
}

// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.text;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.Collections;
import java.util.List;

/**
 * Subtitle renderer. In this stand-in it decodes no samples: it creates the decoder of each new
 * stream through its {@link SubtitleDecoderFactory} (and releases it when disabled), takes the
 * samples of its stream until the end, and clears the output cues on seeks and when disabled.
 */
public final class TextRenderer extends BaseRenderer {

    /** Receives the cues to show. */
    public interface Output {
        void onCues(List<Cue> cues);
    }

    private final Output output;
    @Nullable
    private final Handler outputHandler;
    private final SubtitleDecoderFactory decoderFactory;
    private final DecoderInputBuffer sampleBuffer;

    @Nullable
    private Format streamFormat;
    @Nullable
    private SubtitleDecoder decoder;
    private boolean inputStreamEnded;

    public TextRenderer(Output output, @Nullable Looper outputLooper,
                        SubtitleDecoderFactory decoderFactory) {
        super(C.TRACK_TYPE_TEXT);
        this.output = output;
        this.outputHandler = outputLooper == null ? null : new Handler(outputLooper);
        this.decoderFactory = decoderFactory;
        this.sampleBuffer = new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
    }

    @Override
    public int supportsFormat(Format format) {
        if (decoderFactory.supportsFormat(format)) {
            return FORMAT_HANDLED;
        }
        return MimeTypes.isText(format.sampleMimeType)
                ? FORMAT_UNSUPPORTED_SUBTYPE : FORMAT_UNSUPPORTED_TYPE;
    }

    /** The decoder of the current stream, or null. */
    @Nullable
    public SubtitleDecoder getDecoder() {
        return decoder;
    }

    @Override
    protected void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {
        streamFormat = formats.length > 0 ? formats[0] : null;
        releaseDecoder();
        if (streamFormat != null) {
            decoder = decoderFactory.createDecoder(streamFormat);
        }
    }

    @Override
    protected void onPositionReset(long positionUs, boolean joining) {
        inputStreamEnded = false;
        clearOutput();
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        if (decoder != null) {
            decoder.setPositionUs(positionUs);
        }
        FormatHolder formatHolder = getFormatHolder();
        while (!inputStreamEnded) {
            sampleBuffer.clear();
            int result = readSource(formatHolder, sampleBuffer, false);
            if (result == C.RESULT_BUFFER_READ) {
                inputStreamEnded = sampleBuffer.isEndOfStream();
            } else if (result != C.RESULT_FORMAT_READ) {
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
    protected void onDisabled() {
        streamFormat = null;
        inputStreamEnded = false;
        clearOutput();
        releaseDecoder();
    }

    private void releaseDecoder() {
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
    }

    private void clearOutput() {
        List<Cue> empty = Collections.emptyList();
        if (outputHandler == null) {
            output.onCues(empty);
        } else {
            outputHandler.post(() -> output.onCues(empty));
        }
    }
}

/*
 * Audio renderer that skips ExoPlayer's own decoding and passes compressed samples read from the
 * source straight to an AmlNativeDecoder, either by copying bytes or by signalling the length
 * written into a shared-memory region. The first render after a stream change reads the format,
 * takes the pid from the format id, configures the decoder and opens a CAS session if the format
 * holder carries one. Later buffers carrying ECM data are passed to that session, at once or after
 * a configured delay. The renderer is also the media clock: it reads the decoder's 90 kHz audio
 * PTS and fills the gaps between reads with wall-clock time. The input buffer exists only between
 * onStarted and onStopped, and render reads samples only in the started state.
 */
package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import android.media.MediaCas;
import android.media.MediaCasException;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.audio.AudioDecoderException;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.SimpleDecoderAudioRenderer;
import com.google.android.exoplayer2.cas.CasSession;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.decoder.SimpleDecoder;
import com.google.android.exoplayer2.decoder.SimpleOutputBuffer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.TimestampAdjuster;

import java.util.Arrays;
import java.util.Collections;

@RequiresApi(api = 26)
final class LibAmlNativeAudioRenderer extends SimpleDecoderAudioRenderer implements MediaClock {
  private final String TAG = "LibAmlAudioRenderer";

  private static final int NUM_BUFFERS = 16;
  private static final int DEFAULT_INPUT_BUFFER_SIZE = 5760;

  @Nullable
  private AmlNativeDecoder decoder;

  private boolean rendererUsesSharedMemory = false;
  /**
   * Size of the shared-memory region created in onStarted; the constructor always overwrites this
   * initial value.
   */
  private int sharedMemorySizeInBytes = 524288;

  private DecoderInputBuffer inputBuffer;
  /**
   * Used only to read the format before one is known, so no sample data is requested at that
   * stage.
   */
  private final DecoderInputBuffer flagsOnlyBuffer;

  @Nullable
  private Format inputFormat;
  /**
   * Set from the format id on each format read; -1 until the first one.
   */
  private int pid;

  private long currentPositionUs;
  /**
   * Long.MAX_VALUE means no decoder PTS has been taken yet, which forces getPositionUs to query
   * the decoder.
   */
  private long firstPTS = Long.MAX_VALUE;

  @Nullable
  private CasSession<?> sourceCasSession;
  @Nullable
  private MediaCas.Session mediaCasSession;
  /**
   * Last ECM processed or scheduled, so a repeated ECM on later buffers is not processed again.
   */
  @Nullable
  private byte[] lastEcmData;
  /**
   * elapsedRealtime in milliseconds when a changed ECM was deferred; 0 means no ECM is pending.
   */
  private long delayStartTimer;
  private boolean inputStreamEnded;

  /**
   * No shared memory, a 524288-byte region size, and no event handler or listener.
   */
  public LibAmlNativeAudioRenderer(AmlNativeDecoder decoder) {
    this(decoder, false, 524288, null, null);
  }

  public LibAmlNativeAudioRenderer(AmlNativeDecoder decoder, boolean rendererUsesSharedMemory,
                                   int sharedMemorySizeInBytes,
                                   @Nullable Handler eventHandler,
                                   @Nullable AudioRendererEventListener eventListener) {
    super(eventHandler, eventListener);
    Log.d(TAG, "created");
    flagsOnlyBuffer = DecoderInputBuffer.newFlagsOnlyInstance();
    this.decoder = decoder;
    this.pid = -1;
    this.currentPositionUs = 0;
    this.delayStartTimer = 0;
    this.rendererUsesSharedMemory = rendererUsesSharedMemory;
    this.sharedMemorySizeInBytes = sharedMemorySizeInBytes;
  }

  @Override
  protected int supportsFormatInternal(@Nullable DrmSessionManager<ExoMediaCrypto> drmSessionManager,
                                       Format format) {
    final String mimeType = format.sampleMimeType;
    final int sampleRate = format.sampleRate;
    final int channelCount = format.channelCount;
    // Support depends only on whether the platform codec list has a decoder for this MIME type,
    // sample rate and channel count.
    MediaFormat mformat = MediaFormat.createAudioFormat(mimeType, sampleRate, channelCount);
    MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
    if (mcl.findDecoderForFormat(mformat) == null) {
      Log.i(TAG, "could not find codec for " + mformat);
      return FORMAT_UNSUPPORTED_TYPE;
    }

    return FORMAT_HANDLED;
  }

  @Override
  public void setOperatingRate(float operatingRate) throws ExoPlaybackException {
    // Only logs, so playback speed changes have no effect on this renderer.
    Log.d(TAG, "setOperatingRate: " + operatingRate);
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
    FormatHolder formatHolder = getFormatHolder();

    if (inputFormat == null) {
      flagsOnlyBuffer.clear();
      // With a format required, the result is a format, an end-of-stream flag buffer, or nothing.
      int result = readSource(formatHolder, flagsOnlyBuffer, true);
      if (result == C.RESULT_FORMAT_READ) {
        onInputFormatChanged(formatHolder);
        inputFormat = formatHolder.format;
        Log.d(TAG, "read format:" + inputFormat.toString());
        // The format id is either "<program>/<pid>" or just "<pid>".
        String[] tmpChannalStr = inputFormat.id.split("/");
        // For example, "1/256" gives pid 256 and "256" gives 256, but an id with two slashes is
        // parsed whole and throws NumberFormatException.
        if (tmpChannalStr.length == 2) {
          pid = Integer.parseInt(tmpChannalStr[1]);
        } else {
          pid = Integer.parseInt(inputFormat.id);
        }
        decoder.configureAudio(inputFormat);
        if (this.mediaCasSession == null) {
          try {
            this.sourceCasSession = formatHolder.casSession;
            if (this.sourceCasSession != null) {
              // Keeps retrying until a session opens, blocking the render thread meanwhile;
              // private data is set only on the session that opened.
              while (mediaCasSession == null) {
                mediaCasSession = this.sourceCasSession.openCasSession();
                Log.d(TAG, "try openCasSession 1");
                if (mediaCasSession != null) {
                  this.mediaCasSession.setPrivateData(inputFormat.caPrivateData);
                  Log.d(TAG, "setPrivateData 1: " + new String(inputFormat.caPrivateData));
                }
              }
              Log.d(TAG, "openCasSession 1 Done");
            }
          } catch (MediaCasException e) {
            // Clears the session so a later format read tries to open it again.
            mediaCasSession = null;
            throw ExoPlaybackException.createForRemote(e.getMessage());
          }
        }
      } else if (result != C.RESULT_BUFFER_READ) {
        Log.d(TAG, "read format failed 2.");
        return;
      } else {
        Log.d(TAG, "read format failed 1.");
        Assertions.checkState(flagsOnlyBuffer.isEndOfStream());
        inputStreamEnded = true;
        return;
      }

    }

    // inputBuffer is still null before onStarted, so reading stops here and the decoder is told to
    // pause ingestion.
    if (getState() != STATE_STARTED) {
      assert decoder != null;
      decoder.pauseIngest();
      return;
    }

    int result = readSource(formatHolder, inputBuffer, false);

    if (result == C.RESULT_NOTHING_READ) {
      return;
    } else if (result == C.RESULT_BUFFER_READ) {
      // End of stream unmaps and drops the data so the buffer can be reused if the position is
      // reset.
      if (inputBuffer.isEndOfStream()) {
        inputStreamEnded = true;
        if (inputBuffer.isSharedMemoryBuffer()) {
          inputBuffer.unmapByteBuffer();
        }
        inputBuffer.data = null;
        inputBuffer.clear();
        return;
      }
      try {
        // ECM work needs a source CAS session, ECM data on this buffer, and a session state of 5.
        if (sourceCasSession != null && inputBuffer.cryptoInfo.ecmData != null &&
                this.sourceCasSession.getState() == 5) {
          while (mediaCasSession == null) {
            mediaCasSession = this.sourceCasSession.openCasSession();
            Log.d(TAG, "try openCasSession 2");
          }
          assert mediaCasSession != null;
          // The first ECM is processed at once, a changed ECM either at once or after
          // getEcmDelayStart milliseconds, and an identical ECM is ignored.
          if (lastEcmData == null) {
            lastEcmData = inputBuffer.cryptoInfo.ecmData;
            this.mediaCasSession.processEcm(lastEcmData);
          } else if (!Arrays.equals(lastEcmData, inputBuffer.cryptoInfo.ecmData)) {
            lastEcmData = inputBuffer.cryptoInfo.ecmData;
            if (this.sourceCasSession.getEcmDelayStart() > 0) {
              this.delayStartTimer = SystemClock.elapsedRealtime();
            } else {
              this.mediaCasSession.processEcm(lastEcmData);
            }
          }

          // The delay is checked only on buffers that carry ECM data. With a 200 ms delay and a
          // change seen at t=1000, a buffer at t=1250 gives a difference of 250, which is at least
          // 200, so the ECM is processed and the timer is reset.
          if (delayStartTimer > 0) {
            long timeDiff = SystemClock.elapsedRealtime() - delayStartTimer;
            if (timeDiff >= sourceCasSession.getEcmDelayStart()) {
              delayStartTimer = 0;
              this.mediaCasSession.processEcm(lastEcmData);
            }
          }

        }
      } catch (MediaCasException e) {
        Log.e(TAG, String.valueOf(e.getMessage()));
        throw ExoPlaybackException.createForRemote(e.getMessage());
      }
      assert decoder != null;
      assert inputBuffer.data != null;

      // With shared memory the bytes are already in the region handed to the decoder, so only
      // their length is signalled; otherwise the bytes are copied in.
      if (inputBuffer.isSharedMemoryBuffer()) {
        boolean decodeRet = decoder.signalAudioReady(0, 0, inputBuffer.data.limit());
        if (!decodeRet) {
          Log.d(TAG, "Signal Audio Ready Returned False");
        }
      } else {
        boolean decodeRet = decoder.ingestAudio(inputBuffer.data, 0, inputBuffer.data.limit());
        if (!decodeRet) {
          Log.d(TAG, "Ingest Audio Returned False");
        }
      }

      // No output buffers exist, so each ingested input is also counted as a rendered output.
      decoderCounters.renderedOutputBufferCount++;
      decoderCounters.inputBufferCount++;
      decoderCounters.ensureUpdated();
      if (inputBuffer.isSharedMemoryBuffer()) {
        inputBuffer.unmapByteBuffer();
      }
      inputBuffer.data = null;
      inputBuffer.clear();
    } else {
      // A format read here is only logged, and inputFormat keeps its earlier value.
      Log.d(TAG, "unknown");
      if (inputBuffer.isSharedMemoryBuffer()) {
        inputBuffer.unmapByteBuffer();
      }
      inputBuffer.data = null;
      inputBuffer.clear();
    }
  }

  @Override
  protected void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {
    super.onStreamChanged(formats, offsetUs);
    // Forces the next render call to read the new input format.
    inputFormat = null;
  }

  @Override
  protected SimpleDecoder<DecoderInputBuffer, ? extends SimpleOutputBuffer, ? extends AudioDecoderException>
  createDecoder(
          Format format, @Nullable ExoMediaCrypto mediaCrypto) throws AudioDecoderException {
    // The render override never calls the base implementation, so samples go to AmlNativeDecoder
    // directly and not through this object.
    AmlNativeAudioDecoder dummyAudioDeocder = new AmlNativeAudioDecoder(format, 16, 16, 16);
    return dummyAudioDeocder;
  }

  @Override
  protected Format getOutputFormat() {
    // Raw 16-bit PCM with the input's channel count and rate; this needs inputFormat to be set.
    return Format.createAudioSampleFormat(null, MimeTypes.AUDIO_RAW, null, Format.NO_VALUE,
            Format.NO_VALUE, inputFormat.channelCount, inputFormat.sampleRate, C.ENCODING_PCM_16BIT,
            Collections.emptyList(), null, 0, null);
  }

  @Override
  public void handleMessage(int messageType, @Nullable Object message) throws ExoPlaybackException {
    switch (messageType) {
      // Volume changes are dropped; every other message goes to the base renderer.
      case C.MSG_SET_VOLUME:
        Log.d(TAG, "Cannot Set Audio Volume");
        break;
      default:
        Log.d(TAG, "messageType:" + messageType);
        super.handleMessage(messageType, message);
        break;
    }
  }

  @Override
  public boolean isEnded() {
    // Reports ended once the end-of-stream buffer has been read from the source.
    return inputStreamEnded;
  }

  @Override
  public boolean isReady() {
    // True once a decoder and format are present, or once onStarted has allocated the input
    // buffer.
    return (decoder != null && inputFormat != null) || inputBuffer != null;
  }


  private long lastUpdatedUs;
  private long currentTimeApproxUs;
  @Override
  public long getPositionUs() {
    if (getState() == STATE_STARTED) {
      long lastTimeApproxUs = currentTimeApproxUs;
      currentTimeApproxUs = System.nanoTime() / 1000;
      // The decoder is queried when the interpolated position is more than 0.5 s past the last
      // query, or when there is no first PTS yet. For example, with a last query at 10,000,000 µs
      // and a position of 10,500,000 µs, the difference is exactly 500,000, so the position is
      // still interpolated.
      if (currentPositionUs - lastUpdatedUs > 500000 || firstPTS == Long.MAX_VALUE) {
        updateCurrentPosition();
        lastUpdatedUs = currentPositionUs;
      } else {
        // Adds the wall-clock microseconds elapsed since the previous call.
        currentPositionUs += currentTimeApproxUs - lastTimeApproxUs;
      }
    }
    return currentPositionUs;
  }

  private TimestampAdjuster timestampAdjuster;
  private void updateCurrentPosition() {
    long pts_90K = decoder.getAudioPts();
    // Converts 90 kHz ticks to microseconds, so a PTS of 900,000 gives 10,000,000 µs.
    long ptsUs = TimestampAdjuster.ptsToUs(pts_90K);
    // A new adjuster is created on the first query, or when the decoder PTS is more than one
    // second away from the current position.
    if (timestampAdjuster == null || Math.abs(ptsUs - currentPositionUs) > 1000000) {
      timestampAdjuster = null;
      timestampAdjuster = new TimestampAdjuster(TimestampAdjuster.ptsToUs(pts_90K));
    }

    if (firstPTS == Long.MAX_VALUE) {
      // A new adjuster reports back the converted PTS it was created with, so the first position
      // equals the first decoder PTS.
      currentPositionUs = timestampAdjuster.getFirstSampleTimestampUs();
      firstPTS = currentPositionUs;
      Log.d(TAG, "First PTS = " + currentPositionUs);
    } else {
      // Maps the raw 90 kHz PTS through the adjuster relative to its first timestamp.
      currentPositionUs = timestampAdjuster.adjustTsTimestamp(pts_90K);
    }
  }

  @Override
  protected void onPositionReset(long positionUs, boolean joining) {
    Log.d(TAG, "Position Reset Called");
    // Only clears the end flag; the clock and decoder state are left as they are.
    inputStreamEnded = false;
  }

  @Override
  protected void onStarted() {
    super.onStarted();
    Log.d(TAG, "Audio OnStarted Called!!");

    if (this.decoder != null) {
      // A new input buffer is made on each start; in shared-memory mode its region is handed to
      // the decoder before any read.
      if (this.rendererUsesSharedMemory) {
        inputBuffer =
                DecoderInputBuffer.newSharedMemoryInstance("decoderSharedMemAudio", sharedMemorySizeInBytes);
        this.decoder.setAudioSharedMemory(inputBuffer.shmemRegion);
      } else {
        inputBuffer =
                new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT);
      }
    }
  }

  @Override
  protected void onStopped() {
    Log.d(TAG, "onStopped");
    assert decoder != null;
    // Ingestion is paused and any shared-memory region is released before the base renderer stops.
    decoder.pauseIngest();
    Log.d(TAG, "Audio Stop Called!!");
    if (inputBuffer.isSharedMemoryBuffer()) {
      inputBuffer.releaseSharedMemoryBuffer();
    }
    super.onStopped();
  }


}

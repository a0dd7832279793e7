/*
 * Feeds compressed ad audio to a remote player service instead of decoding it here. The
 * constructor and onEnabled map a shared-memory input buffer and hand its region to the service.
 * render reads the first format, configures the service with it, then reads each sample into that
 * buffer and signals its size and timestamp. It finishes with an all-zero signal at end of stream.
 * Position comes from the service while the ad plays, and onDisabled frees the shared memory so
 * the next enable must map it again.
 */
package com.branovex.android.hybridads;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.branovex.android.hybridads.ui.HybridAdView;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.tunerhal.aidl.IPlayerService;
import com.branovex.android.tunerhal.aidl.ServiceParameters;
import com.branovex.android.tunerhal.aidl.dvb.ByteArray;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.FormatHolder;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioDecoderException;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.SimpleDecoderAudioRenderer;
import com.google.android.exoplayer2.decoder.DecoderInputBuffer;
import com.google.android.exoplayer2.decoder.SimpleDecoder;
import com.google.android.exoplayer2.decoder.SimpleOutputBuffer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdNativeAudioRenderer extends SimpleDecoderAudioRenderer {

  private AdNativeDecoder decoder = null;

  private String TAG = "AdNativeAudioRenderer";

  /**
   * Binder interface to the remote service; every call on it here passes playerServiceInstance,
   * and a RemoteException becomes a playback or init error.
   */
  private final IPlayerService tunerhalPlayerService;
  /**
   * Shared-memory buffer the source writes samples into; onEnabled replaces it after onDisabled
   * has freed it.
   */
  private DecoderInputBuffer inputBuffer;
  /**
   * Holds flags only, no sample data; used to read the format and to test for end of stream.
   */
  private final DecoderInputBuffer flagsOnlyBuffer;
  private final PlayerConfig playerConfig;
  private final long splicePts;
  private final long adDuration;
  /**
   * Set once the end-of-stream flag is seen; isEnded reports it and onStreamChanged clears it.
   */
  private boolean inputEndOfStream;
  private HybridAdView hybridAdView;
  /**
   * Null until render reads the first format; getPositionUs returns 0 while it is null.
   */
  @Nullable
  private Format inputFormat;
  private long currentPositionUs;

  private final int playerServiceInstance;
  private final int sharedMemorySizeInBytes;
  /**
   * True after onDisabled freed the shared memory, telling onEnabled to map a new region.
   */
  private boolean sharedMemoryReleased;

  @SuppressLint("LongLogTag")
  public AdNativeAudioRenderer(AdNativeDecoder decoder, IPlayerService tunerhalPlayerService, boolean rendererUsesSharedMemory, int sharedMemorySizeInBytes, @Nullable
          Handler eventHandler, PlayerConfig playerConfig, @Nullable AudioRendererEventListener eventListener, int playerServiceInstance, long splicePts, long adDuration, HybridAdView hybridAdView) throws BranovexPlayerException {
    super(null, eventHandler, eventListener, new AudioProcessor[0]);
    flagsOnlyBuffer = DecoderInputBuffer.newFlagsOnlyInstance();
    this.decoder = decoder;
    this.tunerhalPlayerService = tunerhalPlayerService;
    this.playerConfig = playerConfig;
    // Multiplying before dividing keeps precision; a factor of 100/9 µs per unit means input
    // counts 90 kHz ticks, e.g. 90000 * 100 / 9 = 1,000,000 µs, one second.
    this.splicePts = splicePts * 100/9; // in microseconds
    this.adDuration = adDuration * 100/9; // in microseconds
    this.playerServiceInstance = playerServiceInstance;
    this.sharedMemorySizeInBytes = sharedMemorySizeInBytes;
    this.hybridAdView = hybridAdView;
    String sharedMemName = "decoderSharedMemAudio";
    // The region is created before the service learns of it; if the binder call fails it is freed
    // again before the exception leaves the constructor.
    inputBuffer = DecoderInputBuffer.newSharedMemoryInstance(
            sharedMemName,
            sharedMemorySizeInBytes);

    try {
      tunerhalPlayerService.setAudioSharedMemory(playerServiceInstance, inputBuffer.shmemRegion);

    } catch (RemoteException ex) {
      inputBuffer.releaseSharedMemoryBuffer();
      throw new BranovexPlayerException(
              BranovexPlayerException.SEVERITY_ERROR,
              BranovexPlayerException.TYPE_AUDIO_DECODER_INITIALIZATION,
              ex.getMessage(),
              ex);

    }

    inputEndOfStream = false;
    Log.d(TAG,"Constructor Called");
  }

  @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
  @SuppressLint("LongLogTag")
  protected int supportsFormatInternal(@Nullable DrmSessionManager<ExoMediaCrypto> drmSessionManager,
                                       Format format) {
    Log.d(TAG,"Called supports Format Internal");
     return 52;
  }

  @Override
  protected SimpleDecoder<DecoderInputBuffer, ? extends SimpleOutputBuffer, ? extends AudioDecoderException> createDecoder(Format format, @Nullable ExoMediaCrypto mediaCrypto) throws AudioDecoderException {

        // Pools of 16 input and 16 output buffers, each input buffer starting at 1024 bytes.
        AdNativeAudioDecoder dummyAudioDeocder = new AdNativeAudioDecoder(
                16,
                16,
                1024);
        return dummyAudioDeocder;
  }


  @Override
  protected void onStreamChanged(Format[] formats, long offsetUs) throws ExoPlaybackException {
    // A new stream can carry its own end-of-stream flag, so the one from the previous stream is
    // cleared before the base class switches.
    inputEndOfStream = false;
    super.onStreamChanged(formats, offsetUs);

  }


  protected Format getOutputFormat() {
    // Valid only after render has read a format; output is 16-bit PCM at the input's channel count
    // and sample rate.
    assert (inputFormat != null);
    return Format.createAudioSampleFormat(
            /* id= */ null,
            MimeTypes.AUDIO_RAW,
            /* codecs= */ null,
            /* bitrate= */ Format.NO_VALUE,
            /* maxInputSize= */ Format.NO_VALUE,
            inputFormat.channelCount,
            inputFormat.sampleRate,
            C.ENCODING_PCM_16BIT,
            Collections.emptyList(),
            /* drmInitData= */ null,
            /* selectionFlags= */ 0,
            /* language= */ null);
  }


  @Override
  protected void onStarted(){
    super.onStarted();
    Log.d(TAG, "Audio OnStarted Called!!");
  }

  @Override
  protected void onEnabled(boolean joining) throws ExoPlaybackException {
    super.onEnabled(joining);
    // After onDisabled the old region is gone, so a new one with the same name and size is mapped
    // and passed to the service. The flag is cleared only after the service accepted it, so a
    // failed call is tried again on the next enable.
    if (sharedMemoryReleased) {
      inputBuffer = DecoderInputBuffer.newSharedMemoryInstance(
              "decoderSharedMemAudio",
              sharedMemorySizeInBytes);
      try {
        tunerhalPlayerService.setAudioSharedMemory(playerServiceInstance, inputBuffer.shmemRegion);
      } catch (RemoteException remoteException) {
        throw ExoPlaybackException.createForRenderer(
                remoteException, 0, null, 0);
      }
      sharedMemoryReleased = false;
    }
  }

  @Override
  public boolean isReady() {
    // Always reports ready, so the player never waits on this renderer to buffer.
    return true;
  }

  @Override
  public boolean isEnded() {
    // True only after render has sent the end-of-stream signal to the service.
    return inputEndOfStream;
  }

  @SuppressLint("LongLogTag")
  @Override
  public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {

    FormatHolder formatHolder = getFormatHolder();
    // The format is read only until the first one arrives; formatRequired true asks the source for
    // a format rather than a sample.
    if (inputFormat == null) {

        // We don't have a format yet, so try and read one.
        flagsOnlyBuffer.clear();
        int result = readSource(formatHolder, flagsOnlyBuffer, true);
        if (result == C.RESULT_FORMAT_READ) {
          onInputFormatChanged(formatHolder);
          inputFormat = formatHolder.format;
          Log.d(TAG,"read format:" + inputFormat.toString());
          try {
            // Configures the service with the ad surface, mime type, sample rate, channel count,
            // codec initialization data and max input size of the format just read.
            tunerhalPlayerService.configureAdAudio(playerServiceInstance, hybridAdView.getAdSurface(), inputFormat.sampleMimeType, inputFormat.sampleRate, inputFormat.channelCount, getParceleableByteArray(inputFormat.initializationData), inputFormat.maxInputSize);
          } catch (RemoteException remoteException) {

            throw ExoPlaybackException.createForRenderer(
                    remoteException, 0, null, 0);
          }
        }
    }


    if (getState() != Renderer.STATE_STARTED) {
      // The renderer is in a state that precludes it from making progress.
      return;
    }

    // Each render call moves at most one sample into the shared buffer.
    int result = readSource(formatHolder, inputBuffer, false);
    if (result == C.RESULT_BUFFER_READ) {
      try {
        if (inputBuffer.data != null){
          int sizeBytes = inputBuffer.data.limit();
          // The two zero arguments stay fixed; size is the data limit, so a 512-byte sample sends
          // 512, with the sample's timeUs as timestamp.
          tunerhalPlayerService.signalAdAudioBufferReady(playerServiceInstance, 0,0, sizeBytes, inputBuffer.timeUs);
          // Unmapping, clearing and nulling data leave the buffer empty, so the next read starts
          // from a fresh buffer.
          inputBuffer.unmapByteBuffer();
          inputBuffer.clear();
          inputBuffer.data = null;
        }
      } catch (RemoteException remoteException) {

        throw ExoPlaybackException.createForRenderer(
                remoteException, 0, null, 0);
      }
    } else if (result == C.RESULT_NOTHING_READ) {
      // Nothing is available yet, so the end-of-stream check is left for a later call.
      return;
    } else {
      // clear the input buffer in case shared memory
      if (inputBuffer.isSharedMemoryBuffer()) {
        inputBuffer.unmapByteBuffer();
      }
      inputBuffer.data = null;
      inputBuffer.clear();

    }

    if (!inputEndOfStream) {
        // After each sample, the flags-only buffer is used to look for the end-of-stream flag.
        result = readSource(formatHolder, flagsOnlyBuffer, /* formatRequired= */ false);
        if (result == C.RESULT_BUFFER_READ && flagsOnlyBuffer.isEndOfStream()) {
          Log.d(TAG, "End of stream");
          try {
            // A zero size and zero timestamp is sent at end of stream; inputEndOfStream then stops
            // this check and makes isEnded true.
            tunerhalPlayerService.signalAdAudioBufferReady(playerServiceInstance, 0,0, 0, 0);
          } catch (RemoteException remoteException) {
            throw ExoPlaybackException.createForRenderer(
                    remoteException, 0, null, 0);
          }
          inputEndOfStream = true;

        }
      }
  }

  @SuppressLint("LongLogTag")
  @Override
  public long getPositionUs() {
    long currentPositionUs = 0;
    // The service is asked only while started, with the ad view reporting the ad started and a
    // format present; otherwise, or if the binder call fails, 0 is returned.
    if (getState() == Renderer.STATE_STARTED && hybridAdView.isAdStarted() && inputFormat != null) {
      try {
        currentPositionUs = tunerhalPlayerService.getPosition(playerServiceInstance, ServiceParameters.CONTENT_TYPE_AD);
      } catch (RemoteException e) {
        Log.e(TAG, "Unable to get Position from Remote Service -" + e.getMessage());
      }
    } else {
      Log.d(TAG,"currentPositionUs in Audio Renderer - Ad= " + currentPositionUs + " state =  " + getState());

    }
    return currentPositionUs;
  }

  @SuppressLint("LongLogTag")
  @Override
  protected void onStopped() {
    Log.d(TAG, "onStopped called");
    super.onStopped();
  }

  @Override
  protected void onDisabled() {
    super.onDisabled();
    // Freeing here and setting the flag pairs with onEnabled, which maps a new region on the next
    // enable.
    if (inputBuffer.isSharedMemoryBuffer()) {
      inputBuffer.releaseSharedMemoryBuffer();
      sharedMemoryReleased = true;
    }
  }

  /**
   * Wraps each initialization byte array in a parcelable ByteArray, keeping order, for the binder
   * call; an empty list gives an empty list.
   */
  private List<ByteArray> getParceleableByteArray(List<byte[]> byteArrayList) {

    List<ByteArray> arrayList = new ArrayList<>(byteArrayList.size());
    for (int i=0; i<byteArrayList.size(); i++) {
      arrayList.add(ByteArray.builder().setBytes(byteArrayList.get(i)).build());
    }
    return arrayList;
  }
}

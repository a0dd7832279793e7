/*
 * Keeps static lookup tables keyed by codec strings, filled once in the static initializer, and
 * helpers that read them. getCodecName and isAudioCodec answer questions about codec strings, and
 * getEncodingForMimeType maps a mime type to an encoding number. The two factory methods build
 * MediaCodecAdapter factories whose behaviour depends on static PlayerSDK fields read at call
 * time. The maps and sets are plain HashMaps and TreeSets shared by every caller, so anything
 * written to them changes what every later lookup sees.
 */
package com.branovex.utils;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.DefaultVideoCodecAdapterFactory;
import com.google.android.exoplayer2.mediacodec.DefaultMediaCodecAdapterFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Codecs {

  /**
   * Display names keyed by the exact codec string; lookups are case-sensitive and match whole keys
   * only.
   */
  public static final Map<String, String> CODEC_NAMES = new HashMap<>();

  /**
   * A TreeSet keeps its entries in sorted order; the static initializer adds nothing to this set
   * or the next one.
   */
  public static final Set<String> UNSUPPORTED_AUDIO_CODECS = new TreeSet<>();
  public static final Set<String> PLUGIN_DECODER_SUPPORT = new TreeSet<>();
  /**
   * Maps DASH codec strings to the mime types ExoPlayer uses; its ten keys are the same audio
   * codecs named in CODEC_NAMES and accepted by isAudioCodec.
   */
  public static final Map<String, String> DASH_CODEC_TO_EXOPLAYER_MIMETYPE = new HashMap<>();

  static {
    CODEC_NAMES.put("mp4a.40.2", "AAC");
    CODEC_NAMES.put("mp4a.40.5", "HE-AAC");
    CODEC_NAMES.put("mp4a.40.29", "HE-AACv2");
    CODEC_NAMES.put("ec-3", "Dolby Enhanced AC-3");
    CODEC_NAMES.put("ac-3", "AC-3");
    CODEC_NAMES.put("mlpa", "Dolby TrueHD");
    CODEC_NAMES.put("dtsc", "DTS Digital Surround");
    CODEC_NAMES.put("dtsh", "DTS-HD Master Audio");
    CODEC_NAMES.put("dtse", "DTS Express");
    CODEC_NAMES.put("dtsl", "DTS-HD Lossless");

    CODEC_NAMES.put("avc1.42X00B", "H.264 Constrained Baseline 1.1");
    CODEC_NAMES.put("avc1.42X00C", "H.264 Constrained Baseline 1.2");
    CODEC_NAMES.put("avc1.42X00D", "H.264 Constrained Baseline 1.3");
    CODEC_NAMES.put("avc1.42X014", "H.264 Constrained Baseline 2.0");
    CODEC_NAMES.put("avc1.42X015", "H.264 Constrained Baseline 2.1");
    CODEC_NAMES.put("avc1.42X016", "H.264 Constrained Baseline 2.2");
    CODEC_NAMES.put("avc1.42X01E", "H.264 Constrained Baseline 3.0");

    CODEC_NAMES.put("avc1.4DY00B", "H.264 Progressive Main 1.1");
    CODEC_NAMES.put("avc1.4DY00C", "H.264 Progressive Main 1.2");
    CODEC_NAMES.put("avc1.4DY00D", "H.264 Progressive Main 1.3");
    CODEC_NAMES.put("avc1.4DY014", "H.264 Progressive Main 2.0");
    CODEC_NAMES.put("avc1.4DY015", "H.264 Progressive Main 2.1");
    CODEC_NAMES.put("avc1.4DY016", "H.264 Progressive Main 2.2");
    CODEC_NAMES.put("avc1.4DY01E", "H.264 Progressive Main 3.0");

    CODEC_NAMES.put("avc1.64Y00B", "H.264 Progressive High 1.1");
    CODEC_NAMES.put("avc1.64Y00C", "H.264 Progressive High 1.2");
    CODEC_NAMES.put("avc1.64Y00D", "H.264 Progressive High 1.3");
    CODEC_NAMES.put("avc1.64Y014", "H.264 Progressive High 2.0");
    CODEC_NAMES.put("avc1.64Y015", "H.264 Progressive High 2.1");
    CODEC_NAMES.put("avc1.64Y016", "H.264 Progressive High 2.2");
    CODEC_NAMES.put("avc1.64Y01E", "H.264 Progressive High 3.0");
    CODEC_NAMES.put("avc1.64Y01F", "H.264 Progressive High 3.1");
    CODEC_NAMES.put("avc1.64Y028", "H.264 Progressive High 4.0");

    // All three AAC profiles share one mime type, as do dtsc/dtse and dtsh/dtsl, so a mime type
    // cannot be turned back into a single codec string.
    DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("mp4a.40.2", "audio/mp4a-latm");
    DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("mp4a.40.5", "audio/mp4a-latm");
    DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("mp4a.40.29", "audio/mp4a-latm");
    DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("ec-3", "audio/eac3");
    DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("ac-3", "audio/ac3");
    DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("mlpa", "audio/true-hd");
    DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("dtsc", "audio/vnd.dts");
    DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("dtsh", "audio/vnd.dts.hd");
    DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("dtse", "audio/vnd.dts");
    DASH_CODEC_TO_EXOPLAYER_MIMETYPE.put("dtsl", "audio/vnd.dts.hd");
  }

  /**
   * Falls back to the input itself when the map has no entry, e.g. "mp4a.40.2" gives "AAC" but
   * "opus" comes back as "opus"; a null input comes back as null.
   */
  public static String getCodecName(String codec) {
    String name = CODEC_NAMES.get(codec);
    return name != null ? name : codec;
  }

  /** Maps an audio mime type to its audio encoding value, or 0 (invalid) if unknown. */
  public static int getEncodingForMimeType(String mimeType) {
    // A switch on a null String throws NullPointerException, so mimeType must be non-null;
    // "audio/mp4a-latm" and every other unlisted type fall to 0.
    switch (mimeType) {
      case "audio/ac3":
        return 5;
      case "audio/eac3":
        return 6;
      case "audio/vnd.dts":
        return 7;
      case "audio/vnd.dts.hd":
        return 8;
      default:
        return 0;
    }
  }

  /**
   * Returns true as soon as any comma-separated entry, trimmed and lower-cased, is one of the ten
   * audio codec strings. For example, "avc1.64001f, MP4A.40.2" is true because of its second
   * entry, while null, empty or whitespace-only input is false.
   */
  public static boolean isAudioCodec(String codecs) {
    if (codecs != null && !codecs.trim().isEmpty()) {
      String[] codecsArr = codecs.split(",");
      for (String codec : codecsArr) {
        codec = codec.trim().toLowerCase();
        switch (codec) {
          case "mp4a.40.2":
          case "mp4a.40.5":
          case "mp4a.40.29":
          case "ec-3":
          case "ac-3":
          case "mlpa":
          case "dtsc":
          case "dtsh":
          case "dtse":
          case "dtsl":
            return true;
          default:
        }
      }
    }

    return false;
  }

  /**
   * Create the factory to be used for audio codec and tune it inline with
   * sdk specific flags.
   *
   * The factory will create the {@link MediaCodecAdapter} that will decode
   * the audio data.
   *
   * @return never returns null
   */
  public static MediaCodecAdapter.Factory createAudioCodecAdapterFactory() {
    final DefaultMediaCodecAdapterFactory factory = new DefaultMediaCodecAdapterFactory();
    // Mode 1 forces asynchronous buffer queueing and 0 forces synchronous; any other value leaves
    // the factory's own default choice.
    if (PlayerSDK.AUDIO_CODEC_BUFFER_MODE == 1) {
      factory.forceEnableAsynchronous();
    } else if (PlayerSDK.AUDIO_CODEC_BUFFER_MODE == 0) {
      factory.forceDisableAsynchronous();
    }
    // Applied on every path, whichever buffer mode was chosen above.
    factory.experimentalSetSynchronizeCodecInteractionsWithQueueingEnabled(PlayerSDK.ENABLE_AUDIO_CODEC_SYNC_INTERACTIONS_WITH_QUEUEING);
    return factory;
  }

  /**
   * Creates the video codec adapter factory that will be used to create the {@link MediaCodecAdapter}
   * that will decode or assess the capabilities of an device to decode a specific codec.
   *
   * @return {@link PlayerSDK#VIDEO_CODEC_ADAPTER_FACTORY} if it is set, otherwise a new
   * {@link DefaultVideoCodecAdapterFactory}
   */
  public static MediaCodecAdapter.Factory createVideoCodecAdapterFactory() {
    // While the PlayerSDK field is null, a new DefaultVideoCodecAdapterFactory is built on every
    // call; once it is set, the same shared instance is returned each time.
    return PlayerSDK.VIDEO_CODEC_ADAPTER_FACTORY != null ? PlayerSDK.VIDEO_CODEC_ADAPTER_FACTORY : new DefaultVideoCodecAdapterFactory();
  }
}

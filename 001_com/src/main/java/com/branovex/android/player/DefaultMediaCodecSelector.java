/*
 * Chooses ExoPlayer decoders by narrowing the platform decoder list for a MIME type.
 * setPreferredCodecInfos records preferred codec names: one for any video type, one for any audio
 * type, and entries keyed by exact MIME type. getDecoderInfos checks these through
 * getPreferredDecoderInfo and cuts the list down to the single matching decoder when one is found.
 * When the video codec filter is 1, video decoders are then kept only if they report support for
 * the given format. Preferences last until the next setPreferredCodecInfos call, which clears them
 * first.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DefaultMediaCodecSelector implements MediaCodecSelector {

    private static final String TAG = "MediaCodecSelector";

    /**
     * Starts from the SDK-wide setting; only the value 1 changes what getDecoderInfos returns.
     */
    private int videoCodecFilter = PlayerSDK.VIDEO_CODEC_FILTER;

    @Nullable
    private String preferredVideoCodecName;
    @Nullable
    private String preferredAudioCodecName;

    /**
     * Created lazily for the first non-empty preference list and reused after that.
     */
    @Nullable
    private HashMap<String, String> mimeTypeToPreferredCodecNameMap;

    public void setVideoCodecFilter(final int videoCodecFilter) {
        this.videoCodecFilter = videoCodecFilter;
    }

    /**
     * Replaces all earlier preferences. An entry whose mimeType is literally "video" or "audio"
     * sets the general name, and a later entry overwrites an earlier one. Any other mimeType is
     * mapped to its codec name, and a null codec name removes that mapping. Example:
     * [{"video","a"}, {"video/avc","b"}] stores both, but "a" is used for video/avc because the
     * general video name is checked first.
     */
    public void setPreferredCodecInfos(@NonNull List<MediaCodecInfo> codecInfos) {
        preferredVideoCodecName = null;
        preferredAudioCodecName = null;
        if (mimeTypeToPreferredCodecNameMap != null) {
            mimeTypeToPreferredCodecNameMap.clear();
        }
        if (!codecInfos.isEmpty()) {
            if (mimeTypeToPreferredCodecNameMap == null) {
                mimeTypeToPreferredCodecNameMap = new HashMap<>();
            }
            for (MediaCodecInfo codecInfo : codecInfos) {
                if ("video".equals(codecInfo.mimeType)) {
                    preferredVideoCodecName = codecInfo.codecName;
                } else if ("audio".equals(codecInfo.mimeType)) {
                    preferredAudioCodecName = codecInfo.codecName;
                } else {
                    if (codecInfo.codecName == null) {
                        mimeTypeToPreferredCodecNameMap.remove(codecInfo.mimeType);
                    } else {
                        mimeTypeToPreferredCodecNameMap.put(codecInfo.mimeType, codecInfo.codecName);
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public List<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> getDecoderInfos(String mimeType, Format format, boolean secure, boolean tunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {

        List<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> decoderInfos = MediaCodecUtil.getDecoderInfos(mimeType, secure, tunnelingDecoder);

        if (decoderInfos != null && !decoderInfos.isEmpty()) {
            // A preferred decoder found in the platform list becomes the only candidate, so the
            // other decoders are not kept as fallbacks.
            final com.google.android.exoplayer2.mediacodec.MediaCodecInfo preferredCodecInfo = getPreferredDecoderInfo(decoderInfos, mimeType);
            if (preferredCodecInfo != null) {
                decoderInfos = Arrays.asList(preferredCodecInfo);
            }

            // With filter 1, a null format leaves the result empty, and so does a format that no
            // decoder supports; both cases are logged below.
            if (MimeTypes.isVideo(mimeType) && videoCodecFilter == 1) {
                List<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> result = new ArrayList<>();
                if (format != null) {
                    for (int i = 0; i < decoderInfos.size(); i++) {
                        if (decoderInfos.get(i).isCodecSupported(format)) {
                            result.add(decoderInfos.get(i));
                        }
                    }
                }
                decoderInfos = result;
            }
        }

        if (decoderInfos == null || decoderInfos.isEmpty()) {
            // No codec support
            Log.w(TAG, "Not found codec for stream mimetype = " + mimeType + ", format = " + format + ", secure = " + secure);
        }

        // A null platform result turns into an empty list, so callers always get a list.
        return decoderInfos == null ? Collections.<com.google.android.exoplayer2.mediacodec.MediaCodecInfo>emptyList() : decoderInfos;
    }


    @Nullable
    @Override
    public com.google.android.exoplayer2.mediacodec.MediaCodecInfo getPassthroughDecoderInfo() throws MediaCodecUtil.DecoderQueryException {
        return MediaCodecUtil.getPassthroughDecoderInfo();
    }

    /**
     * The general video name wins for video types and the audio name for audio types. The per-type
     * map is read only when the matching general name is unset or the type is neither video nor
     * audio. If no exact name matches, the part before the last ".secure" is tried, so
     * "x.dec.secure" falls back to "x.dec". index > 0 skips a name that starts with ".secure".
     */
    @Nullable
    private com.google.android.exoplayer2.mediacodec.MediaCodecInfo getPreferredDecoderInfo(@NonNull List<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> decoderInfos,
                                                                                            @NonNull String mimeType) {
        com.google.android.exoplayer2.mediacodec.MediaCodecInfo selected = null;
        String preferredCodecName = null;
        if (preferredVideoCodecName != null && MimeTypes.isVideo(mimeType)) {
            preferredCodecName = preferredVideoCodecName;
        } else if (preferredAudioCodecName != null && MimeTypes.isAudio(mimeType)) {
            preferredCodecName = preferredAudioCodecName;
        } else if (mimeTypeToPreferredCodecNameMap != null) {
            preferredCodecName = mimeTypeToPreferredCodecNameMap.get(mimeType);
        }
        if (preferredCodecName != null) {
            selected = findCodecInfoByName(decoderInfos, preferredCodecName);
            if (selected == null) {
                int index = preferredCodecName.lastIndexOf(".secure");
                if (index > 0) {
                    selected = findCodecInfoByName(decoderInfos, preferredCodecName.substring(0, index));
                }
            }
        }
        Log.d(TAG, "Preferred decoder " + preferredCodecName + ", mimetype " + mimeType + ", selected " + (selected != null ? selected.name : null));
        return selected;
    }

    /**
     * Uses exact, case-sensitive matching on the decoder name, and the first match in list order
     * wins.
     */
    @Nullable
    private com.google.android.exoplayer2.mediacodec.MediaCodecInfo findCodecInfoByName(@NonNull List<com.google.android.exoplayer2.mediacodec.MediaCodecInfo> decoderInfos, @NonNull String codecName) {
        for (com.google.android.exoplayer2.mediacodec.MediaCodecInfo c : decoderInfos) {
            if (codecName.equals(c.name)) {
                return c;
            }
        }
        return null;
    }
}

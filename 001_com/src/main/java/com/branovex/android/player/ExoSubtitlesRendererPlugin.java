/*
 * Supplies the subtitle renderer for the player: a plugin whose builder accepts only the Subtitle
 * track type and produces an ExoPlayer TextRenderer. Decoders come from a private factory that
 * maps each sample MIME type to a decoder class loaded by reflection, so a decoder module left out
 * of the build just makes that format unsupported. For playback, cues flow from the TextRenderer
 * through the inner Output adapter into a SubtitleView, which is either taken from the player
 * view's subtitles component or created on the spot, and which is given the SDK's default caption
 * style. For capability queries, a renderer with no view is built instead, and its cues go
 * nowhere.
 */
package com.branovex.android.player;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.subtitles.SubtitlesStyle;
import com.branovex.android.views.SubtitlesViewComponent;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoder;
import com.google.android.exoplayer2.text.SubtitleDecoderFactory;
import com.google.android.exoplayer2.text.TextRenderer;
import com.google.android.exoplayer2.ui.SubtitleView;

import java.util.List;

public class ExoSubtitlesRendererPlugin implements TrackRendererPlugin {
    private static final String TAG = "DefaultSubtitles";

    /**
     * Shared by every renderer this plugin builds; formats are checked with supportsFormat before
     * createDecoder, and both use the same MIME lookup.
     */
    private SubtitleDecoderFactory subtitleDecoderFactory = new SubtitleDecoderFactory() {
        @Override
        public boolean supportsFormat(Format format) {
            // A format is supported only if its MIME type is known and the decoder class can be
            // loaded, so a null MIME type or a missing module both give false.
            return getDecoderClass(format.sampleMimeType) != null;
        }

        @Override
        public SubtitleDecoder createDecoder(Format format) {
            try {
                Class<?> clazz = getDecoderClass(format.sampleMimeType);
                if (clazz == null) {
                    // This exception is caught by the catch below and reaches the caller wrapped
                    // in an IllegalStateException, like any reflection failure.
                    throw new IllegalArgumentException("Attempted to create decoder for unsupported format");
                }
                // CEA-608 decoders need the MIME type and the accessibility channel passed to
                // their constructor. For example, "application/cea-608" with accessibilityChannel
                // 1 calls the (String, int) constructor with those two values. Every other decoder
                // uses its no-argument constructor.
                if (format.sampleMimeType.equals("application/cea-608") ||
                    format.sampleMimeType.equals("application/x-mp4-cea-608")) {
                    return clazz.asSubclass(SubtitleDecoder.class)
                        .getConstructor(String.class, int.class)
                        .newInstance(format.sampleMimeType, format.accessibilityChannel);
                }
                return clazz.asSubclass(SubtitleDecoder.class).getConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Unexpected error instantiating decoder", e);
            }
        }

        private Class<?> getDecoderClass(String mimeType) {
            if (mimeType == null) {
                return null;
            }
            try {
                // Each known MIME type maps to one decoder class. The two CEA-608 variants share a
                // class, and unknown types return null.
                switch (mimeType) {
                    case "text/vtt":
                        return Class.forName("com.google.android.exoplayer2.text.webvtt.WebvttDecoder");
                    case "application/ttml+xml":
                        return Class.forName("com.google.android.exoplayer2.text.ttml.RelaxedTtmlDecoder");
                    case "application/x-mp4-vtt":
                        return Class.forName("com.google.android.exoplayer2.text.webvtt.Mp4WebvttDecoder");
                    case "application/x-subrip":
                        return Class.forName("com.google.android.exoplayer2.text.subrip.SubripDecoder");
                    case "application/x-quicktime-tx3g":
                        return Class.forName("com.google.android.exoplayer2.text.tx3g.Tx3gDecoder");
                    case "application/cea-608":
                    case "application/x-mp4-cea-608":
                        return Class.forName("com.google.android.exoplayer2.text.cea.Cea608Decoder");
                    default:
                        return null;
                }
            } catch (ClassNotFoundException e) {
                // Expected if the app was built without the specific module.
                return null;
            }
        }
    };

    @NonNull
    @Override
    public TrackRendererBuilder create() {
        return new Builder();
    }

    /**
     * The builder for the text renderer component.
     */
    class Builder implements TrackRendererBuilder {

        @Override
        public boolean isTypeSupported(@NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
            // DRM configuration is ignored: subtitles are supported whether or not DRM is set.
            return type == Type.Subtitle;
        }

        @Override
        public boolean isDefault() {
            return false;
        }

        @Nullable
        @Override
        public RendererCapabilities getRendererCapabilities(@NonNull Context context, @NonNull Type type, @Nullable DrmConfiguration drmConfiguration) {
            if (isTypeSupported(type, drmConfiguration)) {
                // We pass null here, since we don't have the proper view etc. at this time.
                return createTextRenderer(null, null);
            }
            return null;
        }

        @Nullable
        @Override
        public TrackRendererContainer createRenderer(@NonNull Type type, @NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) {
            if (isTypeSupported(type, drmConfiguration)) {
                // Try to get the subtitle view from the current player view
                SubtitleView subtitleView = null;
                IPlayerView playerView = playerController.getPlayerView();
                // The view is looked up only when the player view is a PlayerView that holds a
                // subtitles component.
                if (playerView != null && playerView instanceof PlayerView) {
                    PlayerView pv = (PlayerView) playerView;
                    SubtitlesViewComponent component = pv.getComponent(SubtitlesViewComponent.class);
                    if (component != null) {
                        // The component's view must be a SubtitleView, or this cast throws
                        // ClassCastException.
                        subtitleView = (SubtitleView) component.getView();
                    }
                }
                if (subtitleView == null) {
                    Log.w(TAG, "Unable to get Subtitles view from the player view component, manually creating the view now! You can not use the SubtitlesViewComponent to access it!");
                    // A view created here is not registered with any component, which is what the
                    // warning above reports.
                    subtitleView = new SubtitleView(playerController.getContext());
                }

                // The default style is applied to whichever view was chosen, so it replaces any
                // style that was set on a component's view.
                subtitleView.setStyle(new CaptionStyleCompat(SubtitlesStyle.DEFAULT_FOREGROUND_COLOR, SubtitlesStyle.DEFAULT_BACKGROUND_COLOR, SubtitlesStyle.DEFAULT_WINDOW_COLOR, SubtitlesStyle.DEFAULT_EDGE_TYPE, SubtitlesStyle.DEFAULT_EDGE_COLOR, SubtitlesStyle.DEFAULT_TYPEFACE));
                // The renderer is bound to the main handler's looper, and the container also
                // carries the id of the view it draws into.
                return new TrackRendererContainer(createTextRenderer(subtitleView, playerController.getMainHandler().getLooper()), subtitleView.getId());
            }
            return null;
        }

        @NonNull
        private TextRenderer createTextRenderer(@Nullable SubtitleView subtitleView, @Nullable Looper looper) {
            return new TextRenderer(new ExoTextRenderer(subtitleView), looper, subtitleDecoderFactory);
        }


        /**
         * Adapts TextRenderer cue output to a SubtitleView. A null view makes every cue update a
         * no-op, which is what the capability-only renderer relies on.
         */
        private class ExoTextRenderer implements TextRenderer.Output {
            @Nullable
            private final SubtitleView subtitleView;

            ExoTextRenderer(@Nullable SubtitleView subtitleView) {
                this.subtitleView = subtitleView;
            }

            @Override
            public void onCues(@Nullable List<Cue> cues) {
                if (subtitleView != null) {
                    subtitleView.setCues(cues);
                }
            }
        }
    }
}

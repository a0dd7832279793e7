/*
 * Registers the SDK's default plugins under the id "default". These are five track-renderer
 * plugins, a subtitles renderer with its view plugin, and four player plugins, DASH and HLS among
 * them. The subtitle preview builder is set as well. The view plugin creates components that place
 * an ExoPlayer SubtitleView in the player view's root view under a fixed resource id.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.subtitles.ExoSubtitlesPreviewBuilder;
import com.branovex.android.views.SubtitlesViewComponent;
import com.branovex.logutils.Log;
import com.branovex.sdk.R;
import com.google.android.exoplayer2.ui.SubtitleView;

public final class DefaultPlayerPlugin extends Plugin {

    public static final int EXO_SUBTITLE_VIEW_ID = R.id.presto_exo_subtitle_view;

    @Override
    protected void register() {
        PlayerSDK.register(new ClearTrackRendererPlugin());
        PlayerSDK.register(new WidevineTrackRendererPlugin());
        PlayerSDK.register(new PlayreadyTrackRendererPlugin());
        PlayerSDK.register(new ClearkeyTrackRendererPlugin());
        PlayerSDK.register(new WiseplayTrackRendererPlugin());
        PlayerSDK.register(new ExoSubtitlesRendererPlugin());
        PlayerSDK.register(new ExoSubtitlesPlayerViewPlugin());
        // The preview builder is assigned to a static PlayerSDK field rather than registered, so
        // any later assignment replaces it.
        PlayerSDK.SUBTITLE_PREVIEW_BUILDER = new ExoSubtitlesPreviewBuilder();

        PlayerSDK.register(new DashPlayerPlugin());
        PlayerSDK.register(new HlsPlayerPlugin());
        PlayerSDK.register(new SmoothStreamingPlayerPlugin());
        PlayerSDK.register(new ExtractorPlayerPlugin());
    }

    @NonNull
    @Override
    public String getId() {
        return "default";
    }

    private static class ExoSubtitlesPlayerViewPlugin implements PlayerViewPlugin {
        @NonNull
        @Override
        public PlayerViewComponent create() {
            return new ExoSubtitlesViewComponentImpl();
        }

        @Override
        public String toString() {
            return "DefaultSubtitlesViewComponent";
        }
    }

    /**
     * Backs the subtitles component with ExoPlayer's SubtitleView. The view is created with the
     * player view's context, added to the player view's root view, identified by
     * EXO_SUBTITLE_VIEW_ID and kept at elevation 0. Margin requests are only logged.
     */
    private static class ExoSubtitlesViewComponentImpl extends SubtitlesViewComponent<SubtitleView> {

        private static final String TAG = "ExoSubtitlesViewComponentImpl";

        @Override
        public int getViewElevation() {
            return 0;
        }

        @Nullable
        @Override
        public Class id() {
            // The subtitle renderer finds this component through getComponent(SubtitlesViewComponent.class).
            return SubtitlesViewComponent.class;
        }

        @Override
        protected int getViewId() {
            return EXO_SUBTITLE_VIEW_ID;
        }

        @Nullable
        @Override
        protected SubtitleView createView(@NonNull PlayerView playerView) {
            return new SubtitleView(playerView.getContext());
        }

        @Override
        protected void attachView(@NonNull PlayerView playerView, @NonNull SubtitleView view) {
            playerView.getRootView().addView(view);
        }

        @Override
        public void setSubtitlesMargins(int top, int bottom, int left, int right) {
            Log.w(TAG, "Subtitles margins are not implemented");
        }
    }
}

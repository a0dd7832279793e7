package com.branovex.android.player.playlist;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.SdkConsts;
import com.branovex.android.player.AbrConfiguration;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerListener;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.VideoTrackQuality;

/**
 * Class for {@link PlayerController} holders, which supports different states and transitions between them.
 */
class ControllerHolder {

    /**
     * The {@link ControllerHolder} is in non-created state
     */
    static final int STATE_DESTROYED = 0;
    /**
     * The {@link ControllerHolder} is in created state but doesn't have any data loaded
     */
    static final int STATE_CREATED = 1;
    /**
     * The {@link ControllerHolder} have loaded data and ready for playback
     */
    static final int STATE_LOADED = 2;
    /**
     * The {@link ControllerHolder} doesn't have any loaded data, but still keeps
     * its {@link PlayerController} so that it can be loaded again.
     */
    static final int STATE_RELEASED = 3;

    @NonNull
    private final Context context;
    @Nullable
    private final MultiControllerPlaylist.PlaylistListener listener;
    /**
     * Bound to the looper of the thread that constructs the holder. Error callbacks are delivered
     * there.
     */
    private final Handler callbackHandler = new Handler();
    private final boolean playBackground;

    @Nullable
    private PlayerController controller;
    @Nullable
    PlayerConfig loadedConfig;
    private int state;
    @Nullable
    private VideoTrackQuality previousVideoQuality;
    @Nullable
    private AudioTrack previousAudioTrack;
    @Nullable
    private SubtitleTrack previousSubtitleTrack;
    int itemChangeFlags;

    ControllerHolder(@NonNull Context context, @Nullable MultiControllerPlaylist.PlaylistListener listener, boolean playBackground) {
        this.context = context;
        this.listener = listener;
        this.controller = null;
        this.loadedConfig = null;
        this.previousVideoQuality = null;
        this.previousAudioTrack = null;
        this.previousSubtitleTrack = null;
        this.playBackground = playBackground;
        state = STATE_DESTROYED;
    }

    /**
     * Swaps the internal states of {@link ControllerHolder}.
     *
     * @param anotherHolder the holder to swap the state with
     */
    void swap(@NonNull ControllerHolder anotherHolder) {
        // Listeners are detached before the exchange. Each playerListener reads its own holder's
        // fields, so it must not stay on the controller that moves to the other holder.
        if (controller != null)
            controller.removePlayerListener(playerListener);
        if (anotherHolder.controller != null)
            anotherHolder.controller.removePlayerListener(anotherHolder.playerListener);
        PlayerController tmpController = controller;
        controller = anotherHolder.controller;
        anotherHolder.controller = tmpController;

        int tmpState = state;
        state = anotherHolder.state;
        anotherHolder.state = tmpState;

        PlayerConfig tmpCfg = loadedConfig;
        loadedConfig = anotherHolder.loadedConfig;
        anotherHolder.loadedConfig = tmpCfg;

        VideoTrackQuality tmpQuality = previousVideoQuality;
        previousVideoQuality = anotherHolder.previousVideoQuality;
        anotherHolder.previousVideoQuality = tmpQuality;

        AudioTrack tmpAudioTrack = previousAudioTrack;
        previousAudioTrack = anotherHolder.previousAudioTrack;
        anotherHolder.previousAudioTrack = tmpAudioTrack;

        SubtitleTrack tmpSubtitleTrack = previousSubtitleTrack;
        previousSubtitleTrack = anotherHolder.previousSubtitleTrack;
        anotherHolder.previousSubtitleTrack = tmpSubtitleTrack;

        int tmpItemFlags = itemChangeFlags;
        itemChangeFlags = anotherHolder.itemChangeFlags;
        anotherHolder.itemChangeFlags = tmpItemFlags;

        // Only LOADED holders get their listener back, matching load(), which is the only place
        // one is added.
        if (state == STATE_LOADED)
            controller.addPlayerListener(playerListener);
        if (anotherHolder.state == STATE_LOADED)
            anotherHolder.controller.addPlayerListener(anotherHolder.playerListener);
    }

    /**
     * Sets the flags which control what is carried over from the currently playing
     * {@link PlayerController} when this holder loads a new configuration.
     *
     * @param itemChangeFlags the flags to set
     */
    void setItemChangeFlags(int itemChangeFlags) {
        this.itemChangeFlags = itemChangeFlags;
    }

    /**
     * Returns the {@link PlayerController} instance,loaded to this holder.
     *
     * @return the loaded {@link PlayerController} instance
     */
    @Nullable PlayerController get() {
        return controller;
    }

    /**
     * Gets the state of this {@link ControllerHolder}
     *
     * @return the state
     */
    int getState() {
        return state;
    }

    /**
     * Sets the {@link PlayerController} instance and it's state to this {@link ControllerHolder}.
     *
     * @param controller the instance to set
     * @param state      the state to set
     */
    void set(@Nullable PlayerController controller, int state) {
        // The current controller is released and destroyed before the new one is taken over. A
        // CREATED controller is not destroyed by destroy().
        destroy();
        this.controller = controller;
        this.state = state;
    }

    /**
     * Create the  {@link PlayerController} and set the {@link ControllerHolder} to {@link #STATE_CREATED} state.
     */
    void create() {
        // No-op in every state but DESTROYED, so repeated calls keep the same controller.
        if (state == STATE_DESTROYED) {
            controller = createController();
            state = STATE_CREATED;
            loadedConfig = null;
            if (listener != null)
                listener.onControllerCreate(controller);
        }
    }

    /**
     * Override this method to provide your own subtype of controller
     *
     * @return the instance of controller
     */
    protected PlayerController createController() {
        return new PlayerController(context) {
            @Override
            protected int getControllerRegisterViewType() {
                return 2;
            }
        };
    }

    /**
     * Load configuration to the {@link PlayerController}, the source of configuration can be the external and/or
     * another internal {@link PlayerController}.
     *
     * @param config        the model with configuration to load
     * @param oldController the {@link PlayerController} instance, which currently is playing.
     */
    void load(@NonNull PlayerConfig config, @Nullable PlayerController oldController) {
        // Only CREATED or RELEASED holders load. A LOADED holder is not reopened, and a DESTROYED
        // one has no controller.
        if (state == STATE_CREATED || state == STATE_RELEASED) {
            // The caller's config object is stored, not the built copy. ControllerPool finds
            // holders by reference against it.
            loadedConfig = config;
            PlayerConfig.Builder builder = new PlayerConfig.Builder(config);
            if (oldController != null) {
                // A prepared item must not be heard over the playing one. It either waits paused
                // or plays muted.
                if (!playBackground)
                    builder.autoPlay(false);
                else {
                    builder.volume(0);
                }
                // keep the manually selected video quality
                if ((itemChangeFlags & MultiControllerPlaylist.KEEP_VIDEO_QUALITY) == MultiControllerPlaylist.KEEP_VIDEO_QUALITY && oldController.getVideoQualityMode() == SdkConsts.VIDEO_QUALITY_MANUAL)
                    previousVideoQuality = oldController.getVideoQuality();
                // keep the audio track
                if ((itemChangeFlags & MultiControllerPlaylist.KEEP_AUDIO_TRACK) == MultiControllerPlaylist.KEEP_AUDIO_TRACK)
                    previousAudioTrack = oldController.getAudioTrack();
                // keep the subtitle track
                if ((itemChangeFlags & MultiControllerPlaylist.KEEP_SUBTITLE_TRACK) == MultiControllerPlaylist.KEEP_SUBTITLE_TRACK)
                    previousSubtitleTrack = oldController.getSubtitleTrack();
                // start from the current bitrate estimate
                if ((itemChangeFlags & MultiControllerPlaylist.KEEP_BANDWIDTH_ESTIMATE) == MultiControllerPlaylist.KEEP_BANDWIDTH_ESTIMATE) {
                    long bitrateEstimate = oldController.getBitrateEstimate();
                    // A non-positive estimate leaves the ABR configuration unchanged. An existing
                    // one is copied before maxInitialBitrate is changed.
                    if (bitrateEstimate > 0) {
                        AbrConfiguration.Builder abrConfigurationBuidler = (config.abrConfiguration == null) ? new AbrConfiguration.Builder() : new AbrConfiguration.Builder(config.abrConfiguration);
                        builder.abrConfiguration(abrConfigurationBuidler.maxInitialBitrate(bitrateEstimate).get());
                    }
                }
                // keep the trickplay settings
                if ((itemChangeFlags & MultiControllerPlaylist.KEEP_TRICKPLAY_CONFIG) == MultiControllerPlaylist.KEEP_TRICKPLAY_CONFIG) {
                    builder.enableTrickplayMode(oldController.isTrickplayMode());
                    builder.trickplayConfiguration(oldController.getTrickplayConfiguration());
                }
            }
            config = builder.get();
            // The listener may replace the config. A null result keeps the built one.
            if (listener != null) {
                PlayerConfig newCfg = listener.onControllerLoad(config, controller);
                if (newCfg != null) {
                    config = newCfg;
                }
            }
            // Attached before open() so model and error events raised while opening are not
            // missed.
            controller.addPlayerListener(playerListener);
            controller.open(config);
            state = STATE_LOADED;
        }
    }

    /**
     * Releases the data, loaded to the internal {@link PlayerController}
     */
    void release() {
        // Only a LOADED holder is released. The controller is kept, so load() can reuse it.
        if (state == STATE_LOADED) {
            // The listener is told before the controller releases, while it still holds its data.
            if (listener != null)
                listener.onControllerRelease(controller);
            loadedConfig = null;
            controller.removePlayerListener(playerListener);
            controller.release();
            state = STATE_RELEASED;
        }
    }

    /**
     * Destroys this {@link PlayerController}, which automatically does the full {@link #release()}, before the destroy.
     */
    void destroy() {
        // A LOADED holder first becomes RELEASED, so it then falls through to destruction. A
        // CREATED holder stays CREATED.
        release();
        if (state == STATE_RELEASED) {
            if (listener != null)
                listener.onControllerDestroy(controller);
            controller.destroy();
            state = STATE_DESTROYED;
            controller = null;
        }
    }

    @NonNull
    private PlayerListener playerListener = new AbstractPlayerListener() {
        @Override
        public void onError(@NonNull BranovexPlayerException exception) {
            controllerError(exception);
        }

        @Override
        public void onPlayerModelChanged() {
            super.onPlayerModelChanged();
            // Pending selections are applied on the first model change after load and then
            // cleared, whether or not a match was found.
            if (previousVideoQuality != null) {
                VideoTrackQuality videoTrackQuality = null;
                long bitrateDiff = Long.MAX_VALUE;
                // Picks the quality with the nearest bitrate, and the first one wins on ties. For
                // example, with a previous bitrate of 3000000 and candidates 1000000, 2500000 and
                // 4000000, the differences are 2000000, 500000 and 1000000, so 2500000 is chosen.
                for (VideoTrackQuality quality : controller.getVideoQualities()) {
                    long currBitratesDiff = Math.abs(quality.getBitrate() - previousVideoQuality.getBitrate());
                    if (currBitratesDiff < bitrateDiff) {
                        bitrateDiff = currBitratesDiff;
                        videoTrackQuality = quality;
                    }
                }
                if (videoTrackQuality != null) {
                    controller.setVideoQuality(videoTrackQuality);
                }
                previousVideoQuality = null;
            }
            if (previousAudioTrack != null) {
                // Tracks match on exact language only, and the first match wins. A null language
                // skips the search.
                if (previousAudioTrack.getLanguage() != null) {
                    for (AudioTrack audioTrack : controller.getAudioTracks()) {
                        if (previousAudioTrack.getLanguage().equals(audioTrack.getLanguage())) {
                            controller.setAudioTrack(audioTrack);
                            break;
                        }
                    }
                }
                previousAudioTrack = null;
            }
            if (previousSubtitleTrack != null) {
                if (previousSubtitleTrack.getLanguage() != null) {
                    for (SubtitleTrack subtitleTrack : controller.getSubtitleTracks()) {
                        if (previousSubtitleTrack.getLanguage().equals(subtitleTrack.getLanguage())) {
                            controller.setSubtitleTrack(subtitleTrack);
                            break;
                        }
                    }
                }
                previousSubtitleTrack = null;
            }
        }
    };

    private void controllerError(@NonNull final BranovexPlayerException exception) {
        if (listener != null)
            callbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Controller and config are read when the runnable runs, not when the error
                    // occurred. After a release, loadedConfig is null.
                    listener.onControllerError(controller, exception, loadedConfig);
                }
            });
    }
}

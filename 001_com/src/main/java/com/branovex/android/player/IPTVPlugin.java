/*
 * Registers clear IPTV playback with PlayerSDK under the id "clear-iptv". The constructor settings
 * are held until register() runs, which then builds an IPTVPlayerPlugin, copies queue size,
 * discontinuity threshold and keyframe gating into it, and registers it. When playback goes
 * through Exo, a clear track renderer plugin and a controller plugin are registered first, and the
 * controller plugin gives each controller an IPTVComponent bound to the same player plugin.
 */
package com.branovex.android.player;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;

import java.lang.ref.WeakReference;

/**
 * Plugin for clear IPTV playback.
 */
public class IPTVPlugin extends Plugin {
    public static final int DEFAULT_RTP_QUEUE_SIZE = 2000;
    public static final long DEFAULT_DISCONTINUITY_THRESHOLD = 10_000_000;

    private IPTVPlayerPlugin playerPlugin;
    private ClearTrackRendererPlugin clearTrackRendererPlugin;
    private boolean playsClearWithExo;

    private int rtpQueueSizeInPackets;

    //Shared memory
    private boolean doesAudioUseSharedMemory = false;
    private boolean doesVideoUseSharedMemory = true;
    private int videoSharedMemorySizeInBytes = 2 * 1024 * 1024;
    private int audioSharedMemorySizeInBytes = 512 * 1024;

    private long discontinuityThreshold;

    private boolean ignorDataTillVideoKeyframe;

    /**
     * Defaults: Exo playback, keyframe gating on, and the public queue and threshold constants.
     */
    public IPTVPlugin() {
        playsClearWithExo = true;
        rtpQueueSizeInPackets = DEFAULT_RTP_QUEUE_SIZE;
        discontinuityThreshold = DEFAULT_DISCONTINUITY_THRESHOLD;
        ignorDataTillVideoKeyframe = true;
    }

    public IPTVPlugin(boolean playsClearWithExo, boolean ignorDataTillVideoKeyframe, int rtpQueueSizeInPackets, long discontinuityThreshold) {
        this.playsClearWithExo = playsClearWithExo;
        this.ignorDataTillVideoKeyframe = ignorDataTillVideoKeyframe;
        this.rtpQueueSizeInPackets = rtpQueueSizeInPackets;
        this.discontinuityThreshold = discontinuityThreshold;
    }

    @NonNull
    @Override
    public String getId() {
        return "clear-iptv";
    }

    @Override
    protected void register() {
        // The player plugin is created here rather than in the constructor, so settings passed
        // earlier are all applied at once.
        playerPlugin = new IPTVPlayerPlugin(playsClearWithExo);
        playerPlugin.setRtpQueueSizeInPackets(rtpQueueSizeInPackets);
        playerPlugin.setDiscontiniuityThreshold(discontinuityThreshold);
        playerPlugin.setIgnoreDataTillVideoKeyframe(ignorDataTillVideoKeyframe);

        if(playsClearWithExo) {
            clearTrackRendererPlugin = new ClearTrackRendererPlugin();
            PlayerSDK.register(clearTrackRendererPlugin);

            PlayerSDK.register(new ControllerPlugin(playerPlugin));
        }
        PlayerSDK.register(playerPlugin);
    }

    /**
     * Holds the player plugin weakly; it stays reachable through the outer plugin's playerPlugin
     * field while that plugin is alive.
     */
    private static final class ControllerPlugin implements PlayerControllerPlugin {

        private WeakReference<IPTVPlayerPlugin> iptvPlayerPlugin;

        public ControllerPlugin(@NonNull IPTVPlayerPlugin iptvPlayerPlugin) {
            this.iptvPlayerPlugin = new WeakReference<>(iptvPlayerPlugin);
        }

        @Nullable
        @Override
        public Component create(@NonNull PlayerController controller) {
            // A new component is created for each controller, all sharing the one player plugin.
            return new IPTVComponent(iptvPlayerPlugin.get());
        }
    }
}

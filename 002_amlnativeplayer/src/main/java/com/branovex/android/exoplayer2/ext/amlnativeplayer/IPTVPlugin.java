/*
 * Registers IPTV playback with PlayerSDK. register() configures an IPTVPlayerPlugin with the RTP
 * queue size, discontinuity threshold and keyframe option, then registers either a clear track
 * renderer plugin plus a controller plugin, or the AML track renderer plugin. The player plugin is
 * registered last in both cases. The no-argument constructor picks the defaults: clear playback
 * with ExoPlayer, a 2000-packet queue, a threshold of 10,000,000 and skipping data until a video
 * keyframe.
 */
package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.player.ClearTrackRendererPlugin;
import com.branovex.android.player.IPTVPlayerPlugin;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

import java.lang.ref.WeakReference;

public class IPTVPlugin extends Plugin {
    private static final int DEFAULT_RTP_QUEUE_SIZE = 2000;
    /**
     * 10 * 1_000_000 evaluates to 10,000,000, in whatever unit setDiscontiniuityThreshold expects.
     */
    private static final long DEFAULT_DISCONTINUITY_THRESHOLD = 10 * 1_000_000;

    private boolean playsClearWithExo;
    private IPTVPlayerPlugin playerPlugin;
    private ClearTrackRendererPlugin clearTrackRendererPlugin;

    /**
     * No constructor sets these, so the AML track renderer plugin always gets video shared memory
     * on with 2097152 bytes and audio shared memory off with 524288 bytes.
     */
    private boolean doesAudioUseSharedMemory = false;
    private boolean doesVideoUseSharedMemory = true;
    private AmlTrackRendererPlugin amlTrackRendererPlugin;

    private int videoSharedMemorySizeInBytes = 2097152;
    private int audioSharedMemorySizeInBytes = 524288;

    private boolean ignorDataTillVideoKeyframe;

    private int rtpQueueSizeInPackets;
    private long discontinuityThreshold;

    public IPTVPlugin(boolean playsClearWithExo, boolean ignoreDataTillVideoKeyFrame, int rtpQueueSizeInPackets, long discontinuityThreshold)
    {
        this.playsClearWithExo = playsClearWithExo;
        this.ignorDataTillVideoKeyframe = ignoreDataTillVideoKeyFrame;
        this.rtpQueueSizeInPackets = rtpQueueSizeInPackets;
        this.discontinuityThreshold = discontinuityThreshold;

    }

    public IPTVPlugin() {
        this.playsClearWithExo = true;
        this.rtpQueueSizeInPackets = DEFAULT_RTP_QUEUE_SIZE;
        this.discontinuityThreshold = DEFAULT_DISCONTINUITY_THRESHOLD;
        this.ignorDataTillVideoKeyframe = true;

    }

    @Override
    protected void register() {
        amlTrackRendererPlugin = new AmlTrackRendererPlugin(doesVideoUseSharedMemory, doesAudioUseSharedMemory,
            videoSharedMemorySizeInBytes, audioSharedMemorySizeInBytes);
        playerPlugin = new IPTVPlayerPlugin(playsClearWithExo);
        playerPlugin.setRtpQueueSizeInPackets(rtpQueueSizeInPackets);
        playerPlugin.setDiscontiniuityThreshold(discontinuityThreshold);
        playerPlugin.setIgnoreDataTillVideoKeyframe(ignorDataTillVideoKeyframe);

        // Clear playback goes through ExoPlayer renderers; otherwise the AML renderers are used
        if (playsClearWithExo) {
            clearTrackRendererPlugin = new ClearTrackRendererPlugin();
            PlayerSDK.register(clearTrackRendererPlugin);
            // The controller plugin, and with it IPTVComponent, is registered only on the clear
            // path, so dispatcher and transfer-listener forwarding happens only in that mode.
            PlayerSDK.register(new ControllerPlugin(playerPlugin));
        } else {
            PlayerSDK.register(amlTrackRendererPlugin);
        }
        PlayerSDK.register(playerPlugin);

    }

    private static final class ControllerPlugin implements PlayerControllerPlugin {
        /**
         * Weak: create() passes get(), which may be null, and the resulting IPTVComponent then
         * ignores its setter calls.
         */
        private WeakReference<IPTVPlayerPlugin> iptvPlayerPlugin;

        public ControllerPlugin(IPTVPlayerPlugin iptvPlayerPlugin) {
            this.iptvPlayerPlugin = new WeakReference<>(iptvPlayerPlugin);
        }

        @Nullable
        @Override
        public Component create(PlayerController playerController) {
            return new IPTVComponent(iptvPlayerPlugin.get());
        }
    }

    @NonNull
    @Override
    public String getId() {
        return "clear-iptv";
    }
}

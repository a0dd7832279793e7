/*
 * Registers the AML playback pieces with PlayerSDK: register() builds a track renderer plugin from
 * the shared-memory settings and an AmLogicPlayerPlugin with the RTP queue size, registers both,
 * then registers a controller plugin that hands both to each AmlComponent it creates. All settings
 * are fixed at construction, so they must be chosen before register() runs.
 */
package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.android.Plugin;
import com.branovex.android.player.AmLogicPlayerPlugin;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;

import java.lang.ref.WeakReference;

public class AmlPlugin extends Plugin {
    private static final int DEFAULT_RTP_QUEUE_SIZE = 2000;

    private AmLogicPlayerPlugin amLogicPlayerPlugin;
    private boolean doesAudioUseSharedMemory = false;
    private boolean doesVideoUseSharedMemory = true;
    private AmlTrackRendererPlugin amlTrackRendererPlugin;

    /**
     * Both constructors overwrite these initial values; for scale, 2097152 bytes is 2 MiB for
     * video and 524288 bytes is 512 KiB for audio.
     */
    private int videoSharedMemorySizeInBytes = 2097152;
    private int audioSharedMemorySizeInBytes = 524288;
    private int rtpQueueSizeInPackets = DEFAULT_RTP_QUEUE_SIZE;


    public AmlPlugin(boolean doesVideoUseSharedMemory, boolean doesAudioUseSharedMemory,
                     int videoSharedMemorySizeInBytes, int audioSharedMemorySizeInBytes) {
        // Delegates with DEFAULT_RTP_QUEUE_SIZE, so this form always queues 2000 packets.
        this(doesVideoUseSharedMemory, doesAudioUseSharedMemory, videoSharedMemorySizeInBytes, audioSharedMemorySizeInBytes, DEFAULT_RTP_QUEUE_SIZE);

    }



    public AmlPlugin(boolean doesVideoUseSharedMemory, boolean doesAudioUseSharedMemory,
                     int videoSharedMemorySizeInBytes, int audioSharedMemorySizeInBytes, int rtpQueueSizeInPackets) {
        this.doesAudioUseSharedMemory = doesAudioUseSharedMemory;
        this.doesVideoUseSharedMemory = doesVideoUseSharedMemory;

        this.videoSharedMemorySizeInBytes = videoSharedMemorySizeInBytes;
        this.audioSharedMemorySizeInBytes = audioSharedMemorySizeInBytes;
        this.rtpQueueSizeInPackets = rtpQueueSizeInPackets;
    }

    @Override
    protected void register() {
        amlTrackRendererPlugin = new AmlTrackRendererPlugin(doesVideoUseSharedMemory, doesAudioUseSharedMemory,
            videoSharedMemorySizeInBytes, audioSharedMemorySizeInBytes);
        amLogicPlayerPlugin = new AmLogicPlayerPlugin();
        amLogicPlayerPlugin.setRtpQueueSizeInPackets(rtpQueueSizeInPackets);
        PlayerSDK.register(amlTrackRendererPlugin);
        PlayerSDK.register(amLogicPlayerPlugin);


        // Runs after both plugins are built because the controller plugin captures them; it holds
        // them only weakly, while this object's fields keep them strongly reachable.
        PlayerSDK.register(new ControllerPlugin(amLogicPlayerPlugin,amlTrackRendererPlugin));

    }

    @NonNull
    @Override
    public String getId() {
        return "aml";
    }

    private static final class ControllerPlugin implements PlayerControllerPlugin {
        /**
         * Weak references: create() passes on whatever get() returns, which becomes null once
         * nothing else holds the plugin strongly, for example if this AmlPlugin itself is no
         * longer reachable.
         */
        private WeakReference<AmlTrackRendererPlugin> amlTrackRendererPlugin;
        private WeakReference<AmLogicPlayerPlugin> amLogicPlayerPlugin;

        public ControllerPlugin(AmLogicPlayerPlugin amLogicPlayerPlugin, AmlTrackRendererPlugin amlTrackRendererPlugin) {
            this.amlTrackRendererPlugin = new WeakReference<>(amlTrackRendererPlugin);
            this.amLogicPlayerPlugin = new WeakReference<>(amLogicPlayerPlugin);
        }

        @Nullable
        @Override
        public Component create(PlayerController playerController) {
            return new AmlComponent(amlTrackRendererPlugin.get(), amLogicPlayerPlugin.get());
        }
    }
}

package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.TrackRendererPlugin;
import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;

/**
 * Every create() call returns a new builder. It copies the dispatcher and memory settings this
 * plugin holds at that moment.
 */
public class AmlTrackRendererPlugin implements TrackRendererPlugin {
    @Nullable
    private IptvAnalyticsListener.EventDispatcher dispatcher;

    private boolean doesAudioUseSharedMemory = false;
    private boolean doesVideoUseSharedMemory = true;
    private int videoSharedMemorySizeInBytes = 2097152;
    private int audioSharedMemorySizeInBytes = 524288;

    /**
     * Keeps the defaults: video uses shared memory of 2097152 bytes, audio does not (524288 bytes
     * if enabled).
     */
    public AmlTrackRendererPlugin() {
        this(null);
    }

    public AmlTrackRendererPlugin(@Nullable IptvAnalyticsListener.EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /**
     * @param doesVideoUseSharedMemory True if Video on this device uses shared memory input mode
     * @param doesAudioUseSharedMemory True if Audio on this device uses shared memory input mode
     * @param videoSharedMemorySizeInBytes The size of video shared memory, if applicable
     * @param audioSharedMemorySizeInBytes The size of audio shared memory, if applicable
     */
    public AmlTrackRendererPlugin(boolean doesVideoUseSharedMemory, boolean doesAudioUseSharedMemory,
        int videoSharedMemorySizeInBytes, int audioSharedMemorySizeInBytes){
        // This constructor leaves the dispatcher null; setDispatcher can supply it later.
        this.doesVideoUseSharedMemory = doesVideoUseSharedMemory;
        this.doesAudioUseSharedMemory = doesAudioUseSharedMemory;
        this.videoSharedMemorySizeInBytes = videoSharedMemorySizeInBytes;
        this.audioSharedMemorySizeInBytes = audioSharedMemorySizeInBytes;
    }

    /**
     * Affects only builders created after this call, because each builder keeps its own final
     * copy.
     */
    public void setDispatcher(@Nullable IptvAnalyticsListener.EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @NonNull
    @Override
    public TrackRendererBuilder create() {
        return new AmlTrackRendererBuilder(dispatcher,
            doesVideoUseSharedMemory,doesAudioUseSharedMemory,
            videoSharedMemorySizeInBytes, audioSharedMemorySizeInBytes);
    }
}

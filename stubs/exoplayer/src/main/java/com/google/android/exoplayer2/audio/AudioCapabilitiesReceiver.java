// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.annotation.Nullable;

/** Follows the HDMI audio plug broadcasts and reports changed {@link AudioCapabilities}. */
public final class AudioCapabilitiesReceiver {

    /** Told when the capabilities change. */
    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context context;
    private final Listener listener;
    @Nullable
    private BroadcastReceiver receiver;
    @Nullable
    private AudioCapabilities audioCapabilities;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.context = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    /** Starts following the broadcasts and returns the current capabilities. */
    public AudioCapabilities register() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (isInitialStickyBroadcast()) {
                        return;
                    }
                    onNewCapabilities(AudioCapabilities.getCapabilities(intent));
                }
            };
        }
        Intent stickyIntent = context.registerReceiver(receiver,
                new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        audioCapabilities = AudioCapabilities.getCapabilities(stickyIntent);
        return audioCapabilities;
    }

    /** Stops following the broadcasts. */
    public void unregister() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void onNewCapabilities(AudioCapabilities newCapabilities) {
        if (!newCapabilities.equals(audioCapabilities)) {
            audioCapabilities = newCapabilities;
            listener.onAudioCapabilitiesChanged(newCapabilities);
        }
    }
}

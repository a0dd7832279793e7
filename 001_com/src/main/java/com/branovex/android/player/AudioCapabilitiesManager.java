/*
 * Keeps one shared instance that registers for audio capability updates and caches the latest
 * reported capabilities, which the change callback overwrites.
 */
package com.branovex.android.player;

import android.content.Context;

import com.branovex.android.PlayerSDK;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioCapabilitiesReceiver;

/**
 * Keeps track of the current audio capabilities of the device.
 */
public class AudioCapabilitiesManager implements AudioCapabilitiesReceiver.Listener {

    private static AudioCapabilitiesManager instance = null;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    private AudioCapabilities audioCapabilities;

    public static AudioCapabilitiesManager getInstance(Context context) {
        // Creation is lazy and unsynchronized; only the context from the first call is used, and
        // later arguments are ignored.
        if (instance == null) {
            instance = new AudioCapabilitiesManager(context);
        }
        return instance;
    }

    private AudioCapabilitiesManager(Context context) {
        // A null context falls back to the SDK-wide context.
        if (context == null) {
            context = PlayerSDK.getContext();
        }
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(
                context.getApplicationContext(), this);
        // The value from register() fills the cache before any change event arrives.
        audioCapabilities = audioCapabilitiesReceiver.register();
    }


    public AudioCapabilities getAudioCapabilities() {
        return audioCapabilities;
    }

    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        this.audioCapabilities = audioCapabilities;
    }
}

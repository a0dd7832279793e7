// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2;

/** Fork: hooks called by {@link AudioFocusManagerProxy} when the audio focus changes. */
public class AudioFocusCallback {

    /** Called with the AudioManager.AUDIOFOCUS_* value of every focus change. */
    public void onAudioFocusChange(int focusChange) {
    }

    /** Called when a focus request was refused. */
    public void onAudioFocusRequestFailed() {
    }
}

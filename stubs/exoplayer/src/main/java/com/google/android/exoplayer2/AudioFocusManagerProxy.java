// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.audio.AudioAttributes;

/**
 * Fork: requests and gives up the audio focus for a player. While the focus is lost for good the
 * player is paused; a transient loss pauses it until the focus comes back; "may duck" lowers the
 * volume multiplier to {@link #VOLUME_MULTIPLIER_DUCK}. Without audio attributes nothing is done.
 */
public class AudioFocusManagerProxy {

    /** Told whenever the volume multiplier changes. */
    public interface VolumeMultiplayerListener {
        void onVolumeMultiplier(float volumeMultiplier);
    }

    public static final float VOLUME_MULTIPLIER_DUCK = 0.2f;
    public static final float VOLUME_MULTIPLIER_DEFAULT = 1.0f;

    private final ExoPlayer player;
    @Nullable
    private final AudioManager audioManager;
    private final VolumeMultiplayerListener volumeListener;
    @Nullable
    private final AudioAttributes audioAttributes;
    @Nullable
    private final AudioFocusCallback callback;
    private final AudioManager.OnAudioFocusChangeListener focusListener = this::onFocusChange;
    @Nullable
    private AudioFocusRequest focusRequest;
    private boolean hasFocus;
    private boolean pausedForTransientLoss;
    private float volumeMultiplier = VOLUME_MULTIPLIER_DEFAULT;
    private boolean released;

    public AudioFocusManagerProxy(ExoPlayer player, Context context,
            VolumeMultiplayerListener volumeListener, @Nullable AudioAttributes audioAttributes,
            @Nullable AudioFocusCallback callback) {
        this.player = player;
        this.audioManager = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        this.volumeListener = volumeListener;
        this.audioAttributes = audioAttributes;
        this.callback = callback;
    }

    public float getVolumeMultiplier() {
        return volumeMultiplier;
    }

    /** Requests the focus when the player should play and is not idle; gives it up when idle. */
    public void updateAudioFocus(Boolean playWhenReady, int playerState) {
        if (released || audioAttributes == null || audioManager == null) {
            return;
        }
        if (playerState == Player.STATE_IDLE) {
            abandonAudioFocus();
        } else if (playWhenReady != null && playWhenReady && !hasFocus) {
            requestAudioFocus();
        }
    }

    public void abandonAudioFocus() {
        if (audioManager == null || !hasFocus) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) {
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }
        hasFocus = false;
        pausedForTransientLoss = false;
        setVolumeMultiplier(VOLUME_MULTIPLIER_DEFAULT);
    }

    public void release() {
        abandonAudioFocus();
        released = true;
    }

    private void requestAudioFocus() {
        int result;
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes.getAudioAttributesV21())
                        .setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener(focusListener)
                        .build();
            }
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            result = audioManager.requestAudioFocus(focusListener, C.STREAM_TYPE_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        hasFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!hasFocus && callback != null) {
            callback.onAudioFocusRequestFailed();
        }
    }

    private void onFocusChange(int focusChange) {
        if (released) {
            return;
        }
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                hasFocus = true;
                setVolumeMultiplier(VOLUME_MULTIPLIER_DEFAULT);
                if (pausedForTransientLoss) {
                    pausedForTransientLoss = false;
                    player.setPlayWhenReady(true);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                setVolumeMultiplier(VOLUME_MULTIPLIER_DUCK);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player.getPlayWhenReady()) {
                    pausedForTransientLoss = true;
                    player.setPlayWhenReady(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                pausedForTransientLoss = false;
                player.setPlayWhenReady(false);
                abandonAudioFocus();
                break;
            default:
                break;
        }
        if (callback != null) {
            callback.onAudioFocusChange(focusChange);
        }
    }

    private void setVolumeMultiplier(float multiplier) {
        if (volumeMultiplier == multiplier) {
            return;
        }
        volumeMultiplier = multiplier;
        volumeListener.onVolumeMultiplier(multiplier);
    }
}

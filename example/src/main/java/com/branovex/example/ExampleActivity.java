/*
 * onCreate starts the SDK and waits for it on a side thread. It then binds the controls to the
 * player view, adds a logging listener to the view's controller and opens the URL if the intent
 * has one. onStart, onResume and onStop pass the lifecycle on to the view's delegate.
 */
package com.branovex.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.branovex.android.PlayerSDK;
import com.branovex.android.player.AbstractPlayerListener;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.branovex.sdk.playerui.PlayerControllerView;

/**
 * Plays the stream given as the extra {@link #EXTRA_URL}, with the SDK's player controls, and logs, under the tag "Example", what
 * the SDK reports: its initialisation, the player states, the tracks and the errors.
 */
public class ExampleActivity extends Activity {

    public static final String EXTRA_URL = "url";
    static final String TAG = "Example";

    private PlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PlayerSDK.init(getApplicationContext());
        // The wait runs on its own thread, so onCreate goes on to build the view without waiting
        // for the SDK.
        new Thread(() -> {
            try {
                PlayerSDK.waitForInitialization();
                Log.i(TAG, "SDK initialised");
            } catch (Throwable e) {
                Log.i(TAG, "SDK init failed: " + e.getMessage()
                        + (e.getCause() != null ? " (" + e.getCause().getMessage() + ")" : ""));
            }
        }).start();

        setContentView(R.layout.activity_example);
        playerView = findViewById(R.id.player_view);
        // The same controller is captured by the listener below, which reads position, duration
        // and tracks from it.
        final PlayerController playerController = playerView.getPlayerController();
        PlayerControllerView controls = findViewById(R.id.player_controls);
        controls.bind(playerView);
        playerController.addPlayerListener(new AbstractPlayerListener() {
            @Override
            public void onStateChanged(@NonNull PlayerController.State state) {
                // The value is logged with the unit "us"; the listener reads the position and
                // duration at the moment each state change arrives.
                Log.i(TAG, "state: " + state + " at " + playerController.getPosition() + " of "
                        + playerController.getDuration() + " us");
            }

            @Override
            public void onPlayerModelChanged() {
                Log.i(TAG, "video tracks: " + playerController.getVideoTracks());
                Log.i(TAG, "audio tracks: " + playerController.getAudioTracks());
                Log.i(TAG, "subtitle tracks: " + playerController.getSubtitleTracks());
            }

            @Override
            public void onError(@NonNull BranovexPlayerException e) {
                Log.i(TAG, "error: " + e);
            }

            @Override
            public void onFatalErrorOccurred(@NonNull BranovexPlayerException e) {
                Log.i(TAG, "fatal error: " + e);
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        // Without the extra, nothing is opened; the SDK still initialises and the listener stays
        // attached.
        if (url != null) {
            playerController.open(new PlayerConfig.Builder(url).get());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerView.getLifecycleDelegate().start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        playerView.getLifecycleDelegate().resume();
    }

    @Override
    protected void onStop() {
        // The player is released before super.onStop, while the activity is still being stopped.
        playerView.getLifecycleDelegate().releasePlayer(false);
        super.onStop();
    }
}

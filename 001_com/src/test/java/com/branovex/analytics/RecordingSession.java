/*
 * A test double for AnalyticsSession that writes each call it should be seen to get as
 * "name:event[:detail]" into a list it shares with others, so tests can compare one ordered list
 * across several sessions. Only start, stop, release and the ad events are recorded; state, seek,
 * error and controller callbacks are overridden with empty bodies.
 */
package com.branovex.analytics;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;

import java.util.List;

/** An app's analytics session that writes each call it gets into a shared list. */
class RecordingSession extends AnalyticsSession {

    /**
     * Prefix that tells apart sessions writing to the same list, such as "a" and "b".
     */
    private final String name;
    /**
     * Owned by the test; the session only appends to it and never clears it.
     */
    private final List<String> calls;

    RecordingSession(String name, List<String> calls) {
        this.name = name;
        this.calls = calls;
    }

    @Override
    protected void startInternal(@NonNull PlayerController playerController, @NonNull AnalyticsMetaData metaData) {
        // Records the asset id from the metadata, so tests can check which config's metadata the
        // session was started with.
        calls.add(name + ":start:" + metaData.assetId);
    }

    @Override
    protected void stopInternal() {
        calls.add(name + ":stop");
    }

    @Override
    protected void adStartInternal(Ad ad) {
        calls.add(name + ":adStart:" + ad.title);
    }

    @Override
    protected void adStopInternal() {
        calls.add(name + ":adStop");
    }

    @Override
    protected void adErrorInternal(Ad ad, BranovexPlayerException exception) {
        // Records only the exception's type, not its message or the ad, keeping the expected
        // strings short.
        calls.add(name + ":adError:" + exception.getType());
    }

    @Override protected void adPauseInternal() { calls.add(name + ":adPause"); }
    @Override protected void adResumeInternal(Ad ad) { calls.add(name + ":adResume:" + ad.title); }
    @Override protected void adClickInternal(String clickthroughUrl) { calls.add(name + ":adClick:" + clickthroughUrl); }
    /**
     * Empty overrides for the callbacks the tests do not check; without recording they cannot make
     * the call lists differ.
     */
    @Override protected void reportPlayerStateInternal(PlayerController.State state) { }
    @Override protected void sendErrorInternal(String code, String message, int severity) { }
    @Override protected void seekStartInternal(long newPosition) { }
    @Override protected void seekEndInternal() { }
    @Override protected void seekProcessedInternal() { }
    @Override protected void detachFromControllerInternal() { }
    @Override protected void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState) { }
    /**
     * Recorded so a test can see that release reaches a disabled session.
     */
    @Override protected void releaseInternal() { calls.add(name + ":release"); }
    @Override public void onOpenState(PlayerController controller, PlayerConfig config) { }
    @Override public void onDestroy(@NonNull PlayerController controller) { }
    @Override public void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle) { }

    @NonNull
    @Override
    public Class id() {
        // Returns this class for every instance, so every RecordingSession reports the same id.
        return RecordingSession.class;
    }
}

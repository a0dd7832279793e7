/*
 * Fans every analytics call out to a list of child sessions so that several sessions can be driven
 * as one. Each public call first passes the proxy's own enabled check, inherited from
 * AnalyticsSession. The matching Internal override then loops over the children in list order and
 * calls their public methods, which apply each child's own enabled flag. setEnabled pushes one
 * flag to the proxy and to every child, while release reaches every child regardless of any flag.
 * The list is held by reference, so changes the caller makes to it are seen on the next call.
 */
package com.branovex.analytics;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import java.util.Collections;
import java.util.List;

public class AnalyticsSessionProxy extends AnalyticsSession {
    private static final String TAG = "Analytics";
    /**
     * Null and empty are both accepted and turn the forwarding methods into no-ops; the
     * constructor stores the caller's list itself, not a copy.
     */
    @Nullable
    private final List<AnalyticsSession> sessions;

    public AnalyticsSessionProxy(@Nullable List<AnalyticsSession> sessions) {
        this.sessions = sessions;
    }

    @Nullable
    public List<AnalyticsSession> getSessions() {
        // Gives a read-only view: callers cannot add or remove children through it, but it still
        // reflects changes made to the list given to the constructor, and a null list stays null.
        return sessions == null ? null : Collections.unmodifiableList(sessions);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The proxy's own flag is set first, so even with no children the proxy stops forwarding
        // once disabled.
        super.setEnabled(enabled);
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        // Overwrites every child's flag, so a child that was disabled on its own is switched back
        // on by setEnabled(true) here.
        for (AnalyticsSession s : sessions) {
            s.setEnabled(enabled);
        }
    }

    @Override
    public void startInternal(@NonNull PlayerController playerController, @NonNull AnalyticsMetaData analyticsMetaData) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        // Each child's public start() repeats the enabled check: with children [A, B], where
        // B.setEnabled(false) was called after the proxy's last setEnabled, this calls
        // A.startInternal and skips B.
        for(AnalyticsSession s : sessions) {
            s.start(playerController, analyticsMetaData);
        }
    }

    @Override
    public void stopInternal() {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        // If a child throws, the exception leaves this loop and the children after it are not
        // notified.
        for(AnalyticsSession s : sessions) {
            s.stop();
        }
    }

    @Override
    public void adWillStartInternal(Ad ad) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        for(AnalyticsSession s : sessions) {
            s.adWillStart(ad);
        }
    }

    @Override
    public void adStartInternal(Ad ad) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        for(AnalyticsSession s : sessions) {
            s.adStart(ad);
        }
    }

    @Override
    public void adStopInternal() {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        for(AnalyticsSession s : sessions) {
            s.adStop();
        }
    }

    @Override
    public void adErrorInternal(Ad ad, BranovexPlayerException exception) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        for(AnalyticsSession s : sessions) {
            s.adError(ad, exception);
        }
    }

    @Override
    public void adSkippedInternal() {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        for(AnalyticsSession s : sessions) {
            s.adSkipped();
        }
    }

    @Override
    public void adPauseInternal() {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        for(AnalyticsSession s : sessions) {
            s.adPause();
        }
    }

    @Override
    public void adResumeInternal(Ad ad) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        for(AnalyticsSession s : sessions) {
            s.adResume(ad);
        }
    }

    @Override
    public void adClickInternal(String clickthroughUrl) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        for(AnalyticsSession s : sessions) {
            s.adClick(clickthroughUrl);
        }
    }

    @Override
    public void reportPlayerStateInternal(PlayerController.State state) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        for(AnalyticsSession s : sessions) {
            s.reportPlayerState(state);
        }
    }

    @Override
    public void sendErrorInternal(String code, String message, int severity) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        for(AnalyticsSession s : sessions) {
            s.sendError(code, message, severity);
        }
    }

    @Override
    public void seekStartInternal(long newPosition) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        for(AnalyticsSession s : sessions) {
            s.seekStart(newPosition);
        }
    }

    @Override
    public void seekEndInternal() {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        for(AnalyticsSession s : sessions) {
            s.seekEnd();
        }
    }

    @Override
    public void seekProcessedInternal() {
        if(sessions == null || sessions.size() == 0) {
            return;
        }
        for(AnalyticsSession s : sessions) {
            s.seekProcessed();
        }
    }

    @Override
    public void detachFromControllerInternal() {
        // Only null is checked here; an empty list runs the loop zero times, which has the same
        // result as the early return used elsewhere.
        if (sessions != null) {
            for (AnalyticsSession session : sessions) {
                session.detachFromController();
            }
        }
    }

    @Override
    public void releaseInternal() {
        // Reached even while the proxy is disabled, because AnalyticsSession.release() skips the
        // flag check, and each child's release() likewise runs its releaseInternal() whatever its
        // own flag.
        if(sessions != null) {
            for (AnalyticsSession session : sessions) {
                session.release();
            }
        }
    }

    @Override
    public void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
        if(sessions != null) {
            for (AnalyticsSession session : sessions) {
                session.onExoPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }

    @NonNull
    @Override
    public Class id() {
        return null;
    }

    @Override
    public void onOpenState(PlayerController playerController, PlayerConfig playerConfig) {

    }

    @Override
    public void onOpenBundle(@NonNull PlayerController playerController, @NonNull Bundle bundle) {

    }

    @Override
    public void onDestroy(@NonNull PlayerController playerController) {

    }
}

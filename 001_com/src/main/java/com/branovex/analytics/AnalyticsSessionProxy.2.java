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

/**
 * An {@link AnalyticsSession} which contains multiple others
 * <p/>
 * If sessions is not null, all contained sessions are added.
 */
public class AnalyticsSessionProxy extends AnalyticsSession {

    private static final String TAG = "Analytics";

    @Nullable
    private final List<AnalyticsSession> sessions;

    /**
     * The list is kept as passed, not copied, so later changes to it by the caller change which
     * sessions receive calls. A null element fails with a NullPointerException in every loop
     * below.
     */
    public AnalyticsSessionProxy(@Nullable List<AnalyticsSession> sessions) {
        this.sessions = sessions;
    }

    @Nullable
    public List<AnalyticsSession> getSessions() {
        // Returns a read-only view of the same list, so changes made through the original list
        // still show here.
        return sessions == null ? null : Collections.unmodifiableList(sessions);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The proxy's own flag is set first, then the same value goes to every child. A child
        // disabled on its own is therefore enabled again when the proxy is enabled.
        super.setEnabled(enabled);
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        for (AnalyticsSession s : sessions) {
            s.setEnabled(enabled);
        }
    }

    @Override
    public void startInternal(@NonNull PlayerController controller, @NonNull AnalyticsMetaData metaData) {
        // Each child is called through its public method, so a call reaches a child only when both
        // the proxy and that child are enabled.
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        for (AnalyticsSession s : sessions) {
            s.start(controller, metaData);
        }
    }

    @Override
    public void stopInternal() {
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        for (AnalyticsSession s : sessions) {
            s.stop();
        }
    }

    @Override
    public void adWillStartInternal(Ad ad) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        for (AnalyticsSession s : sessions) {
            s.adWillStart(ad);
        }
    }

    @Override
    public void adStartInternal(Ad ad) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        for (AnalyticsSession s : sessions) {
            s.adStart(ad);
        }
    }

    @Override
    public void adStopInternal() {
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        for (AnalyticsSession s : sessions) {
            s.adStop();
        }
    }

    @Override
    public void adErrorInternal(Ad ad, BranovexPlayerException exception) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        for (AnalyticsSession s : sessions) {
            s.adError(ad, exception);
        }
    }

    @Override
    public void adSkippedInternal() {
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        for (AnalyticsSession s : sessions) {
            s.adSkipped();
        }
    }

    @Override
    public void reportPlayerStateInternal(PlayerController.State state) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        for (AnalyticsSession s : sessions) {
            s.reportPlayerState(state);
        }
    }

    @Override
    public void sendErrorInternal(String code, String message, int severity) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        for (AnalyticsSession s : sessions) {
            s.sendError(code, message, severity);
        }
    }

    @Override
    public void seekStartInternal(long newPosition) {
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        for (AnalyticsSession s : sessions) {
            s.seekStart(newPosition);
        }
    }

    @Override
    public void seekEndInternal() {
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        for (AnalyticsSession s : sessions) {
            s.seekEnd();
        }
    }

    @Override
    public void seekProcessedInternal() {
        if(sessions == null || sessions.size() == 0) {
            return;
        }

        for (AnalyticsSession s : sessions) {
            s.seekProcessed();
        }
    }

    @Override
    public void detachFromControllerInternal() {
        // Checks only for null. An empty list loops zero times, which has the same effect as the
        // early return used above.
        if (sessions != null) {
            for (AnalyticsSession session : sessions) {
                session.detachFromController();
            }
        }
    }

    @Override
    public void releaseInternal() {
        if (sessions != null) {
            for (AnalyticsSession session : sessions) {
                session.release();
            }
        }
    }

    @Override
    public void onExoPlayerStateChangedInternal(boolean playWhenReady, int playbackState) {
        if (sessions != null) {
            for (AnalyticsSession session : sessions) {
                session.onExoPlayerStateChanged(playWhenReady, playbackState);
            }
        }
    }

    /**
     * The plugin callbacks onOpenBundle, onOpenState and onDestroy are not forwarded to the child
     * sessions.
     */
    @Override
    public void onOpenBundle(@NonNull PlayerController controller, @NonNull Bundle bundle) {

    }

    @Override
    public void onOpenState(PlayerController controller, PlayerConfig config) {

    }

    @NonNull
    @Override
    public Class id() {
        return null;
    }

    @Override
    public void onDestroy(@NonNull PlayerController controller) {

    }

}

/*
 * Wraps a replaceable SessionApi behind a small IDLE, STARTING, READY state machine, so callers
 * can block until a session URL exists and the session can be renewed. startSession and renew post
 * their work to a given Handler. A posted start moves to READY only if the state is still STARTING
 * and the SessionApi reports started, so a stop that set IDLE in the meantime wins. renew stops
 * the current SessionApi, builds a new one from the same config and reapplies the remembered ad
 * listeners and advertising flag. Player events and ad calls go to whichever SessionApi is
 * current.
 */
package com.branovex.sdk.broadpeak;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;

import java.io.IOException;
import java.util.List;

import tv.broadpeak.smartlib.ad.AdBreakData;
import tv.broadpeak.smartlib.ad.AdManager;
import tv.broadpeak.smartlib.session.streaming.StreamingSessionResult;

public class SessionWrapper implements BroadpeakEventApi {

    public static final int STATE_IDLE = 0;
    public static final int STATE_STARTING = 1;
    public static final int STATE_READY = 2;

    /**
     * Static, so every SessionWrapper shares one monitor: notifyAll in setState wakes the waiters
     * of all wrappers, and each rechecks its own state.
     */
    private static final Object stateLock = new Object();
    private int state;
    /**
     * Replaced by renew; ad and event calls always reach the current instance.
     */
    private SessionApi sessionApi;
    @Nullable
    private AdManager.AdEventsListener adEventsListener;
    @Nullable
    private AdManager.AdDataListener adDataListener;
    private boolean advertisingActive;

    /**
     * Result of the latest start attempt, written on the handler thread and read by SessionManager
     * to build an error message.
     */
    private StreamingSessionResult streamingSessionResult;

    SessionWrapper(@NonNull SessionApi sessionApi) {
        // Rejects a SessionApi that is already started, since its startSession would throw on a
        // second start.
        if (sessionApi.isStarted()) {
            throw new IllegalArgumentException("SessionApi can't already be started!");
        }
        synchronized (stateLock) {
            setState(STATE_IDLE);
        }
        this.sessionApi = sessionApi;
    }

    public int getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    /**
     * Sets STARTING right away, then calls SessionApi.startSession on the handler thread outside
     * the lock, because its retries can take a while. Example: if a stop sets IDLE while getURL
     * runs, the task sees the state is not STARTING and leaves it IDLE.
     */
    void startSession(Handler handler) {
        synchronized (stateLock) {
            if (sessionApi != null) {
                setState(STATE_STARTING);
                handler.post(() -> {
                    streamingSessionResult = sessionApi.startSession();
                    synchronized (stateLock) {
                        if (state != STATE_STARTING) {
                            return;
                        }
                        if (sessionApi.isStarted()) {
                            setState(STATE_READY);
                        } else {
                            setState(STATE_IDLE);
                        }
                    }
                });
            }
        }
    }

    void renew(Handler handler) {
        synchronized (stateLock) {
            // Allowed only from READY. Moving to STARTING at once makes waitForState(READY)
            // callers block until the replacement has started.
            if (state != STATE_READY) {
                throw new IllegalArgumentException("Can't renew while on state " + state);
            }
            setState(STATE_STARTING);
            //Renew:
            handler.post(() -> {
                synchronized (stateLock) {
                    if (state != STATE_STARTING) {
                        return;
                    }
                    //Stop current streaming session and start a new one
                    sessionApi.stopStreamingSession(200);
                    sessionApi = new SessionApi(sessionApi.getConfig(), sessionApi.getInfoApi());
                    applyAdConfiguration();
                    startSession(handler);
                }
            });
        }
    }

    void stopStreamingSession(@NonNull Handler handler, final @Nullable Integer reason) {
        // Only a wrapper that is not IDLE is stopped. IDLE is set at once, so pending start or
        // renew tasks see it and do nothing, while the SmartLib stop is queued.
        if (state != STATE_IDLE) {
            setState(STATE_IDLE);
            handler.post(() -> {
                sessionApi.stopStreamingSession(reason);
            });
        }
    }

    /**
     * Every state change goes through here so that threads waiting on stateLock are woken.
     */
    private void setState(int state) {
        synchronized (stateLock) {
            this.state = state;
            stateLock.notifyAll();
        }
    }

    /**
     * Returns at once if already in desiredState. Otherwise it waits until the state matches or
     * timeoutMs passes, rechecking after each wakeup, because the shared monitor also wakes on
     * other wrappers' changes. A timeout throws BroadpeakSessionException; an interrupt throws
     * IOException wrapping one.
     */
    void waitForState(int desiredState, int timeoutMs) throws BroadpeakSessionException, IOException {
        synchronized (stateLock) {
            if (state != desiredState) {
                final long endTime = System.currentTimeMillis() + timeoutMs;
                while (state != desiredState && System.currentTimeMillis() < endTime) {
                    try {
                        // Math.max keeps the timeout at least 1, because wait(0) would wait with
                        // no limit.
                        stateLock.wait(Math.max(1, endTime - System.currentTimeMillis()));
                    } catch (InterruptedException e) {
                        throw new IOException("Interrupted Broadpeak session", new BroadpeakSessionException("Interrupted waiting for state " + desiredState + " for session  " + sessionApi.getConfig().contentUrl, e));
                    }
                }
                if (state != desiredState) {
                    throw new BroadpeakSessionException("Couldn't get state " + desiredState + " for session " + sessionApi + " in " + timeoutMs + "ms");
                }
            }
        }
    }

    @Nullable
    String getToken() {
        return sessionApi.getToken();
    }

    @Nullable
    String getSessionUrl() {
        return sessionApi.getSessionUrl();
    }

    PlayerConfig getConfig() {
        return sessionApi.getConfig();
    }

    /**
     * Called by SessionManager.onCurrentSessionChanged for each registered session.
     */
    void setActive(boolean active) {
        if (active) {
            sessionApi.activate();
        } else {
            sessionApi.deactivate();
        }
    }

    @Nullable
    StreamingSessionResult getStreamingSessionResult() {
        return streamingSessionResult;
    }

    void setAdEventsListener(@Nullable AdManager.AdEventsListener listener) {
        synchronized (stateLock) {
            this.adEventsListener = listener;
            if (sessionApi != null) {
                this.sessionApi.setAdEventsListener(listener);
            }
        }
    }

    void setAdDataListener(@Nullable AdManager.AdDataListener listener) {
        synchronized (stateLock) {
            this.adDataListener = listener;
            if (sessionApi != null) {
                this.sessionApi.setAdDataListener(listener);
            }
        }
    }

    /**
     * The flag outlives a SessionApi replacement and is reapplied after renew.
     */
    void activateAdvertising() {
        synchronized (stateLock) {
            advertisingActive = true;
            if (sessionApi != null) {
                sessionApi.activateAdvertising();
            }
        }
    }

    private void applyAdConfiguration() {
        synchronized (stateLock) {
            if (sessionApi != null) {
                if (advertisingActive) {
                    sessionApi.activateAdvertising();
                }
                this.sessionApi.setAdEventsListener(adEventsListener);
                this.sessionApi.setAdDataListener(adDataListener);
            }
        }
    }

    /**
     * Not remembered: after renew, only ad parameters from the config extras, which the new
     * SessionApi reads again, remain.
     */
    void setAdParameter(@NonNull String key, @NonNull String value) {
        this.sessionApi.setAdParameter(key, value);
    }

    void adUserInteraction(@NonNull String interactionId) {
        this.sessionApi.adUserInteraction(interactionId);
    }

    @NonNull
    List<AdBreakData> getAdList() {
        return this.sessionApi.getAdList();
    }

    long getPositionForBookmark() {
        return sessionApi.getPositionForBookmark();
    }

    long getPositionForPlayback(final long positionMs) {
        return sessionApi.getPositionForPlayback(positionMs);
    }

    /**
     * Player events go to the current SessionApi, which renew may swap between two calls.
     */
    @Override
    public void notifyLayerSwitch(int bitrate) {
        sessionApi.notifyLayerSwitch(bitrate);
    }

    @Override
    public void notifyStallStart() {
        sessionApi.notifyStallStart();
    }

    @Override
    public void notifyFirstImage() {
        sessionApi.notifyFirstImage();
    }

    @Override
    public void notifyResume() {
        sessionApi.notifyResume();
    }

    @Override
    public void notifyPause() {
        sessionApi.notifyPause();
    }

    @Override
    public void notifySeek(long positionBeforeMs, long positionAfterMs) {
        sessionApi.notifySeek(positionBeforeMs, positionAfterMs);
    }

    @Override
    public void notifyStallEnd(boolean autoPlaying) {
        sessionApi.notifyStallEnd(autoPlaying);
    }
}

// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.cas;

import android.media.MediaCas;
import android.media.MediaCasException;

import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;

/**
 * A CAS session of a {@link WvCasSessionManager}, handed to the renderers with the format. The
 * renderers open the platform session with {@link #openCasSession()} and feed it the ECMs once
 * the state is {@link #STATE_LICENSED}.
 *
 * @param <T> The descrambler type of the manager.
 */
public class CasSession<T> {

    public static final int STATE_ERROR = 1;
    public static final int STATE_OPENED = 3;
    /** The licence is there: ECMs can be processed. */
    public static final int STATE_LICENSED = 5;

    private final WvCasSessionManager<T> manager;
    private int state;

    CasSession(WvCasSessionManager<T> manager) {
        this.manager = manager;
        this.state = STATE_OPENED;
    }

    /** The delay, in milliseconds, to wait before the first ECM is processed. */
    public int getEcmDelayStart() {
        return manager.getEcmDelayStart();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Opens the platform CAS session. A failure puts the session in error and is reported to the
     * manager's analytics dispatcher.
     */
    public MediaCas.Session openCasSession() throws MediaCasException {
        try {
            return manager.getMediaCas().openSession(manager.getSessionUsage(), manager.getScramblingMode());
        } catch (MediaCasException | RuntimeException e) {
            synchronized (this) {
                state = STATE_ERROR;
            }
            IptvAnalyticsListener.EventDispatcher dispatcher = manager.getAnalyticsListenerDispatcher();
            if (dispatcher != null) {
                dispatcher.onCasError(String.valueOf(e.getMessage()));
            }
            throw e;
        }
    }
}

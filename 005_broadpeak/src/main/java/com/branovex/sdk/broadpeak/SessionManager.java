/*
 * Keeps one SessionWrapper per content URL and per PlayerConfig, starts them on a dedicated
 * HandlerThread, and rewrites outgoing requests so they use session URLs. maybeUpdateUrl checks
 * each request URL. A URL without a bpk-token segment is matched to a session by content URL and
 * replaced by that session's URL. A URL with a token is matched against tokens recorded by renew,
 * and the old token is swapped for the new one. Each lookup waits up to 10 seconds for the wrapper
 * to reach READY. destroy clears the maps and quits the thread.
 */
package com.branovex.sdk.broadpeak;

import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.network.Request;
import com.branovex.android.player.PlayerConfig;
import com.google.android.exoplayer2.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.broadpeak.smartlib.session.streaming.StreamingSessionResult;

class SessionManager {

    private static final String TAG = "BroadpeakSessionManager";
    /**
     * Upper bound in milliseconds for every waitForState call made here.
     */
    private static final int MAX_STATE_UPDATE_TIMEOUT_MS = 10000;

    /**
     * Both maps are filled together in addSession and emptied together in removeSession and clear,
     * under sessionsLock.
     */
    private final Map<PlayerConfig, SessionWrapper> sessionsByConfig = new HashMap<>();
    private final Map<String, SessionWrapper> sessionsByUrl = new HashMap<>();
    private final Object sessionsLock = new Object();
    private final HandlerThread handlerThread;
    private final Handler handler;
    /**
     * Maps a token from before a renewal to its wrapper, guarded by its own monitor. Entries leave
     * only through removeSession or clear, so an old token keeps resolving after the renewal.
     */
    private final Map<String, SessionWrapper> renewedTokens = new HashMap<>();
    @Nullable
    private final PlayerInfoApi playerInfoApi;

    SessionManager(@Nullable PlayerInfoApi playerInfoApi) {
        this.playerInfoApi = playerInfoApi;
        this.handlerThread = new HandlerThread("BpkSessionsHandlerThread");
        this.handlerThread.start();
        // Session starts, renewals and stops posted here and by SessionWrapper run one after
        // another on this looper.
        this.handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Drops the wrapper from both maps and from every renewed-token entry that points to it,
     * compared by identity; the session itself is not stopped.
     */
    public void removeSession(@NonNull SessionWrapper session) {
        synchronized (sessionsLock) {
            sessionsByUrl.remove(session.getConfig().contentUrl);
            sessionsByConfig.remove(session.getConfig());
        }
        synchronized (renewedTokens) {
            Iterator<Map.Entry<String, SessionWrapper>> it = renewedTokens.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, SessionWrapper> entry = it.next();
                if (entry.getValue() == session) {
                    it.remove();
                }
            }
        }
    }

    @Nullable
    public SessionWrapper getSessionByConfig(PlayerConfig config) {
        return sessionsByConfig.get(config);
    }

    @NonNull
    public Collection<SessionWrapper> getSessions() {
        return sessionsByConfig.values();
    }

    /**
     * Sessions are only forgotten here, not stopped.
     */
    public void clear() {
        synchronized (sessionsLock) {
            sessionsByConfig.clear();
            sessionsByUrl.clear();
            renewedTokens.clear();
        }
    }

    public int size() {
        return sessionsByConfig.size();
    }

    public boolean contains(@NonNull PlayerConfig config) {
        return sessionsByConfig.containsKey(config);
    }

    /**
     * Runs later on the handler thread and skips a wrapper that is no longer in sessionsByUrl.
     * Otherwise the current token is recorded before waiting for READY and calling
     * SessionWrapper.renew, so maybeUpdateUrl can map requests that still carry that token to the
     * wrapper's new token.
     */
    public void renew(final SessionWrapper sessionApi) {
        handler.post(() -> {
            synchronized (sessionsLock) {
                if (!sessionsByUrl.containsValue(sessionApi)) {
                    Log.d(TAG, "Not renewing removed session: " + sessionApi.getSessionUrl());
                    // Session has been removed/destroyed -> ignore
                    return;
                }
            }
            Log.d(TAG, "Renewing: " + sessionApi.getSessionUrl());
            //Let's wait for session updater to pick it up:
            String token = sessionApi.getToken();
            synchronized (renewedTokens) {
                renewedTokens.put(token, sessionApi);
            }
            //Wait for session to be ready:
            try {
                sessionApi.waitForState(SessionWrapper.STATE_READY, MAX_STATE_UPDATE_TIMEOUT_MS);
            } catch (Exception e) {
                // A timeout or an interrupt is rethrown unchecked on the handler thread, and the
                // wrapper is then not renewed.
                throw new RuntimeException("Interrupted while waiting for Session READY: " + sessionApi, e);
            }
            sessionApi.renew(handler);
        });
    }

    /**
     * Returns null when a session for the same content URL exists, even under a different config.
     * Otherwise it registers the wrapper under both keys and posts its start, so the returned
     * wrapper is usually still STARTING.
     */
    public SessionWrapper addSession(PlayerConfig config) {
        synchronized (sessionsLock) {
            if (!sessionsByUrl.containsKey(config.contentUrl)) {
                SessionWrapper sessionWrapper = new SessionWrapper(new SessionApi(config, playerInfoApi));
                sessionsByUrl.put(config.contentUrl, sessionWrapper);
                sessionsByConfig.put(config, sessionWrapper);
                sessionWrapper.startSession(handler);
                return sessionWrapper;
            }
        }
        return null;
    }

    /**
     * May block the caller for up to 10 seconds per lookup. Returns the matched wrapper, or null
     * when the request belongs to no known session, in which case the request is left unchanged.
     */
    public SessionWrapper maybeUpdateUrl(final Request request) throws BroadpeakSessionException, IOException {
        SessionWrapper sessionApi = null;
        String urlAsString = request.getUri().toString();
        String extractedToken = extractBroadpeakToken(urlAsString);
        if (extractedToken == null) {
            synchronized (sessionsLock) {
                sessionApi = sessionsByUrl.get(urlAsString);
            }
            if (sessionApi != null) {
                sessionApi.waitForState(SessionWrapper.STATE_READY, MAX_STATE_UPDATE_TIMEOUT_MS);
                String sessionUrl = sessionApi.getSessionUrl();
                // A null or empty session URL throws BroadpeakSessionException, with SmartLib's
                // detailed message and error codes put in front when a start result exists.
                if (sessionUrl != null && !sessionUrl.isEmpty()) {
                    request.setUri(Uri.parse(sessionUrl));
                } else {
                    String error = "Got null or empty session URL from Broadpeak for stream: " + urlAsString;
                    StreamingSessionResult sessionResult = sessionApi.getStreamingSessionResult();
                    if (sessionResult != null) {
                        error = sessionResult.getDetailedErrorMessage() + " - " +
                                sessionResult.getErrorCode() + " (" +
                                sessionResult.getDetailedErrorCode() + ") " +
                                error;
                    }
                    throw new BroadpeakSessionException(error);
                }
            }
        } else {
            // Only tokens recorded by renew match here. Every occurrence of the old token text is
            // replaced. Example: /bpk-token/abc/x.mpd, with renewed token abc and new token def,
            // becomes /bpk-token/def/x.mpd.
            synchronized (renewedTokens) {
                sessionApi = renewedTokens.get(extractedToken);
            }
            if (sessionApi != null) {
                //This was renewed token - let's replace:
                sessionApi.waitForState(SessionWrapper.STATE_READY, MAX_STATE_UPDATE_TIMEOUT_MS);
                String newToken = sessionApi.getToken();
                // With no new token the request keeps its old URL, and only a warning is logged.
                if (newToken == null) {
                    Log.w(TAG, "Got null token out of renewed session: " + sessionApi.getSessionUrl());
                } else {
                    String newUrl = urlAsString.replace(extractedToken, newToken);
                    Log.d(TAG, "Replaced new token with session url: " + newUrl);
                    request.setUri(Uri.parse(newUrl));
                }
            }
        }
        return sessionApi;
    }

    /**
     * Marks exactly the given wrapper active and every other one inactive, by identity; if
     * currentSession is not registered, all sessions become inactive.
     */
    public void onCurrentSessionChanged(SessionWrapper currentSession) {
        synchronized (sessionsLock) {
            //Let's group active/inactive session tracking:
            for (Map.Entry<String, SessionWrapper> entry : sessionsByUrl.entrySet()) {
                SessionWrapper otherSession = entry.getValue();
                otherSession.setActive(otherSession == currentSession);
            }
        }
    }

    /**
     * Captures the path segment right after bpk-token/, which needs a following slash; for example
     * /bpk-token/ab12/index.m3u8 yields ab12.
     */
    public static Pattern TOKEN_URL_PATTERN = Pattern.compile("bpk-token/([^/]+)/");


    @Nullable
    public static String extractBroadpeakToken(@NonNull String url) {
        Matcher matcher = TOKEN_URL_PATTERN.matcher(url);
        // find takes the first match anywhere in the URL; with no slash after the token, the
        // result is null.
        if (matcher.find()) {
            return matcher.group(1);
        } else {
            return null;
        }
    }

    /**
     * The wrapper turns IDLE at once; the SmartLib stop runs later on the handler thread.
     */
    public void stopSession(@NonNull SessionWrapper currentSession, final int reason) {
        currentSession.stopStreamingSession(handler, reason);
    }

    public void destroy() {
        // Sessions are not stopped here, and quitting the looper drops any start, renew or stop
        // tasks still queued.
        clear();
        handlerThread.quit();
    }

}

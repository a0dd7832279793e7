/*
 * Presents several provider sessions as a single AdSession. create asks every registered provider
 * for a session, logging and skipping any that throws, and returns the lone session directly, a
 * proxy when there are several, or null when there are none. In the proxy, requestAds makes the
 * first session in provider order that accepts the request the active one. Playing, loaded and cue
 * point queries go to that session only, while listeners and lifecycle calls go to all sessions.
 */
package com.branovex.android.adverts;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.ViewGroup;

import com.branovex.android.player.IPlayerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Proxy class used to communicate with multiple ad session. Each of the provider implementations
 * that will return not null ad session on
 * {@link com.branovex.android.adverts.AdSessionProvider#create(Context, IPlayerView, ViewGroup, IPlayerView)} call
 * will be added to its own list.
 *
 */
class AdSessionProxy implements AdSession {

    private static final String TAG = "AdSessionProxy";

    /**
     * Set once at construction; since the constructor is private and only create calls it, the
     * list always holds at least two sessions in provider order.
     */
    @NonNull
    private final List<AdSession> sessions;
    /**
     * Null before any request and after a request that no session accepted; isPlaying, isLoaded
     * and getCuePoints return false or null in that case.
     */
    @Nullable
    private AdSession activeSession;

    private AdSessionProxy(@NonNull final List<AdSession> sessions) {
        this.sessions = sessions;
    }

    @Override
    public boolean requestAds(@NonNull AdRequest request) {
        boolean requested = false;
        // Reset first so a request nobody accepts leaves no earlier session active. Example: with
        // three sessions where the second returns true, the third is never asked and the second
        // becomes active.
        activeSession = null;
        // Try to load an ad for one of the sessions
        for (int i = 0; i < sessions.size() && !requested; i++) {
            requested = sessions.get(i).requestAds(request);
            if (requested) {
                activeSession = sessions.get(i);
            }
        }
        return requested;
    }

    @Override
    public void addListener(@NonNull final Listener listener) {
        // Every session gets the listener, since any of them may become active and send pause and
        // resume requests.
        for (AdSession session : sessions) {
            session.addListener(listener);
        }
    }

    @Override
    public void removeListener(@NonNull final Listener listener) {
        for (AdSession session : sessions) {
            session.removeListener(listener);
        }
    }

    @Override
    public boolean isPlaying() {
        return activeSession != null && activeSession.isPlaying();
    }

    @Override
    public boolean isLoaded() {
        return activeSession != null && activeSession.isLoaded();
    }

    @Nullable
    @Override
    public List<Float> getCuePoints() {
        return activeSession != null ? activeSession.getCuePoints() : null;
    }

    @Override
    public void lifecyclePause() {
        for (AdSession session : sessions) {
            session.lifecyclePause();
        }
    }

    @Override
    public void lifecycleResume() {
        for (AdSession session : sessions) {
            session.lifecycleResume();
        }
    }

    @Override
    public void lifecycleStop() {
        for (AdSession session : sessions) {
            session.lifecycleStop();
        }
    }

    @Nullable
    public static AdSession create(@NonNull Context context, @NonNull IPlayerView adPlayerView,
                            @NonNull ViewGroup adOsdView, @NonNull IPlayerView contentPlayerView) {
        List<AdSessionProvider> providers = Adverts.getSessionProviders();
        List<AdSession> sessions = new ArrayList<>();
        for (AdSessionProvider provider : providers) {
            // Each provider is tried in its own try block so one provider that throws does not
            // stop the rest from being created.
            try {
                AdSession session = provider.create(context, adPlayerView, adOsdView, contentPlayerView);
                if (session != null) {
                    sessions.add(session);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error creating adverts session for provider " + provider.getName()
                        + ": " + e.getMessage(), e);
            }
        }
        // A single session is returned unwrapped, so the proxy is only used when there is a choice
        // to make.
        if (sessions.size() == 1) {
            return sessions.get(0);
        } else if (sessions.size() > 1) {
            return new AdSessionProxy(sessions);
        }
        return null;
    }
}

/*
 * Adapts a SmartLib StreamingSession to the host player by acting as its GenericPlayerApi. The
 * constructor builds session options from the player config's analytics extras, creates the
 * session and attaches itself as the player. startSession asks SmartLib for a session URL for
 * config.contentUrl, retrying if needed, then keeps that URL and the token parsed from it;
 * isStarted only checks whether the URL is set. Playback metrics come from the optional
 * PlayerInfoApi only while the session is active. Precaching ends once the session is both active
 * and holds a non-empty URL, whichever of activate or startSession comes last.
 */
package com.branovex.sdk.broadpeak;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerConfig;
import com.branovex.logutils.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.broadpeak.smartlib.SmartLib;
import tv.broadpeak.smartlib.ad.AdBreakData;
import tv.broadpeak.smartlib.ad.AdManager;
import tv.broadpeak.smartlib.player.GenericPlayerApi;
import tv.broadpeak.smartlib.session.SessionReport;
import tv.broadpeak.smartlib.session.streaming.StreamingSession;
import tv.broadpeak.smartlib.session.streaming.StreamingSessionOptions;
import tv.broadpeak.smartlib.session.streaming.StreamingSessionResult;

final class SessionApi extends GenericPlayerApi {

    private static final String TAG = "BpkSessionApi";

    private final PlayerConfig config;
    @Nullable
    private final PlayerInfoApi infoApi;

    @Nullable
    private String sessionUrl;
    @Nullable
    private String token;

    /**
     * Starts as the precache flag chosen in setupPrecaching and is cleared once precacheEnded is
     * sent, so that call happens at most once; the object also serves as the lock for that check.
     */
    private final AtomicBoolean precaching;
    /**
     * Set by activateAdvertising and reset by stopStreamingSession; getCapabilities reads it to
     * decide whether ad tracking is advertised.
     */
    private final AtomicBoolean advertisingActivated = new AtomicBoolean(false);
    /**
     * Toggled by activate and deactivate; it gates metric reporting and the precache end.
     */
    private boolean active;

    @NonNull
    private final StreamingSession session;

    @Nullable
    public PlayerInfoApi getInfoApi() {
        return infoApi;
    }

    SessionApi(@NonNull PlayerConfig config, @Nullable PlayerInfoApi infoApi) {
        this.config = config;
        this.infoApi = infoApi;
        this.sessionUrl = null;
        this.token = null;

        // Option 1 is always enabled here; setupPrecaching then writes its own option into the
        // same object before createSession consumes it.
        StreamingSessionOptions options = StreamingSessionOptions.create();
        options.option(1, true);

        // Must run before createSession, because it writes into options, which
        // createStreamingSession reads.
        this.precaching = setupPrecaching(config, options);

        this.session = createSession(config, options);
        // Registers this object with the session so it can query the GenericPlayerApi overrides
        // below.
        this.session.attachPlayer(this);
    }

    @NonNull
    @Override
    public String getPlayerName() {
        return "BranovexPlayer";
    }

    @NonNull
    @Override
    public String getVersion() {
        return "4.4.5";
    }

    @Nullable
    @Override
    public HashMap<String, Object> getCapabilities() {

        // When ads are activated, a new map holding only adTracking=true replaces the superclass
        // capabilities; otherwise the superclass result is returned unchanged.
        if (advertisingActivated.get()) {
            HashMap<String, Object> capabilities = new HashMap<>();
            capabilities.put("adTracking", true);
            return capabilities;
        } else {
            return super.getCapabilities();
        }
    }

    @Override
    public long getCurrentPosition() {
        // Reports 0 whenever the session is inactive or no PlayerInfoApi was given; SessionManager
        // hands the same PlayerInfoApi to every session, so only the active one reports real
        // values. Duration and bitrate below follow the same rule.
        return active && infoApi != null ? infoApi.getCurrentPosition() : 0;
    }

    @Override
    public long getTotalDuration() {
        return active && infoApi != null ? infoApi.getTotalDuration() : 0;
    }

    @Override
    public int getCurrentBitrate() {
        return active && infoApi != null ? infoApi.getCurrentBitrate() : 0;
    }

    /**
     * Only the transition from inactive to active logs and tries to end precaching, which succeeds
     * only if startSession has already stored a non-empty URL.
     */
    public void activate() {
        if (!active) {
            Log.d(TAG, "Activating session: " + this);
            active = true;
            maybeStopPrecaching();
        }
    }

    /**
     * Called from both activate and startSession, possibly on different threads; locking on
     * precaching makes the check-and-clear atomic. Example: a session started in the background
     * holds a URL but is inactive, so nothing happens; a later activate finds every condition true
     * and sends precacheEnded once.
     */
    private void maybeStopPrecaching() {
        synchronized (precaching) {
            if (active && precaching.get() && sessionUrl != null && !sessionUrl.isEmpty()) {
                Log.d(TAG, "precacheEnded: " + this);
                precaching.set(false);
                this.session.precacheEnded();
            }
        }
    }

    /**
     * Only flips the flag; the session stays started and precaching is not re-enabled.
     */
    public void deactivate() {
        if (active) {
            Log.d(TAG, "Deactivating session: " + this);
            active = false;
        }
    }

    public PlayerConfig getConfig() {
        return config;
    }

    /**
     * Synchronized with stopStreamingSession. Throws if a URL is already held, so each SessionApi
     * starts once; SessionWrapper.renew builds a new SessionApi instead.
     */
    public synchronized StreamingSessionResult startSession() {

        StreamingSessionResult result = null;

        if (isStarted()) {
            throw new IllegalStateException("Cannot start already started session: " + sessionUrl);
        }

        int iterations = 0;

        // Makes at most SESSION_START_RETRIES + 1 getURL calls and stops at the first non-null
        // result, even if its URL is null or empty. Example: with 2 retries, three null results
        // mean three calls and a null return.
        while (result == null && iterations < (BroadpeakPlugin.SESSION_START_RETRIES + 1)) {
            iterations++;
            Log.i(TAG, "Opening session, attempt: " + iterations + " session creation for: " + getConfig().contentUrl);
            result = this.session.getURL(config.contentUrl);

            // A missing or empty URL stops the SmartLib session with code 3005 before the next
            // attempt or the return.
            if (result == null || result.getURL() == null || result.getURL().isEmpty()) {
                this.session.stopStreamingSession(3005);
            }
        }

        // A result with a null URL leaves sessionUrl null, so isStarted stays false. An empty URL
        // still sets sessionUrl, which makes isStarted true, yet yields a null token and no
        // precache end.
        if (result != null) {
            sessionUrl = result.getURL();
            token = sessionUrl != null ? SessionManager.extractBroadpeakToken(sessionUrl) : null;
            maybeStopPrecaching();
        }

        return result;
    }

    public boolean isStarted() {
        return sessionUrl != null;
    }

    @Nullable
    public String getSessionUrl() {
        return sessionUrl;
    }

    void setAdEventsListener(@Nullable AdManager.AdEventsListener listener) {
        this.session.setAdEventsListener(listener);
    }

    void setAdDataListener(@Nullable AdManager.AdDataListener listener) {
        this.session.setAdDataListener(listener);
    }

    void activateAdvertising() {
        if (advertisingActivated.compareAndSet(false, true)) {
            this.session.activateAdvertising();
        }
    }

    void setAdParameter(@NonNull String key, @NonNull String value) {
        this.session.setAdParameter(key, value);
    }

    void adUserInteraction(@NonNull String interactionId) {
        this.session.adUserInteraction(interactionId);
    }

    @NonNull
    List<AdBreakData> getAdList() {
        List<AdBreakData> result = this.session.getAdList();
        // Never returns null; a null list from the session becomes an immutable empty list.
        return result == null ? Collections.<AdBreakData>emptyList() : result;
    }

    long getPositionForBookmark() {
        return this.session.getPositionForBookmark();
    }

    long getPositionForPlayback(final long positionMs) {
        return this.session.getPositionForPlayback(positionMs);
    }

    @Nullable
    public String getToken() {
        return token;
    }

    /**
     * A null code uses SmartLib's no-argument stop, otherwise the coded one. Only a started
     * session is stopped and has its ad listeners and ad flag cleared; deactivate runs either way,
     * and null is returned when not started. sessionUrl is kept, so isStarted stays true and
     * startSession still refuses to run.
     */
    public synchronized SessionReport stopStreamingSession(final @Nullable Integer code) {
        Log.d(TAG, "Stopping session: " + this);
        SessionReport report = null;
        if (isStarted()) {
            if (code == null) {
                report = this.session.stopStreamingSession();
            } else {
                report = this.session.stopStreamingSession(code);
            }
            this.session.setAdEventsListener(null);
            this.session.setAdDataListener(null);
            advertisingActivated.set(false);
        }
        deactivate();
        return report;
    }

    /**
     * Precaching defaults to on; a Boolean stored under EXTRA_BROADPEAK_PRECACHE_ENABLED in the
     * analytics extras overrides it. The same value is written as option 204 and seeds the
     * precaching flag, so precacheEnded is never sent when precaching is off.
     */
    @NonNull
    private static AtomicBoolean setupPrecaching(@NonNull PlayerConfig config, @NonNull StreamingSessionOptions options) {
        boolean enablePrecache = true;
        if (config.analyticsMetaData != null) {
            if (config.analyticsMetaData.extra.containsKey("EXTRA_BROADPEAK_PRECACHE_ENABLED")) {
                enablePrecache = config.analyticsMetaData.extra.getBoolean("EXTRA_BROADPEAK_PRECACHE_ENABLED");
            }
        }

        options.option(204, enablePrecache);
        return new AtomicBoolean(enablePrecache);
    }

    @NonNull
    private static StreamingSession createSession(@NonNull PlayerConfig config, StreamingSessionOptions options) {
        Log.d(TAG, "Creating session for " + config.contentUrl);
        final StreamingSession session = SmartLib.getInstance().createStreamingSession(options);

        if (config.analyticsMetaData != null) {
            final Bundle customParameters = config.analyticsMetaData.extra.getBundle("EXTRA_BROADPEAK_CUSTOM_PARAMETERS");
            if (customParameters != null) {
                for (String key : customParameters.keySet()) {
                    // Custom parameter values are passed as read, so a non-String entry arrives as
                    // null, unlike ad parameters, which skip null values.
                    session.setCustomParameter(key, customParameters.getString(key));
                }
            }

            final Bundle adParameters = config.analyticsMetaData.extra.getBundle("EXTRA_BROADPEAK_AD_PARAMETERS");
            if (adParameters != null) {
                for (String key : adParameters.keySet()) {
                    final String value = adParameters.getString(key);
                    if (value != null) {
                        session.setAdParameter(key, value);
                    }
                }
            }

            final Serializable optionsOverride = config.analyticsMetaData.extra.getSerializable("EXTRA_BROADPEAK_OPTIONS");
            // Only a HashMap is accepted. Its cast is unchecked, so keys must be Integers; a wrong
            // key type fails only when read. Integer, Boolean and String values go to the matching
            // setOption overload, and any other type, such as a Long, is logged and skipped.
            if (optionsOverride instanceof HashMap) {
                final HashMap<Integer, Object> optionsOverrideMap = (HashMap<Integer, Object>) optionsOverride;
                for (Map.Entry<Integer, Object> entry : optionsOverrideMap.entrySet()) {
                    Integer key = entry.getKey();
                    Object value = entry.getValue();
                    if (value instanceof Integer) {
                        session.setOption(key, (Integer) value);
                    } else if (value instanceof Boolean) {
                        session.setOption(key, (Boolean) value);
                    } else if (value instanceof String) {
                        session.setOption(key, (String) value);
                    } else {
                        Log.w(TAG, "Can't set option " + key + " with value " + value);
                    }
                }
            }
        }
        return session;
    }
}

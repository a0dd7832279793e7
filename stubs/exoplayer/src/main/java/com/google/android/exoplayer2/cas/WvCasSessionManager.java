// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.cas;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out the {@link CasSession}s of a Widevine CAS system. It keeps its configuration and the
 * licences it holds by licence URL; the stand-in has no MediaCas device, so no licence is ever
 * obtained and the sessions fail when the renderers open them.
 *
 * @param <T> The descrambler type.
 */
public class WvCasSessionManager<T> {

    private final int casSystemId;
    private final FrameworkMediaCas mediaCas;
    private final HttpMediaCasCallback callback;
    @Nullable
    private final String provisionUrl;
    private final int sessionUsage;
    private final int scramblingMode;
    private final int ecmDelayStart;
    private final int ageRestriction;
    private final Map<String, byte[]> licenses = new HashMap<>();
    private final List<CasSession<T>> sessions = new ArrayList<>();
    @Nullable
    private IptvAnalyticsListener.EventDispatcher analyticsListenerDispatcher;

    /**
     * @param casSystemId The CA system id (0x4AD4 for Widevine CAS).
     * @param mediaCas The CAS system.
     * @param callback Where the licence requests go.
     * @param provisionUrl The provisioning server URL, or empty.
     * @param provisioningBytes Provisioning data handed to the CAS system, or null.
     * @param sessionUsage The usage of the sessions (as MediaCas.SESSION_USAGE_*).
     * @param scramblingMode The scrambling mode of the sessions (as MediaCas.SCRAMBLING_MODE_*).
     * @param ecmDelayStart The delay in milliseconds before the first ECM is processed.
     * @param ageRestriction The parental age limit, 0 for none.
     */
    public WvCasSessionManager(int casSystemId, FrameworkMediaCas mediaCas, HttpMediaCasCallback callback,
                               @Nullable String provisionUrl, @Nullable byte[] provisioningBytes,
                               int sessionUsage, int scramblingMode, int ecmDelayStart, int ageRestriction) {
        this.casSystemId = casSystemId;
        this.mediaCas = mediaCas;
        this.callback = callback;
        this.provisionUrl = provisionUrl;
        this.sessionUsage = sessionUsage;
        this.scramblingMode = scramblingMode;
        this.ecmDelayStart = ecmDelayStart;
        this.ageRestriction = ageRestriction;
        if (provisioningBytes != null) {
            mediaCas.provision(provisioningBytes);
        }
    }

    public void setAnalyticsListnerDispatcher(@Nullable IptvAnalyticsListener.EventDispatcher dispatcher) {
        this.analyticsListenerDispatcher = dispatcher;
    }

    /** Acquires a new session. */
    public synchronized CasSession<T> acquireSession() {
        CasSession<T> session = new CasSession<>(this);
        sessions.add(session);
        return session;
    }

    /** Releases a session that {@link #acquireSession()} handed out. */
    public synchronized void releaseSession(CasSession<?> session) {
        sessions.remove(session);
    }

    /** Removes the licence held for the licence URL, if any. */
    public synchronized void removeLicense(@Nullable String licenseUrl) {
        licenses.remove(licenseUrl);
    }

    FrameworkMediaCas getMediaCas() {
        return mediaCas;
    }

    int getSessionUsage() {
        return sessionUsage;
    }

    int getScramblingMode() {
        return scramblingMode;
    }

    int getEcmDelayStart() {
        return ecmDelayStart;
    }

    @Nullable
    synchronized IptvAnalyticsListener.EventDispatcher getAnalyticsListenerDispatcher() {
        return analyticsListenerDispatcher;
    }
}

// Stand-in for Broadpeak SmartLib (not served by any registry): plain, keeps what it is given and hands it on.
package tv.broadpeak.smartlib.session.streaming;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.broadpeak.smartlib.SmartLib;
import tv.broadpeak.smartlib.ad.AdBreakData;
import tv.broadpeak.smartlib.ad.AdManager;
import tv.broadpeak.smartlib.player.GenericPlayerApi;
import tv.broadpeak.smartlib.session.SessionReport;

/**
 * A session answers getURL with the URL it is asked for; it keeps the options, parameters,
 * listeners and the player it is given.
 */
public final class StreamingSession {

    private final SmartLib smartLib;
    private final Map<Integer, Object> options = new HashMap<>();
    private final Map<String, String> customParameters = new HashMap<>();
    private final Map<String, String> adParameters = new HashMap<>();
    private final List<String> adInteractions = new ArrayList<>();
    private GenericPlayerApi player;
    private AdManager.AdEventsListener adEventsListener;
    private AdManager.AdDataListener adDataListener;
    private boolean advertisingActivated;
    private boolean precaching;
    private String url;

    public StreamingSession(SmartLib smartLib, StreamingSessionOptions sessionOptions) {
        this.smartLib = smartLib;
        options.putAll(sessionOptions.asMap());
        precaching = Boolean.TRUE.equals(options.get(204));
    }

    public synchronized void attachPlayer(GenericPlayerApi player) {
        this.player = player;
        player.attachSession(this);
    }

    public synchronized void precacheEnded() {
        precaching = false;
    }

    /** The URL comes back as given once SmartLib is initialised; an error result before that. */
    public synchronized StreamingSessionResult getURL(String contentUrl) {
        if (!smartLib.isInitialized()) {
            return new StreamingSessionResult(null, 3000, 3001, "SmartLib is not initialized");
        }
        if (contentUrl == null || contentUrl.isEmpty()) {
            return new StreamingSessionResult(null, 3002, 3002, "No content URL");
        }
        url = contentUrl;
        return new StreamingSessionResult(contentUrl, 0, 0, null);
    }

    public SessionReport stopStreamingSession() {
        return stopStreamingSession(200);
    }

    public synchronized SessionReport stopStreamingSession(int code) {
        SessionReport report = new SessionReport(code, url);
        url = null;
        return report;
    }

    public synchronized void setAdEventsListener(AdManager.AdEventsListener listener) {
        adEventsListener = listener;
    }

    public synchronized void setAdDataListener(AdManager.AdDataListener listener) {
        adDataListener = listener;
    }

    public synchronized void activateAdvertising() {
        advertisingActivated = true;
    }

    public synchronized void setAdParameter(String key, String value) {
        adParameters.put(key, value);
    }

    public synchronized void adUserInteraction(String interactionId) {
        adInteractions.add(interactionId);
    }

    /** No ad insertion runs here, so there are no ad breaks. */
    public List<AdBreakData> getAdList() {
        return new ArrayList<>();
    }

    /** With no ad breaks, playback and bookmark positions are the content positions. */
    public synchronized long getPositionForBookmark() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public long getPositionForPlayback(long positionMs) {
        return positionMs;
    }

    public synchronized void setCustomParameter(String key, String value) {
        customParameters.put(key, value);
    }

    public synchronized void setOption(int key, Integer value) {
        options.put(key, value);
    }

    public synchronized void setOption(int key, Boolean value) {
        options.put(key, value);
    }

    public synchronized void setOption(int key, String value) {
        options.put(key, value);
    }
}

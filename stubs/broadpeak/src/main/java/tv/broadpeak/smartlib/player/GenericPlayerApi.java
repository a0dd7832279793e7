// Stand-in for Broadpeak SmartLib (not served by any registry): plain, keeps what it is given and hands it on.
package tv.broadpeak.smartlib.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tv.broadpeak.smartlib.session.streaming.StreamingSession;

/**
 * What a session asks of the player; the player's notifications are kept in order as events.
 */
public abstract class GenericPlayerApi {

    private final List<String> events = new ArrayList<>();
    private StreamingSession session;

    public abstract String getPlayerName();

    public abstract String getVersion();

    public HashMap<String, Object> getCapabilities() {
        return new HashMap<>();
    }

    public abstract long getCurrentPosition();

    public abstract long getTotalDuration();

    public abstract int getCurrentBitrate();

    public synchronized void attachSession(StreamingSession session) {
        this.session = session;
    }

    public void notifyLayerSwitch(int bitrate) {
        event("layerSwitch " + bitrate);
    }

    public void notifyStallStart() {
        event("stallStart");
    }

    public void notifyStallEnd(boolean isMediaStart) {
        event("stallEnd " + isMediaStart);
    }

    public void notifyFirstImage() {
        event("firstImage");
    }

    public void notifyResume() {
        event("resume");
    }

    public void notifyPause() {
        event("pause");
    }

    public void notifySeek(long newPositionMs, long targetPositionMs) {
        event("seek " + newPositionMs + " " + targetPositionMs);
    }

    public synchronized List<String> getEvents() {
        return new ArrayList<>(events);
    }

    private synchronized void event(String event) {
        events.add(event);
    }
}

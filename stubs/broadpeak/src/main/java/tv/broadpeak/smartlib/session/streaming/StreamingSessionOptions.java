// Stand-in for Broadpeak SmartLib (not served by any registry): plain, keeps what it is given and hands it on.
package tv.broadpeak.smartlib.session.streaming;

import java.util.HashMap;
import java.util.Map;

public final class StreamingSessionOptions {

    private final Map<Integer, Object> options = new HashMap<>();

    private StreamingSessionOptions() {
    }

    public static StreamingSessionOptions create() {
        return new StreamingSessionOptions();
    }

    public StreamingSessionOptions option(int key, boolean value) {
        options.put(key, value);
        return this;
    }

    Map<Integer, Object> asMap() {
        return options;
    }
}

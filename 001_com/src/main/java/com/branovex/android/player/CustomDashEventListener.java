package com.branovex.android.player;

/**
 * This listener can be added to the PlayerSDK. It will be fired when the PlayerSDK finds a CustomDashEvent
 * inside the manifest.
 */
public interface CustomDashEventListener {
    /**
     * Called when the PlayerSDK finds a CustomDashEvent in a manifest.
     * @param event the custom dash event
     */
    void onCustomDashEvent(CustomEvent event);

    /**
     * Custom event actions that a CustomEvent can carry.
     */
    enum EventType {
        Resume,
        Pause,
        Rewind,
        Close;
    }

    /**
     * The CustomDashEvent model class
     */
    class CustomEvent {
        private final long id;
        private final EventType event;
        private final String url;

        /**
         * Package-private, so events are only created inside this package. Values are stored
         * without null checks, so the getters may return null.
         */
        CustomEvent(long id, EventType event, String url) {
            this.id = id;
            this.event = event;
            this.url = url;
        }

        public long getId() {
            return id;
        }

        public EventType getEvent() {
            return event;
        }

        public String getUrl() {
            return url;
        }
    }
}

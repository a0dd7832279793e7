/*
 * Sends Vimond player-event reports as JSON POST requests, using two background threads: an API
 * thread builds each report and a network thread makes the HTTP call. init reads the request
 * template, target URI, report interval and token from the analytics metadata extras and starts
 * both threads. After that, sendEvent, startPeriodicEvents and stopPeriodicEvents queue work on
 * the API thread. Each report fills the shared body template with the current time, player state,
 * stream details and playback progress, then hands a Request to the network thread, which returns
 * the response to the component callback. release empties both queues and stops both threads, and
 * the public send methods then do nothing until init runs again.
 */
package com.branovex.sdk.vimond;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.analytics.AnalyticsMetaData;
import com.branovex.android.SdkConsts;
import com.branovex.android.drm.Drm;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.logutils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class VimondApi {

    private static final String TAG = "VimondApi";

    /**
     * Keys read from the EXTRA_VIMOND_REQUEST JSON: a playerEventRequest object holding the target
     * uri, the eventInterval in seconds and the body template.
     */
    private static final String KEY_PLAYER_EVENT_REQUEST = "playerEventRequest";
    private static final String KEY_URI = "uri";
    private static final String KEY_EVENT_INTERVAL = "eventInterval";
    private static final String KEY_BODY = "body";

    /**
     * Values written to client.playerEvent in each report; EVENT_END also blanks the playerState
     * field.
     */
    public static final String EVENT_START = "str-start";
    public static final String EVENT_PERIOD = "period";
    public static final String EVENT_END = "end";
    public static final String EVENT_ERROR = "error";

    /**
     * Wait before the first periodic report when startPeriodicEvents(true) is called.
     */
    private static final int INITIAL_DELAY_MS = 10000;

    private HandlerThread networkThread;
    /**
     * Both handler fields are volatile because release and maybeStartThreads write them on the
     * caller's thread while the API thread reads networkHandler. Readers copy the field into a
     * local before the null check, so a concurrent release cannot null it between the check and
     * the use.
     */
    private volatile NetworkHandler networkHandler;
    private HandlerThread apiThread;
    private volatile ApiHandler apiHandler;
    private static final int STATE_IDLE = 1;
    private static final int STATE_RUNNING = 2;

    private final PlayerController playerController;
    /**
     * Shared response callback, run on the network thread, that forwards every response to
     * whatever componentCallback is set when the response arrives.
     */
    private final Request.Callback callback;
    /**
     * Used only in getVimondRequest, so all formatting happens on the API thread.
     */
    private final DateFormat VIMOND_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * Report interval in milliseconds, from eventInterval seconds; it is set only by a successful
     * init.
     */
    private int intervalDelayMs;
    /**
     * Template changed in place by every report, so fields written by one report stay for the next
     * unless they are overwritten. It must contain client and progress objects, or no request is
     * built.
     */
    private @NonNull JSONObject body;
    /**
     * Counter written to progress.eventNumber. init resets it to 1 and each report that is built
     * takes the next value.
     */
    private int eventNumber;
    private String uri;
    private @Nullable VimondCallback componentCallback;
    /**
     * Read each time a report is built, so a setToken call changes the bearer header of every
     * later report.
     */
    private String token;

    public VimondApi(@NonNull final PlayerController playerController) {
        this.playerController = playerController;
        // The format ends in a literal 'Z', so the times are written in UTC.
        VIMOND_TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        token = null;
        callback = new Request.Callback() {
            @Override
            public void onResponse(Request request, int status, Map<String, List<String>> headers, String body) {
                if (componentCallback != null) {
                    componentCallback.onVimondResponse(status, headers, body);
                }
            }
        };
    }

    /**
     * Each thread is created only while its field is null, so repeated init calls reuse running
     * threads and an init after release starts fresh ones.
     */
    private void maybeStartThreads() {
        if (networkThread == null) {
            networkThread = new HandlerThread("VimondNetworkThread");
            networkThread.start();
            networkHandler = new NetworkHandler(networkThread.getLooper());
        }
        if (apiThread == null) {
            apiThread = new HandlerThread("VimondApiThread");
            apiThread.start();
            apiHandler = new ApiHandler(apiThread.getLooper());
        }
    }

    /**
     * Returns false, with no report queued, when either extra is missing or the JSON lacks
     * playerEventRequest, eventInterval, uri or body. For example, an eventInterval of 30 gives
     * intervalDelayMs 30000.
     */
    public boolean init(@NonNull AnalyticsMetaData metaData) {
        Log.d(TAG, "init");
        final String playerEventRequest = metaData.extra.getString("EXTRA_VIMOND_REQUEST");
        if (playerEventRequest == null) {
            Log.i(TAG, "Can't initialize VimondApi with null player event request");
            return false;
        }
        token = metaData.extra.getString("EXTRA_VIMOND_TOKEN");
        if (token == null) {
            Log.i(TAG, "Can't initialize VimondApi with null token");
            return false;
        }
        // Threads start only once both extras are present, before the JSON is parsed.
        maybeStartThreads();
        try {
            JSONObject rootJson = new JSONObject(playerEventRequest);
            JSONObject requestJson = rootJson.getJSONObject(KEY_PLAYER_EVENT_REQUEST);
            double delay = requestJson.getDouble(KEY_EVENT_INTERVAL);
            // The cast truncates, so 2.5 s becomes 2500 ms and 0.0004 s becomes 0.
            intervalDelayMs = (int) (delay * 1000);
            uri = requestJson.getString(KEY_URI);
            body = requestJson.getJSONObject(KEY_BODY);
            eventNumber = 1;
            return true;
        } catch (JSONException e) {
            Log.e(TAG, "Could not initialize VimondApi", e);
            return false;
        }
    }

    /**
     * The wrapping callback runs on the network thread after the final event gets a response, or a
     * -1 status if it failed or could not be built. It forwards that result and then releases. Any
     * messages still queued at that point are dropped by release.
     */
    public void sendEventAndRelease(String event) {
        ApiHandler handler = apiHandler;
        if (handler != null) {
            handler.sendEvent(new Request.Callback() {
                @Override
                public void onResponse(Request request, int status, Map<String, List<String>> headers, String body) {
                    callback.onResponse(request, status, headers, body);
                    release();
                }
            }, event);
        }
    }

    /**
     * Pending one-shot and periodic messages are removed first. On newer APIs quitSafely still
     * runs messages that are already due, and quit drops them on older ones. Clearing the handler
     * fields makes later sendEvent and startPeriodicEvents calls do nothing. When release is
     * called from sendEventAndRelease it runs on the network thread itself, and that looper stops
     * after the current message returns.
     */
    public void release() {
        Log.d(TAG, "release");
        apiHandler.removeAllMessages();
        networkHandler.removeAllMessages();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            networkThread.quitSafely();
            apiThread.quitSafely();
        } else {
            networkThread.quit();
            apiThread.quit();
        }
        networkThread = null;
        networkHandler = null;
        apiThread = null;
        apiHandler = null;
    }

    public void setComponentCallback(@Nullable VimondCallback componentCallback) {
        this.componentCallback = componentCallback;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Queues one report at once. It is dropped without notice when the API has not been
     * initialized or has been released.
     */
    public void sendEvent(String eventType) {
        ApiHandler handler = apiHandler;
        if (handler != null) {
            handler.sendEvent(callback, eventType);
        }
    }

    /**
     * With delay set and a 30000 ms interval, a one-shot period report fires at 10 s, the
     * recurring chain first fires at 40 s, and then every 30 s. Without delay, the first report
     * comes after one interval.
     */
    public void startPeriodicEvents(boolean delay) {
        ApiHandler handler = apiHandler;
        if (handler != null) {
            // Clearing the old chain first keeps at most one recurring chain pending.
            stopPeriodicEvents();
            if (delay) {
                handler.scheduleEvent(INITIAL_DELAY_MS, callback, VimondApi.EVENT_PERIOD);
            }
            handler.scheduleRecurringEvent(delay ? INITIAL_DELAY_MS : 0, intervalDelayMs, callback, VimondApi.EVENT_PERIOD);
        }
    }

    public void stopPeriodicEvents() {
        ApiHandler handler = apiHandler;
        if (handler != null) {
            handler.removePeriodicMessages();
        }
    }

    /**
     * Runs on the API thread. MSG_EVENT builds and submits one report, and MSG_RECURRING_EVENT
     * does the same and then queues its own next occurrence.
     */
    private final class ApiHandler extends Handler {

        private static final int MSG_EVENT = 1;
        private static final int MSG_RECURRING_EVENT = 2;

        ApiHandler(Looper looper) {
            super(looper);
        }

        void sendEvent(Request.Callback callback, String event) {
            Message msg = obtainMessage(MSG_EVENT, new Task(callback, event));
            sendMessage(msg);
        }

        void scheduleEvent(long delay, Request.Callback callback, String event) {
            Message msg = obtainMessage(MSG_EVENT, new Task(callback, event));
            sendMessageDelayed(msg, delay);
        }

        /**
         * arg1 carries the interval so each handled message can reschedule itself. The first
         * firing is at initialDelay plus the interval, for example 10000 + 30000 = 40000 ms.
         */
        void scheduleRecurringEvent(long initialDelay, int intervalDelay, Request.Callback callback, String event) {
            Message msg = obtainMessage(MSG_RECURRING_EVENT, new Task(callback, event));
            msg.arg1 = intervalDelay;
            sendMessageDelayed(msg, initialDelay + intervalDelay);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Task task;
            switch (msg.what) {
                case MSG_EVENT:
                    task = (Task) msg.obj;
                    submitTask(task);
                    break;
                case MSG_RECURRING_EVENT:
                    task = (Task) msg.obj;
                    // Re-schedule the next occurrence before sending this one
                    Message msgCpy = obtainMessage(MSG_RECURRING_EVENT, msg.arg1, msg.arg2, msg.obj);
                    // A fresh Message is obtained because Android recycles msg once handleMessage
                    // returns, so the same instance cannot be sent again.
                    sendMessageDelayed(msgCpy, msg.arg1);
                    submitTask(task);
                    break;
            }
        }

        /**
         * The report is built here on the API thread, with the live player values of this moment.
         * A null network handler means release has run, and the task is then dropped without a
         * callback.
         */
        private void submitTask(Task task) {
            Request request = getVimondRequest(task.callback, task.event);
            NetworkHandler network = networkHandler;
            if (request != null && network != null) {
                network.submitRequest(request);
            } else if (network != null) {
                // A request that cannot be built is answered as one that got no response, so a
                // release waiting for it still runs.
                network.post(() -> task.callback.onResponse(null, -1, null, null));
            }
        }

        /**
         * Removing queued MSG_RECURRING_EVENT messages ends the chain, because each occurrence
         * schedules the next one only while it is being handled.
         */
        void removePeriodicMessages() {
            removeMessages(MSG_RECURRING_EVENT);
        }

        void removeAllMessages() {
            removeMessages(MSG_EVENT);
            removePeriodicMessages();
        }

        /**
         * Pairs a response callback with the event name, so one-shot and recurring messages can
         * carry different callbacks.
         */
        private final class Task {

            private final Request.Callback callback;
            private final String event;

            Task(Request.Callback callback, String event) {
                this.callback = callback;
                this.event = event;
            }
        }
    }

    /**
     * Fills the shared body for one report and wraps it in a POST Request. Any JSONException or
     * bad URI is logged and null is returned, which submitTask turns into a -1 response.
     */
    private Request getVimondRequest(Request.Callback callback, @NonNull String evenType) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("authorization", "Bearer " + token);
            headers.put("content-type", "application/json");
            // Time the report was built, in UTC with millisecond precision.
            body.put("timestamp", VIMOND_TIME_FORMAT.format(new Date()));
            JSONObject client = body.getJSONObject("client");
            client.put("buildName", "BranovexPlayer");
            client.put("buildVersion", "4.4.5");
            VideoTrackQuality lastQuality = playerController.getVideoQuality();
            // Stays empty when there is no current video quality or it has no DRM; otherwise it is
            // the lower-cased toString of the DRM.
            @SuppressWarnings("ConstantConditions") String drmLibrary = "";
            if (lastQuality != null) {
                Drm drm = lastQuality.getDrm();
                if (drm != null) {
                    drmLibrary = drm.toString().toLowerCase();
                }
            }
            client.put("drm", drmLibrary);
            client.put("pageUrl", "");
            client.put("platform", "android");
            client.put("playerEvent", evenType);
            // end reports send an empty state, a Pausing player sends pause, and every other state
            // sends playing.
            String playerState;
            if (EVENT_END.equals(evenType)) {
                playerState = "";
            } else {
                playerState = playerController.getPlayerState() == PlayerController.State.Pausing ? "pause" : "playing";
            }
            client.put("playerState", playerState);
            String path = playerController.getPath();
            // When the path is null, streamUrl and videoProtocol keep whatever an earlier report
            // wrote into the shared body.
            if (path != null) {
                Uri uri = Uri.parse(path);
                client.put("streamUrl", path);
                client.put("videoProtocol", uri.getScheme());
            }
            // org.json removes the key when put is given null, so videoFormat is left out when
            // getMimeType cannot tell the format.
            client.put("videoFormat", getMimeType());
            JSONObject progress = body.getJSONObject("progress");
            // The counter moves on even if a later step throws and no request is built.
            progress.put("eventNumber", eventNumber++);
            // playbackType must be present. Values other than vod and live leave the progress
            // object as it is.
            String type = progress.getString("playbackType");

            long position = playerController.getPosition();
            long duration = playerController.getDuration();
            if (type.equals("vod")) {
                JSONObject vodJson = progress.getJSONObject("vod");
                // Positions are in microseconds and are written as seconds with three decimals, so
                // 12345678 µs becomes 12.346.
                vodJson.put("position", String.format(Locale.US, "%.3f", ((double) position / 1000000)));
                vodJson.put("duration", String.format(Locale.US, "%.3f", ((double) duration / 1000000)));
            } else if (type.equals("live")) {
                // calculate UTC position
                JSONObject liveJson = progress.getJSONObject("live");
                long liveEdge = playerController.getLiveEdgeUs(false);
                // Example: duration 600 s and position 590 s give timeToEnd 10,000,000 µs. The
                // reported position is then the live edge minus 10 s, divided by 1000 into the
                // milliseconds Date expects, and onLiveEdge is true because 10 s is within 30 s.
                long timeToEnd = duration - position;
                long positionFromLiveEdge = liveEdge - timeToEnd;
                Date offsetDate = new Date(positionFromLiveEdge / 1000);
                String date = VIMOND_TIME_FORMAT.format(offsetDate);
                liveJson.put("position", date);
                // Set to true only when the key is absent or still holds the literal placeholder
                // string; any other value is left untouched.
                Object resumePossible = liveJson.opt("liveResumePossible");
                if (resumePossible == null || "${live_resume_possible}".equals(resumePossible)) {
                    liveJson.put("liveResumePossible", true);
                }
                liveJson.put("onLiveEdge", timeToEnd <= 30000000 ? "true" : "false");
            }
            // Encoded with the platform default charset.
            byte[] payload = body.toString().getBytes();
            return new Request(new URL(uri), headers, payload, callback);
        } catch (JSONException e) {
            Log.e(TAG, "Could not build Vimond request", e);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Could not build URL", e);
        }
        return null;
    }

    /**
     * Returns the MIME type for the config's contentType, falling back to a format guessed from
     * the path when the config gives -1, or gives null. It returns null when neither source yields
     * a format.
     */
    public String getMimeType() {
        @SuppressWarnings("ConstantConditions") int format = -1;
        if (playerController != null) {
            PlayerConfig cfg = playerController.getPlayerConfig();
            if (cfg != null) {
                format = cfg.contentType;
            }
            if (format == -1) {
                String path = playerController.getPath();
                if (path != null) {
                    format = PlayerConfig.guessFormat(path);
                }
            }
        }
        if (format == -1) {
            // We could not determine the media format, we make no assumptions
            return null;
        }
        return SdkConsts.contentTypeToMimeType(format);

    }


    /**
     * Runs on the network thread and performs each HTTP call synchronously, one at a time, in
     * queue order.
     */
    private static final class NetworkHandler extends Handler {

        private static final int MSG_REQUEST = 1;

        private static final int READ_TIMEOUT_MS = 20 * 1000;
        private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
        private static final int RETRY_INTERVAL_MS = 500;
        /**
         * Compared against the failed-attempt count to decide whether to resubmit or report.
         */
        private static final int MAX_RETRIES = 1;

        NetworkHandler(Looper looper) {
            super(looper);
        }

        void submitRequest(Request request) {
            Message msg = obtainMessage(MSG_REQUEST, new RequestTask(request));
            sendMessage(msg);
        }

        private void submitRequest(RequestTask task, long delay) {
            Message msg = obtainMessage(MSG_REQUEST, task);
            sendMessageDelayed(msg, delay);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REQUEST:
                    executeHttp((RequestTask) msg.obj);
                    break;
            }
        }

        /**
         * Only a thrown exception counts as failure. An HTTP error status is passed on with its
         * code, headers and body. On a failure that is not retried, the callback gets -1 with null
         * headers and body, which VimondComponent treats as an unreachable host.
         */
        private void executeHttp(RequestTask requestTask) {

            HttpURLConnection urlConnection = null;
            int responseCode = -1;
            Map<String, List<String>> headers = null;
            String body = null;
            boolean success = true;

            Request request = requestTask.request;

            Log.d(TAG, request.method + " request to: " + requestTask.request.url.toString());
            try {
                urlConnection = (HttpURLConnection) request.url.openConnection();
                urlConnection.setReadTimeout(READ_TIMEOUT_MS);
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                urlConnection.setRequestMethod(request.method);

                Collection<String> keys = request.headers.keySet();
                for (String key : keys) {
                    String header = request.headers.get(key);
                    urlConnection.setRequestProperty(key, header);
                }
                if (request.method.equals("POST")) {
                    byte[] payload = request.payload;
                    // The payload is written only for POST with a non-empty payload, and
                    // setDoOutput must come before getOutputStream.
                    if (payload.length > 0) {
                        urlConnection.setDoOutput(true);
                        urlConnection.setRequestProperty("content-Type", "application/json");
                        OutputStream out = urlConnection.getOutputStream();
                        out.write(payload);
                        out.close();
                    }
                }
                responseCode = urlConnection.getResponseCode();
                headers = urlConnection.getHeaderFields();
                Log.d(TAG, "Response: " + responseCode);

                // HttpURLConnection throws IOException from getInputStream for error statuses, so
                // the body is then read from the error stream.
                try {
                    InputStream input = urlConnection.getInputStream();
                    body = toString(input);
                } catch (IOException e) {
                    try {
                        InputStream errorStream = urlConnection.getErrorStream();
                        body = toString(errorStream);
                    } catch (IOException e2) {
                        Log.e(TAG, "Could not parse body: " + e2);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                success = false;
                requestTask.attempts++;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // With MAX_RETRIES at 1, the first failure raises attempts to 1, which equals the
            // limit, so the callback runs at once with -1 and no resubmission is scheduled.
            if (!success && requestTask.attempts != MAX_RETRIES) {
                submitRequest(requestTask, RETRY_INTERVAL_MS);
            } else {
                requestTask.request.callback.onResponse(requestTask.request, responseCode, headers, body);
            }
        }

        /**
         * Joins the lines with their line breaks removed. Closing the reader also closes the
         * underlying stream.
         */
        private static String toString(InputStream input) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            try {
                StringBuilder sb = new StringBuilder();
                String line = reader.readLine();
                while (line != null) {
                    sb.append(line);
                    line = reader.readLine();
                }
                return sb.toString();
            } finally {
                reader.close();
            }
        }

        void removeAllMessages() {
            removeMessages(MSG_REQUEST);
        }

        /**
         * Carries the request and its failed-attempt count through any delayed resubmission.
         */
        private static final class RequestTask {

            final Request request;

            int attempts;

            RequestTask(Request request) {
                this.request = request;
                attempts = 0;
            }
        }
    }

    /**
     * Every request is a POST. Its callback is invoked on the network thread.
     */
    private static final class Request {

        interface Callback {
            void onResponse(Request request, int status, Map<String, List<String>> headers, String body);
        }

        final String method;
        final URL url;
        final byte[] payload;
        final Map<String, String> headers;
        final Callback callback;

        Request(@NonNull URL url, @Nullable Map<String, String> headers, byte[] payload, Callback callback) {
            method = "POST";
            this.url = url;
            this.payload = payload;
            this.headers = headers;
            this.callback = callback;
        }

    }

}

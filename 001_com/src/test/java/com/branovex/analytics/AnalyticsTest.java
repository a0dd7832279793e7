/*
 * Checks how analytics sessions and crash reporting follow a real playback of a one-segment HLS
 * file under Robolectric. Tests either give a controller a RecordingSession directly or have a
 * plugin add two of them, then drive the ad interface and compare the ordered list of recorded
 * calls. The plugin and reporter read static lists that a test switches on and stopRecording
 * switches off, because the SDK keeps both registered after the test ends.
 */
package com.branovex.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.branovex.android.Playback;
import com.branovex.android.PlayerSDK;
import com.branovex.android.adverts.Ad;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerControllerPlugin;
import com.branovex.android.player.exceptions.BranovexPlayerException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * One 4-second segment named seg.ts, closed by ENDLIST, so the playlist is complete and
     * reaches Playing without waiting for live updates.
     */
    private static final String MEDIA = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg.ts\n#EXT-X-ENDLIST\n";

    /**
     * Gives every new controller two sessions, while a test lets it (the SDK keeps registered
     * plugins for the whole run).
     */
    static final class TwoSessionsPlugin implements PlayerControllerPlugin {
        /**
         * Null means create returns null and the controller gets no extra component, which keeps
         * the plugin inert in tests that do not set a list.
         */
        static List<String> calls;

        @Override
        public Component create(PlayerController playerController) {
            // Both sessions share one list, so the recorded order shows how the proxy fans each
            // event out: a before b.
            return calls == null ? null : new AnalyticsSessionProxy(new ArrayList<>(Arrays.<AnalyticsSession>asList(
                    new RecordingSession("a", calls), new RecordingSession("b", calls))));
        }
    }

    /** A crash reporter that keeps what it gets, while a test lets it. */
    static final class Reporter implements CrashReporter {
        static List<String> calls;

        @Override public void report(Throwable throwable) { if (calls != null) calls.add("report:" + throwable.getMessage()); }
        @Override public void log(String tag, String message) { if (calls != null) calls.add("log:" + message); }
        @Override public void set(String key, String value) { if (calls != null) calls.add(key + "=" + value); }
        /**
         * Numbers and booleans are recorded through their string form, so all set calls can be
         * matched as "key=value" text.
         */
        @Override public void set(String key, int value) { set(key, String.valueOf(value)); }
        @Override public void set(String key, double value) { set(key, String.valueOf(value)); }
        @Override public void set(String key, boolean value) { set(key, String.valueOf(value)); }
    }

    /**
     * Runs after each test so the still-registered plugin and reporter stop writing into a list
     * that a finished test owns.
     */
    @After
    public void stopRecording() {
        TwoSessionsPlugin.calls = null;
        Reporter.calls = null;
    }

    private static String media() throws Exception {
        // Written before the playlist so its single segment already exists when the player
        // resolves it.
        Playback.writeFile("seg.ts", "x");
        return Playback.writeFile("media.m3u8", MEDIA);
    }

    @Test
    public void sessionHearsStartAdsAndStopOfTheController() throws Exception {
        Context context = Playback.initSdk();
        String url = media();
        List<String> calls = new ArrayList<>();
        PlayerController controller = new PlayerController(context);
        // Set before open, so the session already exists when the controller starts it with the
        // config's metadata.
        controller.setAnalyticsSession(new RecordingSession("s", calls));
        controller.open(new PlayerConfig.Builder(url).analyticsMetaData(new AnalyticsMetaData(false, "asset-1")).get());
        Playback.runUntil(() -> controller.getPlayerState() == PlayerController.State.Playing);

        Ad ad = new Ad();
        ad.title = "spot";
        controller.getAdInterface().adStarted(ad);
        // The second constructor argument is what getType reports, as the expected "s:adError:31"
        // shows.
        controller.getAdInterface().adError(ad, new BranovexPlayerException(1, 31, "ad failed"));
        controller.getAdInterface().adCompleted();
        // Releasing the controller is what produces the final stop call.
        controller.release();

        assertEquals(Arrays.asList("s:start:asset-1", "s:adStart:spot", "s:adError:31", "s:adStop", "s:stop"), calls);
    }

    /** Sessions that plugins add to a controller are joined behind one AnalyticsSessionProxy. */
    @Test
    public void pluginSessionsAreAllStartedAndNotWhenAnalyticsIsDisabled() throws Exception {
        Context context = Playback.initSdk();
        // Registered before calls is set; create only reads the list when a controller is built,
        // so recording starts at the controller below.
        PlayerSDK.register(new TwoSessionsPlugin());
        TwoSessionsPlugin.calls = new ArrayList<>();
        String url = media();
        PlayerConfig config = new PlayerConfig.Builder(url).analyticsMetaData(new AnalyticsMetaData(true, "live-1")).get();

        PlayerController controller = new PlayerController(context);
        controller.open(config);
        Playback.runUntil(() -> controller.getPlayerState() == PlayerController.State.Playing);
        Ad ad = new Ad();
        ad.title = "spot";
        controller.getAdInterface().adStarted(ad);
        controller.getAdInterface().adPaused();
        controller.getAdInterface().adResumed(ad);
        controller.getAdInterface().adClicked("http://click");
        controller.getAdInterface().adCompleted();
        controller.release();
        // Every event reaches session a and then b before the next event, and release ends both
        // with stop.
        assertEquals(Arrays.asList("a:start:live-1", "b:start:live-1", "a:adStart:spot", "b:adStart:spot",
                "a:adPause", "b:adPause", "a:adResume:spot", "b:adResume:spot", "a:adClick:http://click",
                "b:adClick:http://click", "a:adStop", "b:adStop", "a:stop", "b:stop"), TwoSessionsPlugin.calls);

        TwoSessionsPlugin.calls.clear();
        PlayerController quiet = new PlayerController(context);
        // With analytics disabled the plugin's sessions get no call at all, not even start, so the
        // list stays empty.
        quiet.setDisableAnalytics(true);
        quiet.open(config);
        Playback.runUntil(() -> quiet.getPlayerState() == PlayerController.State.Playing);
        quiet.release();
        assertEquals(new ArrayList<String>(), TwoSessionsPlugin.calls);
    }

    /** A disabled session hears no events, but its release still frees what it holds. */
    @Test
    public void disabledSessionIsStillReleased() {
        List<String> calls = new ArrayList<>();
        AnalyticsSession session = new AnalyticsSessionProxy(new ArrayList<>(Arrays.<AnalyticsSession>asList(
                new RecordingSession("a", calls))));
        // Disabling only mutes the event calls: adPause is dropped while release still reaches the
        // session.
        session.setEnabled(false);
        session.adPause();
        session.release();
        assertEquals(Arrays.asList("a:release"), calls);
    }

    @Test
    public void crashlogGetsTheKeysAndTheErrorsOfAPlayback() throws Exception {
        Context context = Playback.initSdk();
        Reporter.calls = new ArrayList<>();
        Crashlog.addReporter(new Reporter());
        // This file is never written, so opening it fails and the reporter gets an error report.
        String missing = "file://" + context.getCacheDir() + "/missing.m3u8";
        PlayerController controller = new PlayerController(context);
        controller.open(new PlayerConfig.Builder(missing).get());
        // Waits for the first report, after which the keys set earlier in the playback can be
        // checked.
        Playback.runUntil(() -> Reporter.calls.stream().anyMatch(c -> c.startsWith("report:")));

        assertTrue(Reporter.calls.toString(), Reporter.calls.contains("CL-Playback-URL=" + missing));
        // The state key shows the last state recorded before the failure.
        assertTrue(Reporter.calls.toString(), Reporter.calls.contains("CL-Playback-State=Preparing"));
    }
}

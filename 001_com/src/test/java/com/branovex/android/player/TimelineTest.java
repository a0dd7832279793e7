/*
 * Robolectric tests of multi-period DASH playback: the controller's Timeline, its period-change,
 * event-message and cue listeners, the DASH callback event and ad periods. mpd and period build
 * manifests from 10 s periods, each with one video set. The server from setUp returns ADS_MPD for
 * /ads.mpd, a callback manifest for /callback.mpd and MPD for any other path. tearDown releases
 * the controller and closes the server.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.branovex.android.Playback;
import com.branovex.android.adverts.Ad;
import com.branovex.android.adverts.RecordingAdListener;
import com.branovex.android.player.models.mpd.EventMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TimelineTest {
    /** Two 10 s periods; the second carries an event stream with one event. */
    static final String MPD = mpd(20, period("p1", 0, "") + period("p2", 10,
            "<EventStream schemeIdUri=\"urn:test:ad\" value=\"1\" timescale=\"1\"><Event presentationTime=\"2\" duration=\"5\" id=\"7\">ad</Event></EventStream>"));

    /**
     * Wraps period markup in a static MPD with the given duration; for example mpd(20, ...) gives
     * PT20S.
     */
    static String mpd(int seconds, String periods) {
        return "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
                + " mediaPresentationDuration=\"PT" + seconds + "S\" minBufferTime=\"PT2S\">" + periods + "</MPD>";
    }

    /**
     * Every period lasts PT10S whatever its start, the events markup goes before the adaptation
     * set, and the representation id is v plus the period id, such as vp1.
     */
    static String period(String id, int start, String events) {
        return "<Period id=\"" + id + "\" start=\"PT" + start + "S\" duration=\"PT10S\">" + events
                + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
                + "<Representation id=\"v" + id + "\" bandwidth=\"500000\" codecs=\"avc1.42c01e\" width=\"640\" height=\"360\">"
                + "<SegmentTemplate media=\"m$Number$.m4s\" initialization=\"m.mp4\" duration=\"2\" timescale=\"1\"/></Representation></AdaptationSet></Period>";
    }

    /** A pre-roll, a mid-roll and a post-roll between two content periods. */
    static final String ADS_MPD = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT50S\" minBufferTime=\"PT2S\">" + period("ad1", 0, "")
            + period("content2", 10, "") + period("ad3", 20, "") + period("content4", 30, "") + period("ad5", 40, "") + "</MPD>";

    private Context context;
    private TestServer server;
    private PlayerController pc;

    @Before
    public void setUp() throws Exception {
        context = TestSdk.init();
        LiveTest.addDecoders();
        // The callback manifest is built per request, because it needs the server's URL and the
        // lambda only runs after the server field has been set.
        server = new TestServer(r -> new TestServer.Answer(200, r.uri.equals("/ads.mpd") ? ADS_MPD
                : r.uri.equals("/callback.mpd") ? callbackMpd() : MPD));
        pc = new PlayerController(context);
    }

    /** One period whose callback event asks for a GET of /closed when playback finishes. */
    private String callbackMpd() {
        // The event text is close: followed by this server's /closed URL, which the second test
        // expects to be requested.
        return mpd(10, period("p1", 0, "<EventStream schemeIdUri=\"urn:mpeg:dash:event:callback:2015\" value=\"1\">"
                + "<Event presentationTime=\"1\" id=\"3\">close:" + server.url("/closed") + "</Event></EventStream>"));
    }

    @After
    public void tearDown() throws Exception {
        pc.release();
        server.close();
    }

    @Test
    public void timelineListsPeriodsAndReportsPeriodChangesAndEvents() throws Exception {
        List<Object> periods = new CopyOnWriteArrayList<>();
        List<EventMessage> events = new CopyOnWriteArrayList<>();
        List<String> cues = new CopyOnWriteArrayList<>();
        // A null period is recorded as null, so a change to no period would show up in the list.
        pc.addPeriodChangedListener(p -> periods.add(p == null ? null : p.getId()));
        // Only added events are kept; removed and updated ones are ignored.
        pc.addEventMessagesListener((config, added, removed, updated) -> events.addAll(added));
        pc.addEventStreamListener(new EventStreamListener() {
            @Override public void onCueStart(EventMessage e) { cues.add("start " + e.getId()); }
            @Override public void onCueEnd(EventMessage e) { cues.add("end " + e.getId()); }
        });
        pc.open(new PlayerConfig.Builder(server.url("/two.mpd")).get());
        LiveTest.runUntil(pc, PlayerController.State.Playing);

        com.branovex.android.player.models.Timeline timeline = pc.getTimeline();
        // Two periods, with p2 starting 10 s into the window, given in microseconds.
        assertEquals(2, timeline.getPeriodCount());
        assertEquals("p2", timeline.getPeriod(1).getId());
        assertEquals(10_000_000, timeline.getPeriod(1).getPositionInWindowUs());
        assertEquals(1, timeline.getPeriod(1).getEventStreams().size());
        // The single event, id 7 from the manifest, is reported once on load, before any seek.
        assertEquals(1, events.size());
        assertEquals(7, events.get(0).getId());

        // The seek target is in microseconds; afterwards the period list must read p1 then p2.
        pc.setPosition(12_000_000);
        LiveTest.runFor(500);
        assertEquals(List.of("p1", "p2"), periods);
        // The event starts at 12 s, where the seek lands, and ends 5 s later.
        Playback.runUntil(() -> cues.size() == 2);
        assertEquals(List.of("start 7", "end 7"), cues);
    }

    @Test
    public void dashCallbackEventCallsItsUrlAndListener() throws Exception {
        List<CustomDashEventListener.CustomEvent> custom = new CopyOnWriteArrayList<>();
        pc.addCustomDashEventListener(custom::add);
        // The callback is switched on in the config; the wait needs both the listener call and a
        // recorded GET of /closed.
        pc.open(new PlayerConfig.Builder(server.url("/callback.mpd")).enableDashEventCallback(true).get());
        Playback.runUntil(() -> !custom.isEmpty() && server.requests.stream().anyMatch(r -> r.uri.equals("/closed")));
        // The event text close:<url> is expected to give type Close and that URL.
        assertEquals(CustomDashEventListener.EventType.Close, custom.get(0).getEvent());
        assertEquals(server.url("/closed"), custom.get(0).getUrl());
    }

    /** Periods that the app's provider marks as ads reach the ad listeners with their place and position. */
    @Test
    public void adPeriodsAreReportedToTheAdListeners() throws Exception {
        // Overrides the started entry to add ad.id, ad.position (0, 1, 2 for the three ads in the
        // expected list), the start in ms and the duration in ms.
        RecordingAdListener listener = new RecordingAdListener() {
            @Override public void onAdStarted(Ad ad) {
                events.add("started:" + ad.id + "," + ad.position + "," + ad.positionMs + "," + ad.durationMs);
            }
        };
        pc.getAdInterface().addAdListener(listener);
        // A period whose id begins with ad is marked as an ad, so ad1, ad3 and ad5 are ads and
        // content2 and content4 are not.
        pc.setPeriodInfoProvider(period -> new PeriodInfoProvider.PeriodInfo(period.id.toString().startsWith("ad")));
        pc.open(new PlayerConfig.Builder(server.url("/ads.mpd")).get());
        LiveTest.runUntil(pc, PlayerController.State.Playing);
        // Into each next period; each change adds one ad event.
        for (int i = 1; i <= 4; i++) {
            // After seek i the listener must hold i + 1 entries: started for ad1 from the start,
            // then one completed or started entry per boundary crossed.
            int events = i + 1;
            // Each seek lands 2 s into the next period; for example i = 3 gives 32,000,000 µs,
            // inside content4.
            pc.setPosition(i * 10_000_000L + 2_000_000);
            PlayerNetworkTest.pumpUntil(() -> listener.events.size() == events);
        }
        // 49.8 s is 0.2 s before the 50 s end, so playback soon finishes and the last ad is
        // completed.
        pc.setPosition(49_800_000);
        PlayerNetworkTest.pumpUntil(() -> pc.getPlayerState() == PlayerController.State.Finished);
        // Example: ad3 starts at 20 s, listed as position 1, 20000 ms and a 10000 ms duration.
        assertEquals(List.of("started:ad1,0,0,10000", "completed", "started:ad3,1,20000,10000", "completed",
                "started:ad5,2,40000,10000", "completed"), listener.events);
    }
}

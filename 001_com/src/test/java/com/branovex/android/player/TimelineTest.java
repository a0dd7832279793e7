package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
    static final String MPD = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT20S\" minBufferTime=\"PT2S\">"
            + period("p1", 0, "") + period("p2", 10,
            "<EventStream schemeIdUri=\"urn:test:ad\" value=\"1\" timescale=\"1\"><Event presentationTime=\"2\" duration=\"5\" id=\"7\">ad</Event></EventStream>")
            + "</MPD>";

    static String period(String id, int start, String events) {
        return "<Period id=\"" + id + "\" start=\"PT" + start + "S\" duration=\"PT10S\">" + events
                + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
                + "<Representation id=\"v" + id + "\" bandwidth=\"500000\" codecs=\"avc1.42c01e\" width=\"640\" height=\"360\">"
                + "<SegmentTemplate media=\"m$Number$.m4s\" initialization=\"m.mp4\" duration=\"2\" timescale=\"1\"/></Representation></AdaptationSet></Period>";
    }

    private Context context;
    private TestServer server;
    private PlayerController pc;

    @Before
    public void setUp() throws Exception {
        context = TestSdk.init();
        LiveTest.addDecoders();
        server = new TestServer(r -> new TestServer.Answer(200, MPD));
        pc = new PlayerController(context);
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
        pc.addPeriodChangedListener(p -> periods.add(p == null ? null : p.getId()));
        pc.addEventMessagesListener((config, added, removed, updated) -> events.addAll(added));
        pc.open(new PlayerConfig.Builder(server.url("/two.mpd")).get());
        LiveTest.runUntil(pc, PlayerController.State.Playing);

        com.branovex.android.player.models.Timeline timeline = pc.getTimeline();
        assertEquals(2, timeline.getPeriodCount());
        assertEquals("p2", timeline.getPeriod(1).getId());
        assertEquals(10_000_000, timeline.getPeriod(1).getPositionInWindowUs());
        assertEquals(1, timeline.getPeriod(1).getEventStreams().size());
        assertEquals(1, events.size());
        assertEquals(7, events.get(0).getId());

        pc.setPosition(12_000_000);
        LiveTest.runFor(500);
        assertEquals(List.of("p1", "p2"), periods);
    }
}

/*
 * Robolectric tests of subtitle handling. The first writes an HLS master playlist and its media
 * playlists to local files and opens them with a side-loaded SubRip file. It checks that both
 * languages are listed, that the English track can be selected, and that a style set on the
 * controller reaches the SubtitleView inside the PlayerView. The second checks that
 * SubtitlesPreviewView passes a style and a text to its child SubtitleView. The value returned by
 * Playback.writeFile is used as the URL of each file, and Playback.runUntil lets the player make
 * progress between steps.
 */
package com.branovex.android.subtitles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import com.branovex.android.Playback;
import com.branovex.android.player.DefaultPlayerPlugin;
import com.branovex.android.player.PlayerConfig;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.PlayerView;
import com.branovex.android.player.models.SideloadedTrack;
import com.branovex.android.player.models.SubtitleTrack;
import com.google.android.exoplayer2.ui.SubtitleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesTest {

    /** An HLS stream with one in-stream WebVTT rendition, opened with a side-loaded SubRip file. */
    @Test
    public void subtitleTracksAreListedSelectedAndStyledInThePlayerView() throws Exception {
        // The context from initSdk is used by the views and the controller created below.
        Context context = Playback.initSdk();
        Playback.writeFile("seg.ts", "x");
        Playback.writeFile("seg.vtt", "WEBVTT\n\n00:00.000 --> 00:04.000\nhello\n");
        // Each media playlist holds a single 4 s segment and ends with EXT-X-ENDLIST, so the
        // stream is on demand and 4 s long.
        Playback.writeFile("video.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg.ts\n#EXT-X-ENDLIST\n");
        Playback.writeFile("subs.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg.vtt\n#EXT-X-ENDLIST\n");
        // SUBTITLES="subs" ties the only variant to the GROUP-ID of the German rendition, which is
        // how the in-stream track gets listed with language de.
        String master = Playback.writeFile("master.m3u8", "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"Deutsch\",LANGUAGE=\"de\",URI=\"subs.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,SUBTITLES=\"subs\"\nvideo.m3u8\n");
        String srt = Playback.writeFile("side.srt", "1\n00:00:00,000 --> 00:00:04,000\nhallo\n");

        PlayerView playerView = new PlayerView(context);
        PlayerController controller = new PlayerController(context);
        playerView.setPlayerController(controller);
        ArrayList<SideloadedTrack> sideloaded = new ArrayList<>();
        // The side-loaded track is given by its file URL and MIME type, and its language en is
        // what tells it apart from the de rendition in the list.
        sideloaded.add(new SideloadedTrack.SubtitleBuilder().url(srt).mimeType("application/x-subrip")
                .language("en").label("English").get());
        controller.open(new PlayerConfig.Builder(master).sideloadedTracks(sideloaded).get());
        Playback.runUntil(() -> controller.getPlayerState() == PlayerController.State.Playing);

        List<SubtitleTrack> tracks = controller.getSubtitleTracks();
        List<String> languages = new ArrayList<>();
        // Languages are collected in track order, so indexOf below gives the position of the en
        // track in the same list; the assertion message prints the whole list on failure.
        for (SubtitleTrack track : tracks) {
            languages.add(track.getLanguage());
        }
        assertTrue(languages.toString(), languages.contains("de") && languages.contains("en"));

        SubtitleTrack english = tracks.get(languages.indexOf("en"));
        controller.setSubtitleTrack(english);
        // Selection is confirmed by polling until getSubtitleTrack returns a track equal to the
        // one requested.
        Playback.runUntil(() -> english.equals(controller.getSubtitleTrack()));

        // The style reaches the SubtitleView that the default view plugin put into the PlayerView.
        SubtitleView view = (SubtitleView) playerView.findViewById(DefaultPlayerPlugin.EXO_SUBTITLE_VIEW_ID);
        assertNotNull(view);
        controller.setSubtitlesStyle(SubtitlesStyle.Builder.create(context, false)
                .foregroundColor(Color.YELLOW, true).get());
        // The looper is not run between setting the style and this check, so the style must reach
        // the view within the setSubtitlesStyle call.
        assertEquals(Color.YELLOW, view.getStyle().foregroundColor);
        controller.release();
    }

    @Test
    public void previewViewShowsTheStyleAndText() {
        Context context = Playback.initSdk();
        SubtitlesPreviewView preview = new SubtitlesPreviewView(context);
        preview.setSubtitlesStyle(SubtitlesStyle.Builder.create(context, false)
                .backgroundColor(Color.BLUE, true).get());
        preview.setText("sample");

        // The test takes the preview's first child to be its SubtitleView.
        SubtitleView view = (SubtitleView) preview.getChildAt(0);
        assertEquals(Color.BLUE, view.getStyle().backgroundColor);
        // The text set on the preview shows up as the first cue of that view.
        assertEquals("sample", String.valueOf(view.getCues().get(0).text));
    }
}

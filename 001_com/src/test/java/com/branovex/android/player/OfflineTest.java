/*
 * Tests offline playback in three cases. The first plays a download folder whose DownloadInfo
 * records only some of the manifest's tracks. The second plays a zip container that names its
 * manifest in meta.json. The third covers the rules by which DownloadableResource maps a remote
 * URL to a file under a download folder. The playback tests share one PlayerController, created in
 * setUp after TestSdk.init and LiveTest.addDecoders and released in tearDown; they use
 * LiveTest.runUntil to drive it to Playing. The MPD gives two video qualities and two audio
 * languages, so a reduction to one of each shows up in the track lists.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import com.branovex.android.downloader.ContainerUtils;
import com.branovex.android.downloader.DownloadInfo;
import com.branovex.android.downloader.DownloadableResource;
import com.branovex.android.player.models.AudioTrack;
import com.branovex.android.player.models.Track;
import com.branovex.android.player.models.VideoTrackQuality;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class OfflineTest {
    /** Two video qualities (group 0) and two audio languages (groups 1 and 2). */
    static final String MPD = "<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\""
            + " mediaPresentationDuration=\"PT60S\" minBufferTime=\"PT2S\"><Period>"
            + "<AdaptationSet mimeType=\"video/mp4\" contentType=\"video\">"
            + "<SegmentTemplate media=\"$RepresentationID$/$Number$.m4s\" initialization=\"$RepresentationID$/i.mp4\" duration=\"2\" timescale=\"1\"/>"
            + "<Representation id=\"sd\" bandwidth=\"500000\" codecs=\"avc1.42c01e\" width=\"640\" height=\"360\"/>"
            + "<Representation id=\"hd\" bandwidth=\"2000000\" codecs=\"avc1.42c01e\" width=\"1280\" height=\"720\"/></AdaptationSet>"
            + audio("en") + audio("de") + "</Period></MPD>";

    /**
     * Both languages share the same segment paths under a/; only the lang attribute and the
     * representation id differ, so the tests tell the two tracks apart by language.
     */
    static String audio(String lang) {
        return "<AdaptationSet mimeType=\"audio/mp4\" contentType=\"audio\" lang=\"" + lang + "\">"
                + "<Representation id=\"a" + lang + "\" bandwidth=\"64000\" codecs=\"mp4a.40.2\" audioSamplingRate=\"48000\">"
                + "<SegmentTemplate media=\"a/$Number$.m4s\" initialization=\"a/i.mp4\" duration=\"2\" timescale=\"1\"/></Representation></AdaptationSet>";
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private PlayerController pc;

    @Before
    public void setUp() throws Exception {
        context = TestSdk.init();
        LiveTest.addDecoders();
        pc = new PlayerController(context);
    }

    @After
    public void tearDown() {
        pc.release();
    }

    @Test
    public void downloadedContentPlaysOnlyItsDownloadedTracks() throws Exception {
        // The manifest sits in the movie subfolder of the download folder, which is the layout the
        // offline path assertion below expects.
        File folder = tmp.newFolder("downloads");
        File manifest = new File(folder, "movie/manifest.mpd");
        assertTrue(manifest.getParentFile().mkdirs());
        Files.write(manifest.toPath(), MPD.getBytes(StandardCharsets.UTF_8));
        // In MPD, group 0 is video, group 1 English and group 2 German, so group 2 track 0 is the
        // German audio representation.
        AudioTrack german = new AudioTrack(0);
        german.setOriginalGroupIndex(2);
        german.setOriginalTrackIndex(0);
        // The int array {1} lines up with the assertions below on the second video representation,
        // hd; the German track is the only audio recorded.
        DownloadInfo.write(manifest.getPath(), new int[] {1}, new Track[] {german}, null, null);

        pc.open(new PlayerConfig.Builder("file://" + manifest.getPath()).downloadFolder(folder.getPath()).get());
        LiveTest.runUntil(pc, PlayerController.State.Playing);
        // The offline path is the download folder as a file URL, not the folder holding the
        // manifest.
        assertEquals("file://" + folder.getPath(), pc.getOfflinePath());
        // Only the downloaded tracks survive: one video track with the single quality hd, and one
        // audio track in German.
        assertEquals(1, pc.getVideoTracks().size());
        java.util.List<VideoTrackQuality> qualities = pc.getVideoTracks().get(0).getQualities();
        assertEquals(1, qualities.size());
        assertEquals("hd", qualities.get(0).getId());
        assertEquals("de", pc.getAudioTrack().getLanguage());
        assertEquals(1, pc.getAudioTracks().size());
    }

    @Test
    public void zipContainerPlaysFromItsMetaData() throws Exception {
        File zip = tmp.newFile("movie.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("meta.json"));
            // meta.json names the manifest by its entry path relative to the zip root.
            out.write("{\"manifest\":\"dash/manifest.mpd\"}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("dash/manifest.mpd"));
            out.write(MPD.getBytes(StandardCharsets.UTF_8));
        }
        // getManifestUrl reads meta.json and builds a zip: URI from the archive path followed by
        // the named entry, as the next assertion spells out.
        Uri manifest = ContainerUtils.getManifestUrl(zip);
        assertEquals("zip:" + zip.getPath() + "/dash/manifest.mpd", manifest.toString());

        pc.open(new PlayerConfig.Builder(manifest.toString()).get());
        LiveTest.runUntil(pc, PlayerController.State.Playing);
        // No DownloadInfo limits this content, so both audio languages stay available.
        assertEquals(2, pc.getAudioTracks().size());
    }

    @Test
    public void containerAndTargetPathRules() throws Exception {
        File empty = tmp.newFile("empty.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(empty))) {
            // The entry is empty; what counts is that the archive holds no meta.json.
            out.putNextEntry(new ZipEntry("other.txt"));
        }
        try {
            ContainerUtils.getManifestUrl(empty);
            fail("a container without meta.json has no manifest");
        } catch (IOException expected) {
        }

        File base = tmp.newFolder("dl");
        // The manifest folder is content/movie on cdn.test; for a resource under it, such as
        // content/movie/video/1.m4s, only /video/1.m4s remains when paths are taken relative to
        // the manifest.
        String remote = "http://cdn.test/content/movie/manifest.mpd";
        // Relative to the manifest: the folders the manifest and the resource share are dropped.
        assertEquals(new File(base, "/video/1.m4s"), DownloadableResource.createTarget(
                Uri.parse("http://cdn.test/content/movie/video/1.m4s"), base, remote, true));
        // Otherwise host and path are kept.
        assertEquals(new File(base, "/cdn.test/content/movie/video/1.m4s"), DownloadableResource.createTarget(
                Uri.parse("http://cdn.test/content/movie/video/1.m4s"), base, remote, false));
        try {
            // The two .. segments climb past content and above the host root, so the target would
            // lie outside base and is refused with IllegalArgumentException; a null manifest URL
            // is accepted here.
            DownloadableResource.createTarget(Uri.parse("http://cdn.test/content/../../etc/x"), base, null, false);
            fail("a path out of the download folder");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** A relative resource shares no root with an absolute manifest: its own path is kept. */
    @Test
    public void relativeResourceOfAbsoluteManifestKeepsItsPath() throws Exception {
        File base = tmp.newFolder("dl");
        // The call runs on a daemon thread and is awaited for at most ten seconds, so a call that
        // never returns fails the test instead of stalling the run.
        FutureTask<File> target = new FutureTask<>(() -> DownloadableResource.createTarget(
                Uri.parse("/content/movie/video/1.m4s"), base, "http://cdn.test/content/movie/manifest.mpd", true));
        Thread thread = new Thread(target);
        thread.setDaemon(true);
        thread.start();
        // Expected: the resource's whole path /content/movie/video/1.m4s placed directly under
        // base.
        assertEquals(new File(base, "/content/movie/video/1.m4s"), target.get(10, TimeUnit.SECONDS));
    }
}

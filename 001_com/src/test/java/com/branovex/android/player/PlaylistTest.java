/*
 * Robolectric tests of SingleControllerPlaylist and MultiControllerPlaylist: the order of item
 * changes, the end callback, stepping back and forth, the bounds at both ends and removing the
 * open item. The items are three small local HLS playlists written by items(). name() turns an
 * item's URL back into its label, so listener calls can be compared as plain strings. Each test
 * starts the SDK with Playback.initSdk.
 */
package com.branovex.android.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.Playback;
import com.branovex.android.player.playlist.MultiControllerPlaylist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /** Three short HLS items, 4 s each, named by their index in the URL. */
    private static List<PlayerConfig> items() throws Exception {
        // Every item playlist names this same segment file, so it is written once, before the
        // loop.
        Playback.writeFile("seg.ts", "x");
        List<PlayerConfig> items = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Each playlist holds a single 4.0 s entry and an end tag, so it is a short item that
            // finishes on its own.
            items.add(new PlayerConfig.Builder(Playback.writeFile("item" + i + ".m3u8",
                    "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg.ts\n#EXT-X-ENDLIST\n")).get());
        }
        return items;
    }

    /**
     * Takes the text between the last slash and .m3u8, so a URL ending in /item2.m3u8 gives item2.
     */
    private static String name(PlayerConfig config) {
        String url = config.contentUrl;
        return url.substring(url.lastIndexOf('/') + 1, url.indexOf(".m3u8"));
    }

    @Test
    public void singleControllerPlaylistPlaysItsItemsInOrderInOneController() throws Exception {
        Context context = Playback.initSdk();
        List<PlayerConfig> items = items();
        List<String> heard = new ArrayList<>();
        SingleControllerPlaylist playlist = new SingleControllerPlaylist(context);
        // The listener records each opened item's name and then end, in the order the calls
        // arrive.
        playlist.addPlaylistListener(new SingleControllerPlaylist.PlaylistListener() {
            @Override
            public void onItemChange(@NonNull PlayerConfig item) {
                heard.add(name(item));
            }

            @Override
            public void onPlaylistEnded() {
                heard.add("end");
            }
        });

        playlist.open(items);
        // Waits for the end callback; by then the list must hold every item change in order,
        // followed by end.
        Playback.runUntil(() -> heard.contains("end"));
        assertEquals(Arrays.asList("item0", "item1", "item2", "end"), heard);
        assertEquals(PlayerController.State.Finished, playlist.getPlayerState());

        heard.clear();
        // From the ended playlist at item2, previousItem returns item1's config and reopens it,
        // and the state goes back to Playing.
        assertEquals("item1", name(playlist.previousItem()));
        Playback.runUntil(() -> playlist.getPlayerState() == PlayerController.State.Playing);
        // getPath reports the content URL of the item now open, here the second config.
        assertEquals(items.get(1).contentUrl, playlist.getPath());
        assertEquals(1, playlist.getCurrentItemIndex());
        playlist.release();
    }

    @Test
    public void singleControllerPlaylistStopsAtBothEnds() throws Exception {
        Context context = Playback.initSdk();
        SingleControllerPlaylist playlist = new SingleControllerPlaylist(context);
        // open(1, ...) starts at index 1 of a two-item list, the last item, so nextItem has
        // nothing to return and gives null.
        playlist.open(1, items().subList(0, 2));
        Playback.runUntil(() -> playlist.getPlayerState() == PlayerController.State.Playing);
        assertNull(playlist.nextItem());
        assertEquals("item0", name(playlist.previousItem()));
        // At index 0 previousItem returns null and the index stays at 0.
        assertNull(playlist.previousItem());
        assertEquals(0, playlist.getCurrentItemIndex());
        playlist.release();
    }

    @Test
    public void removingTheOpenLastItemStopsIt() throws Exception {
        Context context = Playback.initSdk();
        List<PlayerConfig> items = items().subList(0, 2);
        SingleControllerPlaylist playlist = new SingleControllerPlaylist(context);
        // The second of two items is opened, so the removal below leaves nothing after it to play.
        playlist.open(1, items);
        Playback.runUntil(() -> playlist.getPlayerState() == PlayerController.State.Playing);
        // The same config instance that was opened is passed to removeItem.
        playlist.removeItem(items.get(1));
        // Nothing follows the removed item: it stops and no item is reported as open.
        assertEquals(PlayerController.State.Idle, playlist.getPlayerState());
        assertNull(playlist.getCurrentItem());
        assertEquals(-1, playlist.getCurrentItemIndex());
    }

    @Test
    public void multiControllerPlaylistPlaysItsItemsInOrder() throws Exception {
        Context context = Playback.initSdk();
        List<String> heard = new ArrayList<>();
        // Built to seek each item to its default position on a change; the listener keeps only
        // item names and the end, and ignores the controllers it is given.
        MultiControllerPlaylist playlist = new MultiControllerPlaylist.Builder(context)
                .listener(new MultiControllerPlaylist.AbstractPlaylistListener() {
                    @Override
                    public void onItemChange(@NonNull PlayerConfig config, @Nullable PlayerController oldController,
                                             @Nullable PlayerController newController) {
                        heard.add(name(config));
                    }

                    @Override
                    public void onPlaylistEndReached(boolean willLoop) {
                        heard.add("end");
                    }
                }).seekToDefaultPositionOnItemChange(true).get();

        playlist.open(items());
        // The wait needs both the change to item2 and Finished on the current controller before
        // the list is compared.
        Playback.runUntil(() -> heard.contains("item2")
                && playlist.getCurrentController().getPlayerState() == PlayerController.State.Finished);
        assertEquals(Arrays.asList("item0", "item1", "item2", "end"), heard);

        // Stepping back from the finished last item returns item1, and the current controller
        // reaches Playing again.
        assertEquals("item1", name(playlist.previousItem()));
        Playback.runUntil(() -> playlist.getCurrentController().getPlayerState() == PlayerController.State.Playing);
        assertEquals(1, playlist.getCurrentItemIndex());
    }
}

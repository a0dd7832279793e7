// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.source.hls.playlist.HlsInterstitialListener;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.hls.playlist.InterstitialAsset;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fork: an HLS source that also reads the interstitials of its media playlists. Each
 * EXT-X-DATERANGE of CLASS="com.apple.hls.interstitial" becomes an {@link Interstitial}; its
 * assets (X-ASSET-URI, or the ASSETS of the X-ASSET-LIST JSON, loaded in the background) are
 * reported once to the {@link HlsInterstitialListener} on the playback thread. The interstitials
 * are not spliced into the timeline.
 */
public class HlsInterstitialMediaSource extends HlsMediaSource {

    public static final String INTERSTITIAL_CLASS = "com.apple.hls.interstitial";

    /** Creates {@link HlsInterstitialMediaSource}s. */
    public static class Factory extends HlsMediaSource.Factory {

        public Factory(HlsDataSourceFactory hlsDataSourceFactory) {
            super(hlsDataSourceFactory);
        }

        public Factory(DataSource.Factory dataSourceFactory) {
            super(dataSourceFactory);
        }

        @Override
        public HlsInterstitialMediaSource createMediaSource(Uri uri) {
            return new HlsInterstitialMediaSource(uri, this);
        }
    }

    private static final String TAG = "HlsInterstitialSource";

    @Nullable private volatile HlsInterstitialListener interstitialListener;
    private final Set<String> seenInterstitialIds = new HashSet<>();
    private final Set<Long> playedAds = Collections.synchronizedSet(new HashSet<Long>());
    private final List<Interstitial> interstitials = new ArrayList<>();

    protected HlsInterstitialMediaSource(Uri manifestUri, Factory factory) {
        super(manifestUri, factory);
    }

    public void setInterstitialListener(@Nullable HlsInterstitialListener interstitialListener) {
        this.interstitialListener = interstitialListener;
    }

    /** Marks the ad adIndex of the ad group adGroupIndex as played. */
    public void setAdPlayed(int adGroupIndex, int adIndex) {
        playedAds.add(((long) adGroupIndex << 32) | (adIndex & 0xFFFFFFFFL));
    }

    public boolean isAdPlayed(int adGroupIndex, int adIndex) {
        return playedAds.contains(((long) adGroupIndex << 32) | (adIndex & 0xFFFFFFFFL));
    }

    /** The interstitials seen so far, in the order they appeared (playback thread). */
    public List<Interstitial> getInterstitials() {
        return Collections.unmodifiableList(new ArrayList<>(interstitials));
    }

    @Override
    protected void releaseSourceInternal() {
        super.releaseSourceInternal();
        seenInterstitialIds.clear();
        interstitials.clear();
    }

    @Override
    protected void onMediaPlaylistRefreshed(HlsMasterPlaylist master, HlsMediaPlaylist playlist,
            long playlistStartInPeriodUs) {
        for (HlsMediaPlaylist.DateRange dateRange : playlist.dateRanges) {
            if (!INTERSTITIAL_CLASS.equals(dateRange.className)
                    || seenInterstitialIds.contains(dateRange.id)) {
                continue;
            }
            final Interstitial interstitial = toInterstitial(playlist, dateRange, playlistStartInPeriodUs);
            if (interstitial == null) {
                continue;
            }
            seenInterstitialIds.add(dateRange.id);
            interstitials.add(interstitial);
            if (interstitial.isAssetList) {
                schedule(() -> {
                    final List<InterstitialAsset> assets = loadAssetList(interstitial.url);
                    post(() -> notifyResolved(interstitial, assets));
                }, 0);
            } else {
                notifyResolved(interstitial, Collections.singletonList(
                        new InterstitialAsset(interstitial.url, interstitial.duration)));
            }
        }
    }

    @Nullable
    private static Interstitial toInterstitial(HlsMediaPlaylist playlist,
            HlsMediaPlaylist.DateRange dateRange, long playlistStartInPeriodUs) {
        String assetUri = dateRange.clientAttributes.get("X-ASSET-URI");
        String assetList = dateRange.clientAttributes.get("X-ASSET-LIST");
        if (assetUri == null && assetList == null) {
            return null;
        }
        boolean isAssetList = assetUri == null;
        Uri url = HlsPlaylistParser.resolve(playlist.baseUri, isAssetList ? assetList : assetUri);
        Float seconds = dateRange.durationSec != null ? dateRange.durationSec : dateRange.plannedDuration;
        int durationMs = seconds != null ? Math.round(seconds * 1000) : 0;
        int resumeOffsetMs = 0;
        String resumeOffset = dateRange.clientAttributes.get("X-RESUME-OFFSET");
        if (resumeOffset != null) {
            try {
                resumeOffsetMs = Math.round(Float.parseFloat(resumeOffset) * 1000);
            } catch (NumberFormatException e) {
                // Keep 0.
            }
        }
        long startOffsetUs = 0;
        if (playlist.hasProgramDateTime && dateRange.startTimeUs != C.TIME_UNSET) {
            startOffsetUs = playlistStartInPeriodUs + dateRange.startTimeUs - playlist.startTimeUs;
        }
        return new Interstitial(url, dateRange.id, dateRange.cue, durationMs, resumeOffsetMs,
                startOffsetUs, isAssetList);
    }

    private void notifyResolved(Interstitial interstitial, List<InterstitialAsset> assets) {
        HlsInterstitialListener listener = interstitialListener;
        if (listener != null && !isReleased()) {
            listener.onInterstitialResolved(interstitial, assets);
        }
    }

    /** Loads an asset list: JSON with ASSETS = [{URI, DURATION (seconds)}, ...]. */
    private List<InterstitialAsset> loadAssetList(Uri uri) {
        List<InterstitialAsset> assets = new ArrayList<>();
        DataSource dataSource = dataSourceFactory.createDataSource(C.DATA_TYPE_MANIFEST);
        try {
            DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, new DataSpec(uri));
            String json;
            try {
                inputStream.open();
                json = new String(readFully(inputStream), StandardCharsets.UTF_8);
            } finally {
                inputStream.close();
            }
            JSONArray array = new JSONObject(json).optJSONArray("ASSETS");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject asset = array.optJSONObject(i);
                    if (asset == null || !asset.has("URI")) {
                        continue;
                    }
                    Uri assetUri = HlsPlaylistParser.resolve(uri.toString(), asset.getString("URI"));
                    int durationMs = (int) Math.round(asset.optDouble("DURATION", 0) * 1000);
                    assets.add(new InterstitialAsset(assetUri, durationMs));
                }
            }
        } catch (IOException | JSONException | RuntimeException e) {
            Log.w(TAG, "Failed to load the interstitial asset list " + uri, e);
        }
        return assets;
    }
}

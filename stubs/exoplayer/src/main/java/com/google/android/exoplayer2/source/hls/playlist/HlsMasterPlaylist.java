// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.hls.playlist;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An HLS master (multivariant) playlist: the variants of EXT-X-STREAM-INF and the renditions of
 * EXT-X-MEDIA.
 */
public final class HlsMasterPlaylist extends HlsPlaylist {

    /** One EXT-X-STREAM-INF entry. */
    public static final class Variant {

        public final Uri url;
        /** id = index, bitrate = BANDWIDTH, codecs, width/height, frame rate, video sample mime. */
        public final Format format;
        /** AVERAGE-BANDWIDTH, or {@link Format#NO_VALUE}. */
        public final int averageBitrate;
        @Nullable public final String videoGroupId;
        @Nullable public final String audioGroupId;
        @Nullable public final String subtitleGroupId;
        @Nullable public final String captionGroupId;

        public Variant(Uri url, Format format, int averageBitrate, @Nullable String videoGroupId,
                @Nullable String audioGroupId, @Nullable String subtitleGroupId,
                @Nullable String captionGroupId) {
            this.url = url;
            this.format = format;
            this.averageBitrate = averageBitrate;
            this.videoGroupId = videoGroupId;
            this.audioGroupId = audioGroupId;
            this.subtitleGroupId = subtitleGroupId;
            this.captionGroupId = captionGroupId;
        }
    }

    /** One EXT-X-MEDIA entry (or, in {@link #videos}, a variant seen as a video rendition). */
    public static final class Rendition {

        /** The rendition's own playlist, or null when it has no URI (muxed or closed captions). */
        @Nullable public final Uri url;
        public final Format format;
        public final String groupId;
        public final String name;

        public Rendition(@Nullable Uri url, Format format, String groupId, String name) {
            this.url = url;
            this.format = format;
            this.groupId = groupId;
            this.name = name;
        }
    }

    /** The variants in playlist order. */
    public final List<Variant> variants;
    /**
     * The video renditions: those of EXT-X-MEDIA TYPE=VIDEO; when there are none, one per variant
     * (name = the variant's index), so that the video qualities can be read from here.
     */
    public final List<Rendition> videos;
    public final List<Rendition> audios;
    public final List<Rendition> subtitles;
    public final List<Rendition> closedCaptions;
    /** The distinct playlist URLs of variants and renditions. */
    public final List<Uri> mediaPlaylistUrls;
    /** DrmInitData of EXT-X-SESSION-KEY, or null. */
    @Nullable public final DrmInitData sessionKeyDrmInitData;

    public HlsMasterPlaylist(String baseUri, List<String> tags, List<Variant> variants,
            List<Rendition> videos, List<Rendition> audios, List<Rendition> subtitles,
            List<Rendition> closedCaptions, @Nullable DrmInitData sessionKeyDrmInitData,
            boolean hasIndependentSegments) {
        super(baseUri, tags, hasIndependentSegments);
        this.variants = Collections.unmodifiableList(new ArrayList<>(variants));
        this.videos = Collections.unmodifiableList(new ArrayList<>(videos));
        this.audios = Collections.unmodifiableList(new ArrayList<>(audios));
        this.subtitles = Collections.unmodifiableList(new ArrayList<>(subtitles));
        this.closedCaptions = Collections.unmodifiableList(new ArrayList<>(closedCaptions));
        this.sessionKeyDrmInitData = sessionKeyDrmInitData;
        List<Uri> urls = new ArrayList<>();
        for (Variant variant : variants) {
            addUrl(urls, variant.url);
        }
        for (List<Rendition> list : List.of(videos, audios, subtitles)) {
            for (Rendition rendition : list) {
                addUrl(urls, rendition.url);
            }
        }
        this.mediaPlaylistUrls = Collections.unmodifiableList(urls);
    }

    /** A master playlist with a single variant, standing for a media playlist loaded directly. */
    public static HlsMasterPlaylist createSingleVariantMasterPlaylist(String variantUrl) {
        Format format = Format.createContainerFormat("0", null, "application/x-mpegURL", null, null,
                Format.NO_VALUE, 0, 0, null);
        Variant variant = new Variant(Uri.parse(variantUrl), format, Format.NO_VALUE, null, null,
                null, null);
        Rendition video = new Rendition(variant.url, format, "", "0");
        List<Rendition> none = Collections.emptyList();
        return new HlsMasterPlaylist(variantUrl, Collections.<String>emptyList(),
                Collections.singletonList(variant), Collections.singletonList(video), none, none,
                none, null, false);
    }

    private static void addUrl(List<Uri> urls, @Nullable Uri url) {
        if (url != null && !urls.contains(url)) {
            urls.add(url);
        }
    }
}

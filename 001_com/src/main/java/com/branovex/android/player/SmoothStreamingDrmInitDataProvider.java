/*
 * Reads a Smooth Streaming manifest only to pull out its protection data for DRM setup.
 * loadDrmInitData opens the manifest through a data source from the factory and hands the parsed
 * manifest to the base provider's onManifest. It then turns the single protection element into
 * separate video and audio DrmInitData. When the manifest has no protection element, both entries
 * of the returned container are null.
 */
package com.branovex.android.player;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.drm.DrmInitDataContainer;
import com.branovex.android.network.DataSourceFactory;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.InternalSourceSelector;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;

class SmoothStreamingDrmInitDataProvider extends PlayerPlugin.DrmInitDataProvider<SsManifest> {
    public SmoothStreamingDrmInitDataProvider(@Nullable ManifestModifier<SsManifest> manifestModifier) {
        super(manifestModifier);
    }

    /**
     * Loads just the DRM init data.
     *
     * @param url url of the manifest
     * @return a drm init data container
     * @throws IOException If thrown while loading or parsing a manifest
     */
    @Override
    @NonNull
    public DrmInitDataContainer loadDrmInitData(@NonNull String url,
                                                boolean mergeVideoTracks,
                                                @NonNull DataSourceFactory dataSourceFactory,
                                                @NonNull InternalSourceSelector.Factory sourceSelectorFactory) throws Exception {

        DrmInitData drmInitDataVideo = null;
        DrmInitData drmInitDataAudio = null;

        DataSource dataSource = dataSourceFactory.createDataSource();
        SsManifest manifest = onManifest(loadManifest(url, dataSource));

        if (manifest.protectionElement != null) {
            // implying a single drm system
            DrmInitData.SchemeData datasVideo[] = new DrmInitData.SchemeData[1];
            datasVideo[0] = new DrmInitData.SchemeData(manifest.protectionElement.uuid,
                    MimeTypes.VIDEO_MP4, manifest.protectionElement.data);
            drmInitDataVideo = new DrmInitData(datasVideo);

            DrmInitData.SchemeData datasAudio[] = new DrmInitData.SchemeData[1];
            datasAudio[0] = new DrmInitData.SchemeData(manifest.protectionElement.uuid,
                    MimeTypes.AUDIO_MP4, manifest.protectionElement.data);
            drmInitDataAudio = new DrmInitData(datasAudio);

        }
        return new DrmInitDataContainer(drmInitDataVideo, drmInitDataAudio);
    }

    @NonNull
    private SsManifest loadManifest(@NonNull String url, @NonNull DataSource responseDataSource) throws IOException {
        SsManifest manifest = null;
        // getUri() is read only after open(), and that is the URI handed to the parser.
        DataSourceInputStream inputStream = new DataSourceInputStream(responseDataSource, new DataSpec(Uri.parse(url)));
        try {
            inputStream.open();
            SsManifestParser smoothStreamingManifestParser = new SsManifestParser();
            manifest = smoothStreamingManifestParser.parse(responseDataSource.getUri(), inputStream);
        } finally {
            inputStream.close();
        }

        return manifest;
    }

}

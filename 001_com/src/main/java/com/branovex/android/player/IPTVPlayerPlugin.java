/*
 * Builds the IPTV media source and renderer set for a player that plays IPTV content. The owning
 * code sets queue size, discontinuity threshold, keyframe gating, DRM system and listeners through
 * the setters, and createMediaSource reads them at call time, so they must be set first.
 * createMediaSource wraps an RTP data source factory in a cache-backed factory, then configures an
 * IptvMediaSource factory with it and with the controller's video and audio DRM session managers.
 * The disk cache, its directory and its database provider are created lazily on first use and then
 * reused by later calls on the same instance.
 */
package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.branovex.android.SdkConsts;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;
import com.google.android.exoplayer2.cas.FrameworkMediaCas;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.drm.ExoDrmUtils;
import com.google.android.exoplayer2.metadata.MetadataRenderer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.iptv.IptvDataSourceFactory;
import com.google.android.exoplayer2.source.iptv.IptvMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class IPTVPlayerPlugin implements PlayerPlugin {

    /**
     * Socket receive buffer size in bytes: 2048 * 2048 = 4,194,304.
     */
    private static final int DEFAULT_RECEIVE_BUFFER_SIZE = 2048 * 2048;
    /**
     * Default packet size for RTP.
     */
    private static final int DEFAULT_PACKET_SIZE = 1480;
    /**
     * Passed to setPeriodDiscontinuityThreshold unless setDiscontiniuityThreshold replaces it.
     */
    private static final long DEFAULT_DISCONTINIUITY_THRESHOLD = 10_000_000;

    private boolean playsClearWithExo = false;
    /**
     * Number of packets the RTP queue holds; passed as the queue size to IptvDataSourceFactory.
     */
    private int rtpQueueSizeInPackets = 2000;

    @ExoDrmUtils.DrmSystem
    private int drmSystem = 0;
    private String licenseUrl = "https://lic.staging.drmtoday.com";
    /**
     * Starts at the default, and setDiscontiniuityThreshold can replace it before a media source
     * is built.
     */
    private long discontinuityThreshold = DEFAULT_DISCONTINIUITY_THRESHOLD;

    //Caching
    private File downloadDirectory;
    private ExoDatabaseProvider databaseProvider;
    private Cache downloadCache;
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    private FrameworkMediaCas mediaCas;
    private IptvAnalyticsListener.EventDispatcher dispatcher;

    /**
     * When true, the media source factory is told to drop data until a video keyframe arrives.
     */
    private boolean ignoreDataTillVideoKeyframe = true;

    /**
     * Stays null unless setTransferListener is called, and is passed as is to the RTP data source
     * factory.
     */
    private TransferListener transferListener;

    public IPTVPlayerPlugin() {
        // The null argument can't be a boolean, so this resolves to the dispatcher constructor and
        // leaves the dispatcher null.
        this(null);
    }

    public IPTVPlayerPlugin(boolean playsClearWithExo) {
        this.playsClearWithExo = playsClearWithExo;
    }

    public IPTVPlayerPlugin(IptvAnalyticsListener.EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setDispatcher(IptvAnalyticsListener.EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setRtpQueueSizeInPackets(int rtpQueueSizeInPackets) {
        this.rtpQueueSizeInPackets = rtpQueueSizeInPackets;
    }

    public void setDiscontiniuityThreshold(long discontinuityThreshold) {
        this.discontinuityThreshold = discontinuityThreshold;
    }

    public void setIgnoreDataTillVideoKeyframe(boolean ignoreDataTillVideoKeyframe) {
        this.ignoreDataTillVideoKeyframe = ignoreDataTillVideoKeyframe;
    }

    public void setDrmSystemInformation(@ExoDrmUtils.DrmSystem int drmSystem, @NonNull String licenseUrl) {
        this.drmSystem = drmSystem;
        this.licenseUrl = licenseUrl;
    }

    @Override
    public boolean isFormatSupported(int format, @Nullable DrmConfiguration drmConfiguration) {
        // Accepts only the IPTV content type, whatever the DRM configuration.
        return format == SdkConsts.CONTENT_TYPE_IPTV;
    }

    @Nullable
    @Override
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfiguration) {
        // An empty array rather than null, so callers get no capabilities but need no null check.
        return new RendererCapabilities[0];
    }

    @Nullable
    @Override
    public DrmInitDataProvider createDrmInitDataProvider(ManifestModifier modifier) {
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull PlayerConfig config, boolean isDashDrmSchemeSet, @NonNull PlayerController controller) {
        Context context = controller.getContext();

        // The RTP factory takes the user agent, transfer listener, dispatcher, queue size, fixed
        // packet and buffer sizes, and the configured read timeout.
        DataSource.Factory rtpDataSourceFactory = new IptvDataSourceFactory(context, Util.getUserAgent(context, new UserAgent().toString()),
                transferListener,
                dispatcher,
                rtpQueueSizeInPackets,
                DEFAULT_PACKET_SIZE,
                DEFAULT_RECEIVE_BUFFER_SIZE,
                config.networkConfiguration.readTimeoutMs(6));

        // Reads go through the shared disk cache, and FileDataSource reads back cached data; the
        // first call here creates the cache.
        DataSource.Factory dataSourceFactory = new CacheDataSourceFactory(getDownloadCache(context), rtpDataSourceFactory, new FileDataSource.Factory(), null, 2, null);

        IptvMediaSource.Factory factory = new IptvMediaSource.Factory(dataSourceFactory)
                .setToUseEth0(config.useEth0)
                .setToUseHWDMX(false)
                .setIgnoreDataTillKeyFrame(ignoreDataTillVideoKeyframe)
                .setPeriodDiscontinuityThreshold(discontinuityThreshold)
                .setDrmSystemInformation(drmSystem, licenseUrl)
        ;
        // Tags created sources with the config so it can be recovered from the media source later.
        factory.setTag(config);

        // The controller supplies separate session managers for video and audio.
        factory.setVideoDrmSessionManager(controller.getDrmSessionManager(TrackRendererPlugin.Type.Video));
        factory.setAudioDrmSessionManager(controller.getDrmSessionManager(TrackRendererPlugin.Type.Audio));

        return factory.createMediaSource(Uri.parse(config.contentUrl));
    }

    @NonNull
    @Override
    public List<TrackRendererPlugin.TrackRendererContainer> createRendererContainers(@NonNull PlayerController controller, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        // Builds containers in a fixed order of video, audio, subtitle, then metadata.
        BasePlayerModelBuilder playerModelBuilder = new BasePlayerModelBuilder();

        List<TrackRendererPlugin.TrackRendererContainer> containers = new ArrayList<>();

        containers.add(playerModelBuilder.createRenderer(controller, drmConfiguration, TrackRendererPlugin.Type.Video));
        containers.add(playerModelBuilder.createRenderer(controller, drmConfiguration, TrackRendererPlugin.Type.Audio));
        containers.add(new ExoSubtitlesRendererPlugin().create().createRenderer(TrackRendererPlugin.Type.Subtitle, controller, drmConfiguration));
        // Metadata output is delivered on the looper of the controller's main handler.
        MetadataRenderer metadataRenderer = new MetadataRenderer(new MetadataRendererOutput(controller), controller.getMainHandler().getLooper());
        containers.add(new TrackRendererPlugin.TrackRendererContainer(metadataRenderer, null));

        return containers;
    }

    /**
     * Synchronized so that concurrent first calls create a single SimpleCache; the evictor never
     * removes entries, so the cache is not trimmed by size.
     */
    private synchronized Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            // The cache lives in a downloads subfolder of the chosen base directory.
            File downloadContentDirectory = new File(getDownloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY);
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    /**
     * Called only from getDownloadCache, so it runs under that method's lock; the result is kept
     * for later calls.
     */
    private File getDownloadDirectory(Context context) {
        if (downloadDirectory == null) {
            downloadDirectory = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable, and the app's
            // internal files directory is used instead.
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }

    /**
     * Also only reached through getDownloadCache, so a single provider backs the cache.
     */
    private DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(context);
        }
        return databaseProvider;
    }

    /**
     * Must be called before createMediaSource for the listener to reach the RTP data source.
     */
    public void setTransferListener(TransferListener listener) {
        this.transferListener = listener;
    }
}

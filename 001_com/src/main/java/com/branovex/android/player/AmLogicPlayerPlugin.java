/*
 * Builds IPTV playback for the player: a media source that reads streams through an RTP-capable
 * data source wrapped in an on-disk cache and bound to a CAS session manager, plus video, audio
 * and subtitle renderer containers. createMediaSource is the main path. It records the CAS
 * configuration, builds the data source chain, then creates a new CAS session manager and media
 * CAS object, closing any earlier CAS object first. The cache, its directory and its database
 * provider are created lazily on first use and reused for the plugin's lifetime. The dispatcher
 * and RTP queue size are read when createMediaSource runs, so the setters affect only later calls.
 */
package com.branovex.android.player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.branovex.android.SdkConsts;
import com.branovex.android.cas.CasConfiguration;
import com.branovex.android.drm.DrmConfiguration;
import com.branovex.android.network.UserAgent;
import com.branovex.android.player.TrackRendererPlugin.TrackRendererContainer;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;
import com.google.android.exoplayer2.cas.FrameworkMediaCas;
import com.google.android.exoplayer2.cas.FrameworkMediaDescrambler;
import com.google.android.exoplayer2.cas.HttpMediaCasCallback;
import com.google.android.exoplayer2.cas.UnsupportedCasException;
import com.google.android.exoplayer2.cas.WvCasSessionManager;
import com.google.android.exoplayer2.database.DatabaseProvider;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.iptv.IptvDataSourceFactory;
import com.google.android.exoplayer2.source.iptv.IptvMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A simplified {@link PlayerPlugin} for IPTV playback protected with CAS.
 * This plugin creates video, audio and subtitle renderers.
 */
public class AmLogicPlayerPlugin implements PlayerPlugin {
    /**
     * Used as the CAS id when the player config carries no CAS configuration.
     */
    private static final int WIDEVINE_CAS_ID = 19156;
    private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

    /**
     * Replaced on each successful createMediaSource. It stays null until then, which makes
     * removeWVCASLicense do nothing.
     */
    WvCasSessionManager<FrameworkMediaDescrambler> casSessionManager = null;

    private CasConfiguration casCfg;

    private ExoDatabaseProvider databaseProvider;
    private File downloadDirectory;
    private Cache downloadCache;
    /**
     * Passed to the IPTV data source factory as its RTP queue size, with a default of 2000
     * packets.
     */
    private int rtpQueueSizeInPackets = 2000;

    /**
     * Holds the framework CAS object behind the current session manager so that it can be closed
     * before a new one is created.
     */
    private FrameworkMediaCas mediaCas;

    private IptvAnalyticsListener.EventDispatcher dispatcher;

    /**
     * Leaves the dispatcher null, so CAS errors are not reported to any listener until
     * setDispatcher is called.
     */
    public AmLogicPlayerPlugin () {
        this(null);
    }

    public AmLogicPlayerPlugin (IptvAnalyticsListener.EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
    public void setDispatcher(IptvAnalyticsListener.EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }
    /**
     * Only affects data source factories built by later createMediaSource calls. Existing sources
     * keep the size they were built with.
     */
    public void setRtpQueueSizeInPackets(int nRtpQueueSizeInPackets) {
        rtpQueueSizeInPackets = nRtpQueueSizeInPackets;
        
    }
    public void removeWVCASLicense(String licenseUrl ) {
        // An empty URL is skipped, and before any media source has been created there is no
        // manager to ask.
        if (casSessionManager != null && !"".equals(licenseUrl)) {
            casSessionManager.removeLicense(licenseUrl);
        }
    }

    @Override
    public boolean isFormatSupported(int format, @Nullable DrmConfiguration drmConfiguration) {
        // Only the IPTV content type is accepted, and the DRM configuration plays no part in the
        // decision.
        return format == SdkConsts.CONTENT_TYPE_IPTV;
    }

    @Nullable
    @Override
    public RendererCapabilities[] getRendererCapabilities(@NonNull Context context, @Nullable DrmConfiguration drmConfiguration) {
        // Returns an empty array rather than null, so callers see no declared capabilities.
        return new RendererCapabilities[0];
    }

    @Nullable
    @Override
    public DrmInitDataProvider createDrmInitDataProvider(ManifestModifier manifestModifier) {
        return null;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @NonNull
    @Override
    public MediaSource createMediaSource(@NonNull PlayerConfig cfg, boolean attachInitialPositionProvider, @NonNull PlayerController playerController) {
        // Stored before anything else, so the field reflects the latest config even if CAS setup
        // later throws.
        this.casCfg = cfg.casConfiguration;

        Context context = playerController.getContext();
        // The user agent string combines the app context with the SDK's UserAgent. The numeric
        // arguments after the RTP queue size are fixed values passed through unchanged.
        DataSource.Factory dataSourceFactory = new IptvDataSourceFactory(context,
                Util.getUserAgent(context, new UserAgent().toString()),
                null, dispatcher, rtpQueueSizeInPackets, 1480, 2 * 1024 * 1024, 8000);
        // Reads go through the shared download cache with the IPTV source upstream. Cached data is
        // read with a file source and no write sink is given. FLAG_IGNORE_CACHE_ON_ERROR makes a
        // failed cache read fall back to the upstream source.
        DataSource.Factory cacheDataSourceFactory = new CacheDataSourceFactory(
                getDownloadCache(context),
                dataSourceFactory,
                new FileDataSource.Factory(),
                /* cacheWriteDataSinkFactory= */ null,
                CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR,
                /* eventListener= */ null);
        IptvMediaSource.Factory ms = new IptvMediaSource.Factory(cacheDataSourceFactory);
        ms.setToUseEth0(cfg.useEth0);
        ms.setToUseHWDMX(true);
        // Attaches the player config as the media source tag.
        ms.setTag(cfg);
        
        try {
            // The CAS path needs API 26. Below that, or when the manager cannot be built, the
            // dispatcher (if any) is told and an IllegalStateException is thrown, which the
            // controller reports as a fatal error. In that case the field keeps any earlier manager.
            if(Build.VERSION.SDK_INT >= 26) {
                // Without a CAS configuration, the manager is built with the default CAS id, empty
                // license and provisioning URLs, no request properties or provisioning bytes, and
                // zero for both ECM delay and age restriction.
                casSessionManager = (casCfg != null)
                     ? buildCasSessionManagerV26(casCfg.casID, casCfg.url, casCfg.googleProvisionURL, casCfg.requestProperties, casCfg.provisioningBytes, casCfg.ecmDelayStart, casCfg.ageRestriction)
                     : buildCasSessionManagerV26(WIDEVINE_CAS_ID, "", "",null,null,0,0) ;
            } else {
                if(dispatcher != null) {
                    dispatcher.onCasError("CAS unsupported on API Level below 26");
                }
                throw new IllegalStateException("CAS unsupported on API Level below 26");
            }
        } catch (UnsupportedCasException ex) {
            if(dispatcher != null) {
                dispatcher.onCasError(ex.getMessage());
            }
            ex.printStackTrace();
            throw new IllegalStateException(ex.getMessage(), ex);
        }
        // Called on every build, so a dispatcher set after construction reaches the new manager.
        // Null is passed through when none is set.
        casSessionManager.setAnalyticsListnerDispatcher(dispatcher);
        ms.setCasSessionManager(casSessionManager);

        return ms.createMediaSource(Uri.parse(cfg.contentUrl));
    }


    @NonNull
    @Override
    public List<TrackRendererContainer> createRendererContainers(@NonNull PlayerController playerController, @Nullable DrmConfiguration drmConfiguration) throws BranovexPlayerException {
        // Video and audio get the CAS configuration from the controller's player config, while
        // subtitles get a null DRM configuration. The drmConfiguration argument is not used. The
        // result always holds three containers, in video, audio, subtitle order.
        BasePlayerModelBuilder mb = new BasePlayerModelBuilder();
        List<TrackRendererContainer> list = new ArrayList<>();
        CasConfiguration casConfiguration = playerController.getPlayerConfig().casConfiguration;

        
        list.add(mb.createRenderer(playerController, casConfiguration, TrackRendererPlugin.Type.Video));
        list.add(mb.createRenderer(playerController, casConfiguration, TrackRendererPlugin.Type.Audio));
        list.add(mb.createRenderer(playerController, (DrmConfiguration)null, TrackRendererPlugin.Type.Subtitle));

        return list;
    }

    /**
     * Synchronized so that concurrent callers share one SimpleCache for this plugin. The cache
     * never evicts, so content stays until it is removed elsewhere. The two lazy helpers called
     * here are reached only from this method, inside this lock.
     */
    private synchronized Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(getDownloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY);
            downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor(), getDatabaseProvider(context));
        }
        return downloadCache;
    }

    private File getDownloadDirectory(Context context) {
        if (downloadDirectory == null) {
            // getExternalFilesDir returns null when shared storage is unavailable, and app-private
            // internal storage is used instead.
            downloadDirectory = context.getExternalFilesDir(/* type= */ null);
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }

    private DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new ExoDatabaseProvider(context);
        }
        return databaseProvider;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private WvCasSessionManager<FrameworkMediaDescrambler> buildCasSessionManagerV26(int casId, String url, String googleProvisionUrl, Bundle keyRequestPropertiesArray, byte[] provisioningBytes, int ecmDelayStartValue, int ageRestrictionValue) throws UnsupportedCasException {
        // License requests go to url through a default HTTP source with the user agent
        // "ExoCasLicenseRequest".
        HttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSourceFactory("ExoCasLicenseRequest");
        HttpMediaCasCallback httpMediaCasCallback = new HttpMediaCasCallback(url, httpDataSourceFactory);
        
        if (keyRequestPropertiesArray != null) {
            // Every Bundle entry becomes a request header. getString yields null for entries that
            // are not strings.
            for (String key : keyRequestPropertiesArray.keySet()) {
                String dataStr;
                dataStr = keyRequestPropertiesArray.getString(key);
                httpMediaCasCallback.setKeyRequestProperty(key, dataStr);
            }
        }
        // The previous CAS object is closed before a new one is opened, so only one is held at a
        // time. If newInstance throws, mediaCas remains null.
        releaseMediaCas();
        mediaCas = FrameworkMediaCas.newInstance(casId);
        return new WvCasSessionManager<>(casId, 
                                        mediaCas, 
                                        httpMediaCasCallback, 
                                        googleProvisionUrl, 
                                        provisioningBytes, 
                                        0, 
                                        1, 
                                        ecmDelayStartValue, 
                                        ageRestrictionValue);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void releaseMediaCas() {
        if (mediaCas != null) {
            // Cleared after closing, so a repeated release does nothing.
            mediaCas.close();
            mediaCas = null;
        }
    }
}

/*
 * Provides a single-period media source for one URI. The nested Factory collects settings and
 * hands all of them to the constructor in createMediaSource. Each createPeriod call builds a new
 * IptvTsExtractor and data source and passes them, with the DRM and CAS managers, to an
 * IptvMediaPeriod, which reports timeline changes back through onSourceInfoRefreshed. The source
 * keeps the last published duration, seekable flag and live flag, and republishes a timeline only
 * when one of them changes. DRM managers are prepared in prepareSourceInternal and released in
 * releaseSourceInternal, and a manager shared by video and audio is handled once.
 */
package com.google.android.exoplayer2.source.iptv;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultPositionProvider;
import com.google.android.exoplayer2.cas.WvCasSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoDrmUtils;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaPeriod;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceFactory;
import com.google.android.exoplayer2.source.SinglePeriodTimeline;
import com.google.android.exoplayer2.upstream.Allocator;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.RetryCounter;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Log;

import java.io.IOException;

public final class IptvMediaSource
        extends BaseMediaSource
        implements IptvMediaPeriod.Listener {
    /**
     * Every setter first checks isCreateCalled. After the first createMediaSource call, any setter
     * throws IllegalStateException, while createMediaSource can still be called again and reuses
     * the same settings.
     */
    public static final class Factory implements MediaSourceFactory {
        private final DataSource.Factory dataSourceFactory;
        private ExtractorsFactory extractorsFactory;
        private LoadErrorHandlingPolicy loadErrorHandlingPolicy;
        private int continueLoadingCheckIntervalBytes;
        @Nullable
        private String customCacheKey;
        @Nullable
        private Object tag;
        /**
         * -1 reaches IptvTsExtractor unchanged when setTsPmtId is never called.
         */
        private int tsPmtId = -1;
        private boolean useEth0 = false;
        private boolean useHWDMX = false;
        private boolean ignoreDataTillKeyFrame = true;
        /**
         * Stays 0 unless setPeriodDiscontinuityThreshold is called; it is handed on to every
         * IptvMediaPeriod.
         */
        private long discontinuityThreshold;
        private boolean isCreateCalled;
        private DrmSessionManager<? extends ExoMediaCrypto> videoDrmSessionManager;
        private DrmSessionManager<? extends ExoMediaCrypto> audioDrmSessionManager;
        /**
         * The DRM system and license URL are not applied to the session managers; createPeriod
         * passes them to each new IptvTsExtractor instead.
         */
        private int drmSystem = 0;
        private String licenseUrl = "";
        @Nullable
        private RetryCounter retryCounter;
        private long windowStartPositionOverride;
        @Nullable
        private WvCasSessionManager<?> casSessionManager;

        public Factory(DataSource.Factory dataSourceFactory) {
            this(dataSourceFactory, new DefaultExtractorsFactory());
        }

        public Factory(DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory) {
            this.dataSourceFactory = dataSourceFactory;
            this.extractorsFactory = extractorsFactory;
            // Both tracks start with the dummy manager, so the source always holds a non-null
            // manager to prepare and release even when no DRM is configured.
            videoDrmSessionManager = DrmSessionManager.DUMMY;
            audioDrmSessionManager = DrmSessionManager.DUMMY;
            loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();
            // Defaults to 1024 * 1024 = 1048576 bytes.
            continueLoadingCheckIntervalBytes = DEFAULT_LOADING_CHECK_INTERVAL_BYTES;
        }

        @Deprecated
        public Factory setExtractorsFactory(ExtractorsFactory extractorsFactory) {
            Assertions.checkState(!isCreateCalled);
            this.extractorsFactory = extractorsFactory;
            return this;
        }

        public Factory setCustomCacheKey(@Nullable String customCacheKey) {
            Assertions.checkState(!isCreateCalled);
            this.customCacheKey = customCacheKey;
            return this;
        }

        public Factory setTag(Object tag) {
            Assertions.checkState(!isCreateCalled);
            this.tag = tag;
            return this;
        }

        public Factory setLoadErrorHandlingPolicy(
                LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            Assertions.checkState(!isCreateCalled);
            this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
            return this;
        }

        public Factory setContinueLoadingCheckIntervalBytes(int continueLoadingCheckIntervalBytes) {
            Assertions.checkState(!isCreateCalled);
            this.continueLoadingCheckIntervalBytes = continueLoadingCheckIntervalBytes;
            return this;
        }

        @Override
        public IptvMediaSource.Factory setDrmSessionManager(
                DrmSessionManager<?> drmSessionManager) {
            Assertions.checkState(!isCreateCalled);
            // Sets the same instance for video and audio. The source compares the two by identity,
            // so a shared manager is prepared and released only once.
            return setVideoDrmSessionManager(drmSessionManager).setAudioDrmSessionManager(drmSessionManager);
        }

        public IptvMediaSource.Factory setVideoDrmSessionManager(
                DrmSessionManager<?> drmSessionManager) {
            Assertions.checkState(!isCreateCalled);
            // A null argument falls back to the dummy manager instead of leaving the field null.
            this.videoDrmSessionManager =
                    drmSessionManager != null
                            ? (DrmSessionManager<? extends ExoMediaCrypto>) drmSessionManager :
                            DrmSessionManager.getDummyDrmSessionManager();
            return this;
        }

        public IptvMediaSource.Factory setAudioDrmSessionManager(
                DrmSessionManager<?> drmSessionManager) {
            Assertions.checkState(!isCreateCalled);
            this.audioDrmSessionManager =
                    drmSessionManager != null
                            ? (DrmSessionManager<? extends ExoMediaCrypto>) drmSessionManager :
                            DrmSessionManager.getDummyDrmSessionManager();
            return this;
        }

        public MediaSourceFactory setInitialPositionProvider(DefaultPositionProvider defaultPositionProvider) {
            Assertions.checkState(!isCreateCalled);
            return this;
        }

        public IptvMediaSource.Factory setTsPmtId(int tsPmtId) {
            Assertions.checkState(!isCreateCalled);
            this.tsPmtId = tsPmtId;
            return this;
        }

        public IptvMediaSource.Factory setToUseEth0(boolean useEth0) {
            Assertions.checkState(!isCreateCalled);
            this.useEth0 = useEth0;
            return this;
        }

        public IptvMediaSource.Factory setIgnoreDataTillKeyFrame(boolean ignoreDataTillKeyFrame) {
            Assertions.checkState(!isCreateCalled);
            this.ignoreDataTillKeyFrame = ignoreDataTillKeyFrame;
            return this;
        }

        public IptvMediaSource.Factory setToUseHWDMX(boolean useHWDMX) {
            Assertions.checkState(!isCreateCalled);
            this.useHWDMX = useHWDMX;
            return this;
        }

        /**
         * Sets the period discontinuity threshold passed to the created media periods.
         *
         * @param discontinuityThreshold The discontinuity threshold.
         */
        public IptvMediaSource.Factory setPeriodDiscontinuityThreshold(long discontinuityThreshold) {
            Assertions.checkState(!isCreateCalled);
            this.discontinuityThreshold = discontinuityThreshold;
            return this;
        }

        public IptvMediaSource.Factory setDrmSystemInformation(@ExoDrmUtils.DrmSystem int drmSystem, @NonNull String licenseUrl) {
            Assertions.checkState(!isCreateCalled);
            this.drmSystem = drmSystem;
            this.licenseUrl = licenseUrl;
            return this;
        }

        /**
         * The CAS session manager whose sessions descramble the tracks of a scrambled program.
         */
        public IptvMediaSource.Factory setCasSessionManager(@Nullable WvCasSessionManager<?> casSessionManager) {
            Assertions.checkState(!isCreateCalled);
            this.casSessionManager = casSessionManager;
            return this;
        }

        @Override
        public IptvMediaSource createMediaSource(Uri uri) {
            // Setting the flag first locks every setter; each later call builds another source
            // from the same, now fixed, settings.
            isCreateCalled = true;
            return new IptvMediaSource(
                    uri,
                    dataSourceFactory,
                    extractorsFactory,
                    tsPmtId,
                    useEth0,
                    useHWDMX,
                    ignoreDataTillKeyFrame,
                    videoDrmSessionManager,
                    audioDrmSessionManager,
                    drmSystem,
                    licenseUrl,
                    loadErrorHandlingPolicy,
                    customCacheKey,
                    continueLoadingCheckIntervalBytes,
                    discontinuityThreshold,
                    casSessionManager,
                    tag);
        }

        public int[] getSupportedTypes() {
            // The source is reported under C.TYPE_OTHER only.
            return new int[]{C.TYPE_OTHER};
        }
    }

    public static final int DEFAULT_LOADING_CHECK_INTERVAL_BYTES = 1024 * 1024;
    private static String TAG = "IPTVMEDIASOURCE";
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final ExtractorsFactory extractorsFactory;
    private final DrmSessionManager<? extends ExoMediaCrypto> videoDrmSessionManager;
    private final LoadErrorHandlingPolicy loadableLoadErrorHandlingPolicy;
    @Nullable
    private final String customCacheKey;
    private final int continueLoadingCheckIntervalBytes;
    private final int drmSystem;
    private final String licenseUrl;

    @Nullable
    private final Object tag;
    private DrmSessionManager<? extends ExoMediaCrypto> audioDrmSessionManager;

    private int tsPmtId;
    private boolean useEth0;
    private boolean useHWDMX;
    private boolean ignoreDataTillKeyFrame;
    @Nullable
    private IptvTsExtractor tsExtractor;

    @Nullable
    private TransferListener transferListener;
    /**
     * Last published timeline values, which onSourceInfoRefreshed compares against. They start as
     * C.TIME_UNSET (set in the constructor), false and false.
     */
    private long timelineDurationUs;
    private boolean timelineIsSeekable;
    private boolean timelineIsLive;
    private long discontinuityThreshold;
    @Nullable
    private final WvCasSessionManager<?> casSessionManager;

    IptvMediaSource(
            Uri uri,
            DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory,
            int tsPmtId,
            boolean useEth0,
            boolean useHWDMX,
            boolean ignoreDataTillKeyFrame,
            DrmSessionManager<?> videoDrmSessionManager,
            DrmSessionManager<?> audioDrmSessionManager,
            @ExoDrmUtils.DrmSystem int drmSystem,
            String licenseUrl,
            LoadErrorHandlingPolicy loadableLoadErrorHandlingPolicy,
            @Nullable String customCacheKey,
            int continueLoadingCheckIntervalBytes,
            long discontinuityThreshold,
            @Nullable WvCasSessionManager<?> casSessionManager,
            @Nullable Object tag) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;

//        stream specific
        this.tsPmtId = tsPmtId;
        this.useEth0 = useEth0;
        this.useHWDMX = useHWDMX;
        this.ignoreDataTillKeyFrame = ignoreDataTillKeyFrame;
        // Unchecked casts: the factory setters pass any DrmSessionManager, and the fields need the
        // ExoMediaCrypto bound.
        this.videoDrmSessionManager = (DrmSessionManager<? extends ExoMediaCrypto>) videoDrmSessionManager;
        this.audioDrmSessionManager = (DrmSessionManager<? extends ExoMediaCrypto>) audioDrmSessionManager;
        this.drmSystem = drmSystem;
        this.licenseUrl = licenseUrl;

        this.loadableLoadErrorHandlingPolicy = loadableLoadErrorHandlingPolicy;
        this.customCacheKey = customCacheKey;
        this.continueLoadingCheckIntervalBytes = continueLoadingCheckIntervalBytes;
        // The duration stays unknown until a period reports one.
        timelineDurationUs = C.TIME_UNSET;
        this.discontinuityThreshold = discontinuityThreshold;
        this.casSessionManager = casSessionManager;
        this.tag = tag;
    }

    @Nullable
    public Object getTag() {
        return tag;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        Log.d(TAG, "prepareSourceInternal");
        // Stored so that createPeriod can attach it to each new data source; it stays null until
        // this method runs.
        this.transferListener = mediaTransferListener;
        videoDrmSessionManager.prepare();
        // Identity check: when video and audio share one manager, it is prepared only once,
        // matching the single release in releaseSourceInternal.
        if (videoDrmSessionManager != audioDrmSessionManager) {
            audioDrmSessionManager.prepare();
        }
        // Publishes a timeline at once from the stored values. On a first prepare this is an
        // unknown duration, not seekable and not live.
        notifySourceInfoRefreshed(timelineDurationUs, timelineIsSeekable, timelineIsLive);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        Log.d(TAG, "maybeThrowSourceInfoRefreshError");
    }

    @Override
    public MediaPeriod createPeriod(MediaSource.MediaPeriodId id, Allocator allocator, long startPositionUs) {
        Log.d(TAG, "createPeriod");
        // A new extractor is built for each period from the PMT id, the hardware demux flag and
        // the DRM system information; the field keeps only the latest one.
        this.tsExtractor = new IptvTsExtractor(this.tsPmtId, useHWDMX, drmSystem, licenseUrl);
        // Each period gets its own data source, and the media transfer listener is added when
        // prepareSourceInternal supplied one.
        DataSource dataSource = dataSourceFactory.createDataSource();
        if (transferListener != null) {
            dataSource.addTransferListener(transferListener);
        }
        // This source is passed as the period's listener, so the period's timeline updates arrive
        // in onSourceInfoRefreshed.
        return new IptvMediaPeriod(
                uri,
                useEth0,
                ignoreDataTillKeyFrame,
                dataSource,
                tsExtractor,
                videoDrmSessionManager,
                audioDrmSessionManager,
                loadableLoadErrorHandlingPolicy,
                createEventDispatcher(id),
                this,
                allocator,
                customCacheKey,
                continueLoadingCheckIntervalBytes,
                discontinuityThreshold,
                casSessionManager);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        Log.d(TAG, "releasePeriod");
        ((IptvMediaPeriod) mediaPeriod).release();
        this.tsExtractor = null;
    }

    @Override
    protected void releaseSourceInternal() {
        Log.d(TAG, "releaseSourceInternal");
        // Audio is released first, and only when it is a different instance; video is released
        // after it. This way a shared manager is released exactly once.
        if (audioDrmSessionManager != null) {
            if (videoDrmSessionManager != audioDrmSessionManager) {
                audioDrmSessionManager.release();
            }
        }
        if (videoDrmSessionManager != null) {
            videoDrmSessionManager.release();
        }
    }

    // IptvMediaPeriod.Listener implementation.

    @Override
    public void onSourceInfoRefreshed(long durationUs, boolean isSeekable, boolean isLive) {
        Log.d(TAG, "onSourceInfoRefreshed");
        // An unknown duration keeps the last known one. For example, with timelineDurationUs at
        // 5000000 a call with (C.TIME_UNSET, true, false) is compared, and if needed published,
        // with 5000000 as its duration.
        durationUs = durationUs == C.TIME_UNSET ? timelineDurationUs : durationUs;
        // Nothing to do if the timeline is unchanged.
        if (timelineDurationUs == durationUs
                && timelineIsSeekable == isSeekable
                && timelineIsLive == isLive) {
            return;
        }
        notifySourceInfoRefreshed(durationUs, isSeekable, isLive);
    }

    // Internal methods.

    private void notifySourceInfoRefreshed(long durationUs, boolean isSeekable, boolean isLive) {
        // The fields are stored before the timeline is built, so later onSourceInfoRefreshed calls
        // compare against what was actually published.
        timelineDurationUs = durationUs;
        timelineIsSeekable = isSeekable;
        timelineIsLive = isLive;
        // The timeline always has isDynamic set to false and a null manifest, and it carries the
        // factory's tag.
        refreshSourceInfo(
                new SinglePeriodTimeline(
                        timelineDurationUs, timelineIsSeekable,  /* isDynamic= */
                        false,
                        timelineIsLive,
                        /* manifest= */ null,
                        tag));
    }

}

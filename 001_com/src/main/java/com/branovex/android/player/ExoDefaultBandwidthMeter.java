package com.branovex.android.player;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.TransferListener;

/**
 * A {@link BandwidthMeter} whose own estimate comes from an ExoPlayer {@link DefaultBandwidthMeter}.
 * With CMSD enabled, a throughput estimate from CMSD response headers takes precedence (see
 * {@link CMSDBandwidthMeter}). Transfers, samples and resets all go to the wrapped meter.
 */
final class ExoDefaultBandwidthMeter extends CMSDBandwidthMeter {

    @NonNull
    private final DefaultBandwidthMeter defaultBandwidthMeter;

    /**
     * @param defaultBandwidthMeter the meter that measures the transfers
     * @param playerController      PlayerController the CMSD response modifier is registered with
     * @param enableCMSD            enable CMSD ETP header aware metric
     */
    ExoDefaultBandwidthMeter(@NonNull DefaultBandwidthMeter defaultBandwidthMeter,
                             @Nullable PlayerController playerController,
                             boolean enableCMSD) {
        super(playerController, enableCMSD);
        this.defaultBandwidthMeter = defaultBandwidthMeter;
    }

    @Override
    protected long getBitrateEstimateInternal() {
        return defaultBandwidthMeter.getBitrateEstimate();
    }

    @Override
    public void resetEstimation() {
        super.resetEstimation();
        defaultBandwidthMeter.resetEstimation();
    }

    @Nullable
    @Override
    public TransferListener getTransferListener() {
        return defaultBandwidthMeter.getTransferListener();
    }

    @Override
    public void addEventListener(Handler eventHandler, BandwidthMeter.EventListener eventListener) {
        defaultBandwidthMeter.addEventListener(eventHandler, eventListener);
    }

    @Override
    public void removeEventListener(BandwidthMeter.EventListener eventListener) {
        defaultBandwidthMeter.removeEventListener(eventListener);
    }
}

/*
 * Removes video formats from track selection when they fall outside the ranges held in a
 * VideoFilterConfiguration, with one configuration for content and one for ads. Each filterTrack
 * call picks the configuration by the format's ad flag. It then tests frame rate, bitrate, width,
 * height and pixel count in that order, and marks the FilterFormat with a reason bit on the first
 * test that fails.
 */
package com.branovex.android.player.filter;

import androidx.annotation.NonNull;

import com.branovex.android.player.VideoFilterConfiguration;
import com.google.android.exoplayer2.Format;

public class VideoConfigurationTrackFilter implements TrackFilter {
    private VideoFilterConfiguration contentConfiguration;
    private VideoFilterConfiguration adsConfiguration;

    /**
     * Initializes the filter.
     * @param contentCfg The filter configuration for non-ad tracks.
     * @param adsCfg The filter configuration for ad tracks.
     */
    public VideoConfigurationTrackFilter(VideoFilterConfiguration contentCfg, VideoFilterConfiguration adsCfg) {
        this.contentConfiguration = contentCfg;
        this.adsConfiguration = adsCfg;
    }

    public void setContentConfiguration(VideoFilterConfiguration contentConfiguration) {
        this.contentConfiguration = contentConfiguration;
    }

    public void setAdsConfiguration(VideoFilterConfiguration adsConfiguration) {
        this.adsConfiguration = adsConfiguration;
    }

    public VideoFilterConfiguration getAdsConfiguration() {
        return adsConfiguration;
    }

    public VideoFilterConfiguration getContentConfiguration() {
        return contentConfiguration;
    }

    /**
     * Unlike filterTrack, this falls back to the content configuration when ads are requested but
     * no ads configuration is set.
     */
    public VideoFilterConfiguration getConfiguration(boolean ads) {
        if (ads && adsConfiguration != null) {
            return adsConfiguration;
        } else {
            return contentConfiguration;
        }
    }

    @Override
    public void filterTrack(@NonNull FilterFormat track) {
        // Only formats of media type 0 are checked; any other type passes through untouched.
        if (track.getMediaType() != 0) {
            return;
        }
        VideoFilterConfiguration configuration = track.isAd() ? adsConfiguration : contentConfiguration;
        // With no configuration for this kind of track, nothing is filtered.
        if (configuration == null) {
            return;
        }

        Format format = track.getFormat();

        // A field with no value skips its test. Bounds are inclusive, and the first failure
        // returns: a frame rate of 60 against a max of 30 gets reason 32, and bitrate is never
        // looked at.
        if (format.frameRate != Format.NO_VALUE) {
            if (format.frameRate < configuration.minFramerate || format.frameRate > configuration.maxFramerate) {
                track.remove(32);
                return;
            }
        }

        if (format.bitrate != Format.NO_VALUE) {
            if (format.bitrate < configuration.minBitrate || format.bitrate > configuration.maxBitrate) {
                track.remove(64);
                return;
            }
        }

        if (format.width != Format.NO_VALUE) {
            // With the viewport filter enabled, widths above the maximum are kept
            if (format.width < configuration.minWidth || (configuration.enableViewportFilter ? false : format.width > configuration.maxWidth)) {
                track.remove(128);
                return;
            }
        }

        if (format.height != Format.NO_VALUE) {
            // With the viewport filter enabled, heights above the maximum are kept
            if (format.height < configuration.minHeight || (configuration.enableViewportFilter ? false : format.height > configuration.maxHeight)) {
                track.remove(256);
                return;
            }
        }

        // getPixelCount is width times height, or no value if either is unknown, so 1920x1080
        // gives 2073600. This max still applies when the viewport filter has let an oversized
        // width or height through.
        int pixel = format.getPixelCount();
        if (pixel != Format.NO_VALUE && (pixel < configuration.minPixel || pixel > configuration.maxPixel)) {
            track.remove(512);
            return;
        }
    }
}

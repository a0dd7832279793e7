/*
 * Sorts video formats into SD, HD, FHD or UHD flags by pixel size and gives each flag a weight.
 * Group types are bitwise unions of flags, and two types overlap when they share a bit.
 */
package com.branovex.android.player;

import android.graphics.Point;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;

public class DefaultTrackTypeProvider extends TrackTypeProvider {

    /**
     * Each pair holds a flag bit and its weight; the flags are distinct powers of two so they can
     * be OR-ed into group types.
     */
    @NonNull
    private final static Pair<Integer, Float> TYPE_SD = new Pair<>(1, 0.2f);
    @NonNull
    private final static Pair<Integer, Float> TYPE_HD = new Pair<>(2, 0.3f);
    @NonNull
    private final static Pair<Integer, Float> TYPE_FHD = new Pair<>(4, 0.5f);
    @NonNull
    private final static Pair<Integer, Float> TYPE_UHD = new Pair<>(8, 1f);

    private final Point hdMinPx;
    private final Point fhdMinPx;
    private final Point uhdMinPx;

    /**
     * Default minimum sizes are 1280x720 for HD, 1920x1080 for FHD and 3840x2160 for UHD.
     */
    public DefaultTrackTypeProvider() {
        this(new Point(1280, 720), new Point(1920, 1080), new Point(3840, 2160));
    }

    public DefaultTrackTypeProvider(@NonNull Point hdMinPx, @NonNull Point fhdMinPx, @NonNull Point uhdMinPx) {
        this.hdMinPx = hdMinPx;
        this.fhdMinPx = fhdMinPx;
        this.uhdMinPx = uhdMinPx;
    }

    /**
     * Non-video formats get 0. Thresholds are checked from UHD down, and a tier is reached when
     * either the width or the height meets it. For example, 1440x1080 is FHD by its height and
     * 3840x1600 is UHD by its width.
     */
    @Override
    public int getTrackType(@NonNull Format format) {
        int result = 0;

        if (MimeTypes.getTrackType(format.sampleMimeType) == C.TRACK_TYPE_VIDEO) {
            if (format.width >= uhdMinPx.x || format.height >= uhdMinPx.y) {
                result = TYPE_UHD.first;
            } else if (format.width >= fhdMinPx.x || format.height >= fhdMinPx.y) {
                result = TYPE_FHD.first;
            } else if (format.width >= hdMinPx.x || format.height >= hdMinPx.y) {
                result = TYPE_HD.first;
            } else {
                result = TYPE_SD.first;
            }
        }

        return result;
    }


    /**
     * Any value that is not a single known flag, such as 0 or the group 3, gets weight 1.0.
     */
    @Override
    public float getTrackTypeWeight(int trackType) {
        if (trackType == TYPE_SD.first) {
            return TYPE_SD.second;
        } else if (trackType == TYPE_HD.first) {
            return TYPE_HD.second;
        } else if (trackType == TYPE_FHD.first) {
            return TYPE_FHD.second;
        } else if (trackType == TYPE_UHD.first) {
            return TYPE_UHD.second;
        } else {
            return 1.0f;
        }
    }

    /**
     * For example, HD (2) combined with FHD (4) gives 6. typesOverlap(6, 4) is then true, while
     * typesOverlap(2, 4) is false.
     */
    @Override
    public int getGroupType(int trackTypeA, int trackTypeB) {
        return trackTypeA | trackTypeB;
    }

    @Override
    public boolean typesOverlap(int trackTypeA, int trackTypeB) {
        return (trackTypeA & trackTypeB) != 0;
    }
}

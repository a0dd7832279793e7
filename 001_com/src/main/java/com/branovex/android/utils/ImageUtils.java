package com.branovex.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

/**
 * Bitmap helpers.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    /**
     * Decodes an image, shrunk by the largest power of two that keeps it at least widthToScale
     * pixels wide, which saves memory for thumbnails. An image narrower than that, or a
     * widthToScale of 0 or less, is decoded at full size.
     *
     * @return the bitmap, or null if the data is not a decodable image
     */
    @Nullable
    public static Bitmap downsizeBitmap(@Nullable byte[] data, int widthToScale) {
        if (data == null || data.length == 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        if (widthToScale > 0) {
            while (bounds.outWidth / (sampleSize * 2) >= widthToScale) {
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}

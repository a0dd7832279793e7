/*
 * Copies one bundled asset out of the APK to a file on disk. copyAsset lists the directory the
 * asset lives in and picks the first entry whose full path matches the requested name, ignoring
 * case. It then streams that entry to the target. Listing and copy failures are logged, not
 * thrown.
 */
package com.branovex.android.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.branovex.logutils.Log;
import com.branovex.utils.IOUtils;
import com.branovex.utils.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class AssetsUtils {

    private static final String TAG = AssetsUtils.class.getSimpleName();

    private AssetsUtils() {}

    public static void copyAssetToExternalFilesDir(Context ctx, String assetName) {
      copyAsset(ctx, assetName, ctx.getExternalFilesDir(null));
    }

    /**
     * Nothing is copied when the listing fails or no entry matches. A null name, for example,
     * lists the root but matches no entry.
     */
    public static void copyAsset(Context ctx, String assetName, File target) {
        final AssetManager assetManager = ctx.getAssets();

        final String[] files = getAllAssets(assetManager, assetName);
        if (files == null) return;

        for (final String filename : files) {
            if (filename.equalsIgnoreCase(assetName)) {
                copyFile(assetManager, target, filename);
                break;
            }
        }
    }

    private static String[] getAllAssets(AssetManager assetManager, String assetName) {
        try {
            if (assetName == null || assetName.isEmpty()) {
                return assetManager.list("");
            }
            String base = "";
            // Example: "fonts/sub/a.ttf" gives base "fonts/sub". That directory is listed, and
            // each entry is prefixed back to "fonts/sub/x" so it can be compared with the full
            // name. "a.ttf" lists the root with no prefix.
            final String[] paths = assetName.split("/");
            if (paths.length > 1) {
                base = StringUtils.join(Arrays.asList(paths).subList(0, paths.length - 1), "/");
            }

            final String []results = assetManager.list(base);
            if (paths.length > 1) {
                for (int i = 0; i < results.length; i++) {
                    results[i] = base + "/" + results[i];
                }
            }
            return results;
        } catch (final IOException e) {
            Log.e(TAG,"Failed to get asset file list.", e);
            return null;
        }
    }

    private static void copyFile(AssetManager assetManager, File baseDir, String filename) {
        final File outFile;
        // When target is an existing directory, the asset keeps its relative path beneath it and
        // parent folders are created. Otherwise target itself is the output file, including when
        // it does not exist yet.
        if (baseDir.isDirectory()) {
            outFile = new File(baseDir, filename);
            outFile.getParentFile().mkdirs();
        } else {
            outFile = baseDir;
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(filename);
            out = new FileOutputStream(outFile);
            IOUtils.copy(in, out);
        } catch (final IOException e) {
            Log.e(TAG, "Failed to copy asset file: " + filename, e);
        } finally {
            // Both streams are closed even after a failure.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }
}

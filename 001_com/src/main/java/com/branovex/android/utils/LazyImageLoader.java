/*
 * Loads images from URLs into ImageViews using two cache levels: decoded bitmaps in memory under a
 * caller-chosen key, and downloaded files on disk named by the MD5 of the URL. loadImage shows a
 * memory hit at once. Otherwise it shows the placeholder and queues an ImageLoaderTask on a thread
 * pool. That task tries the disk file, downloads the image if the file is absent, and decodes it
 * downscaled. Back on the main thread it caches the bitmap and sets it. The tasks map keeps one
 * task per ImageView, so a newer request cancels an older one.
 */
package com.branovex.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.logutils.Log;
import com.branovex.utils.HashUtils;
import com.branovex.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The LazyImageLoader simply loads a given image and keeps it in memory and on flash.
 */
public class LazyImageLoader {
    private final static String TAG = "LazyImageLoader";

    private final static int MIN_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    /**
     * On a 4-core device this gives 4 core threads and a maximum of 5; on 8 cores both are 8.
     */
    private final static int MAX_POOL_SIZE = Math.max(5, MIN_POOL_SIZE);
    private final static int KEEP_ALIVE_TIME = 5;

    /**
     * Entries are removed only by clearCache.
     */
    private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
    /**
     * Holds the latest task started for each ImageView, so it can be cancelled when that view is
     * given another image.
     */
    private final Map<ImageView, ImageLoaderTask> tasks = new HashMap<ImageView, ImageLoaderTask>();

    private final File cacheDir;
    /**
     * A value of -1 means no placeholder; every placeholder call checks for it.
     */
    @DrawableRes
    private final int stubId;
    private final ExecutorService executor;

    public LazyImageLoader(@NonNull Context context) {
        this(context, -1);
    }

    public LazyImageLoader(@NonNull Context context, @DrawableRes int defaultImg) {
        this(context, null, defaultImg);
    }

    public LazyImageLoader(@NonNull Context context, @Nullable String sdcardDirName, @DrawableRes int defaultImg) {
        this.stubId = defaultImg;

        // Find the dir to save cached images
        if (sdcardDirName != null && isMediaMounted()) {
            // Used only when a directory name was given and external storage is mounted.
            cacheDir = new File(Environment.getExternalStorageDirectory(), sdcardDirName);
        } else {
            cacheDir = context.getCacheDir();
        }

        executor = new ThreadPoolExecutor(
                MIN_POOL_SIZE,
                MAX_POOL_SIZE,
                KEEP_ALIVE_TIME, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()
        );

        // A failed mkdirs is only logged; later writes into the directory then fail, and each
        // failure is logged per image.
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                Log.w(TAG, "Unable to create cache dir " + cacheDir.getAbsolutePath());
            }
        }
    }

    private boolean isMediaMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public void loadImage(@NonNull String url, @NonNull ImageView imageView, int targetWidth) {
        // On a memory hit, any pending task for this view is cancelled first, so its later result
        // cannot replace the image shown here.
        if (cache.containsKey(url)) {
            final ImageLoaderTask pending = tasks.remove(imageView);
            if (pending != null) {
                pending.cancel(true);
            }
            imageView.setImageBitmap(cache.get(url));
        } else {
            if (stubId != -1) {
                imageView.setImageResource(stubId);
            }
            queuePhoto(url, url, imageView, targetWidth);
        }
    }

    /**
     * Works like the other overload, but the memory cache is keyed by name; the disk file is still
     * named from the URL.
     */
    public void loadImage(@NonNull String url, @NonNull String name, @NonNull ImageView imageView, int targetWidth) {
        if (cache.containsKey(name)) {
            final ImageLoaderTask pending = tasks.remove(imageView);
            if (pending != null) {
                pending.cancel(true);
            }
            imageView.setImageBitmap(cache.get(name));
        } else {
            if (stubId != -1) {
                imageView.setImageResource(stubId);
            }
            queuePhoto(url, name, imageView, targetWidth);
        }
    }

    public void setPlaceHolder(@NonNull ImageView imageView) {
        if (stubId != -1) {
            imageView.setImageResource(stubId);
        }
    }

    private void queuePhoto(String url, String name, ImageView imageView, int widthToScale) {
        // This ImageView might have been used for other images, so we clear
        // the queue of old tasks before starting.
        final ImageLoaderTask imageLoaderTask = tasks.get(imageView);
        // cancel(true) interrupts the running load and suppresses its onPostExecute, so only the
        // newest request sets the view.
        if (imageLoaderTask != null) {
            imageLoaderTask.cancel(true);
        }

        final PhotoToLoad p = new PhotoToLoad(url, name, imageView, widthToScale);
        final ImageLoaderTask task = new ImageLoaderTask(p);
        tasks.put(imageView, task);
        // Runs on this loader's pool instead of AsyncTask's serial default, so several views can
        // load at once.
        task.executeOnExecutor(executor);
    }

    private Bitmap getBitmap(String url, String filename, int widthToScale) throws IOException {
        //from SD cache
        final File f = new File(cacheDir, filename);
        // A decodable file on disk skips the network. A missing or undecodable file falls through
        // to a download that overwrites it.
        final Bitmap b = decodeFile(f, widthToScale);
        if (b != null) {
            return b;
        }

        //from web
        Log.i(TAG, "Downloading image " + url);
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new URL(url).openStream();
            os = new FileOutputStream(f);

            IOUtils.copy(is, os);
            // Returns null when the downloaded data cannot be decoded; an IOException propagates
            // to the task, which logs it.
            return decodeFile(f, widthToScale);

        } finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
    }

    //decodes image and scales it to reduce memory consumption
    private Bitmap decodeFile(File f, int widthToScale) throws IOException {
        if (f == null || !f.exists()) {
            return null;
        }

        FileInputStream in = null;
        try {
            // load image from flash
            in = new FileInputStream(f);
            // Reads the whole file into memory before ImageUtils downsizes it to widthToScale. A
            // null result or a zero height counts as no image.
            final Bitmap b = ImageUtils.downsizeBitmap(IOUtils.toByteArray(in), widthToScale);
            if (b != null && b.getHeight() > 0) {
                return b;
            }
            return null;

        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    // Task for the queue
    private final class PhotoToLoad {

        final String url;
        /** The key of the memory cache, as loadImage looks it up. */
        final String key;
        final String name;
        final ImageView imageView;
        final int widthToScale;

        PhotoToLoad(String url, String key, ImageView imageView, int widthToScale) {
            this.url = url;
            this.key = key;
            // The disk file name always comes from the URL, not from key, so two keys for the same
            // URL share one file.
            this.name = HashUtils.md5(url);
            this.imageView = imageView;
            this.widthToScale = widthToScale;
        }
    }

    private final class ImageLoaderTask extends AsyncTask<Void, Void, Bitmap> {
        final PhotoToLoad source;

        ImageLoaderTask(PhotoToLoad source) {
            this.source = source;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bmp = null;
            try {
                // Runs on a pool thread. An IOException is logged and yields null, which
                // onPostExecute ignores, so the placeholder stays.
                bmp = getBitmap(source.url, source.name, source.widthToScale);
            } catch (IOException ex) {
                Log.e(TAG, "Error while loading image from " + source.url + ": " + ex.getMessage());
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread, and only for tasks that were not cancelled. The bitmap is
            // cached under the key that loadImage looks up.
            if (bitmap != null) {
                cache.put(source.key, bitmap);
                source.imageView.setImageBitmap(bitmap);
            }
        }
    }

    public void shutdown() {
        // Interrupts running loads; after this the executor accepts no new tasks.
        executor.shutdownNow();
    }

    public void clearCache() {
        cache.clear();
        if (cacheDir == null) {
            return;
        }

        // listFiles returns null when the directory is missing or unreadable. Only top-level files
        // are removed; a non-empty subfolder fails to delete and is logged.
        final File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (!f.delete()) {
                Log.w(TAG, "Unable to delete cache file " + f.getAbsolutePath());
            }
        }
    }

}

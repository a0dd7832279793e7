// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream.cache;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.database.DatabaseProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A cache of whole resources kept as files in one folder, with an index file mapping keys to file
 * names. A folder can be used by one SimpleCache at a time (until {@link #release()}).
 */
public final class SimpleCache implements Cache {

    private static final String INDEX_FILE = "cached_content_index.properties";
    private static final String FILE_SUFFIX = ".exo";
    private static final HashSet<File> lockedFolders = new HashSet<>();

    private final File cacheDir;
    private final CacheEvictor evictor;
    private final Properties index = new Properties();
    private boolean released;

    public SimpleCache(File cacheDir, CacheEvictor evictor) {
        this(cacheDir, evictor, null);
    }

    /** The database provider is accepted for the API shape; the index is kept in a file. */
    public SimpleCache(File cacheDir, CacheEvictor evictor, @Nullable DatabaseProvider databaseProvider) {
        // The database provider is ignored; ExoPlayer's SimpleCache keeps its index in the
        // database that a non-null provider gives.
        File folder = cacheDir.getAbsoluteFile();
        synchronized (SimpleCache.class) {
            if (!lockedFolders.add(folder)) {
                throw new IllegalStateException("Another SimpleCache instance uses the folder: " + cacheDir);
            }
        }
        this.cacheDir = folder;
        this.evictor = evictor;
        // A folder that cannot be created is reported by the first write.
        folder.mkdirs();
        // The index loads on the calling thread before the constructor returns; ExoPlayer's
        // SimpleCache initializes on a separate thread, and its other methods, synchronized on the
        // cache, wait for that to finish.
        loadIndex();
        evictor.onCacheInitialized();
    }

    public static synchronized boolean isCacheFolderLocked(File cacheFolder) {
        return lockedFolders.contains(cacheFolder.getAbsoluteFile());
    }

    @Override
    public synchronized Set<String> getKeys() {
        checkNotReleased();
        return new HashSet<>(index.stringPropertyNames());
    }

    @Override
    @Nullable
    public synchronized File getCachedFile(String key) {
        checkNotReleased();
        String name = index.getProperty(key);
        if (name == null) {
            return null;
        }
        File file = new File(cacheDir, name);
        if (!file.isFile()) {
            index.remove(key);
            saveIndexQuietly();
            return null;
        }
        evictor.onResourceRead(this, key);
        return file;
    }

    @Override
    public synchronized boolean isCached(String key) {
        checkNotReleased();
        String name = index.getProperty(key);
        return name != null && new File(cacheDir, name).isFile();
    }

    @Override
    public void putResource(String key, InputStream data) throws IOException {
        checkNotReleased();
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            throw new IOException("Cannot create cache folder " + cacheDir);
        }
        String name = fileNameFor(key);
        File temp = File.createTempFile("put", ".tmp", cacheDir);
        long length = 0;
        try (OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = data.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                length += n;
            }
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
        synchronized (this) {
            File target = new File(cacheDir, name);
            if (target.exists()) {
                evictor.onResourceRemoved(this, key, target.length());
                target.delete();
            }
            if (!temp.renameTo(target)) {
                temp.delete();
                throw new IOException("Cannot store cache file " + target);
            }
            index.setProperty(key, name);
            saveIndex();
        }
        evictor.onResourceAdded(this, key, length);
    }

    @Override
    public synchronized void removeResource(String key) {
        checkNotReleased();
        String name = (String) index.remove(key);
        if (name != null) {
            File file = new File(cacheDir, name);
            long length = file.length();
            file.delete();
            saveIndexQuietly();
            evictor.onResourceRemoved(this, key, length);
        }
    }

    @Override
    public synchronized long getCacheSpace() {
        checkNotReleased();
        long total = 0;
        for (String key : index.stringPropertyNames()) {
            total += new File(cacheDir, index.getProperty(key)).length();
        }
        return total;
    }

    @Override
    public synchronized void release() {
        if (released) {
            return;
        }
        released = true;
        synchronized (SimpleCache.class) {
            lockedFolders.remove(cacheDir);
        }
    }

    private void checkNotReleased() {
        if (released) {
            throw new IllegalStateException("SimpleCache has been released");
        }
    }

    private void loadIndex() {
        File indexFile = new File(cacheDir, INDEX_FILE);
        if (!indexFile.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(indexFile)) {
            index.load(in);
        } catch (IOException e) {
            index.clear();
        }
    }

    private void saveIndex() throws IOException {
        File indexFile = new File(cacheDir, INDEX_FILE);
        try (OutputStream out = new FileOutputStream(indexFile)) {
            index.store(out, null);
        }
    }

    private void saveIndexQuietly() {
        try {
            saveIndex();
        } catch (IOException ignored) {
            // The files stay consistent; the index is rewritten on the next change.
        }
    }

    private static String fileNameFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder(digest.length * 2 + FILE_SUFFIX.length());
            for (byte b : digest) {
                name.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return name.append(FILE_SUFFIX).toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

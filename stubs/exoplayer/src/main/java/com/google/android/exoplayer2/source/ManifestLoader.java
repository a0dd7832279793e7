// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.upstream.RetryCounter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The manifest loading a media source does on a background thread: the loader thread and the
 * playback thread handler, loads with retries and manifest load events, and the error kept for
 * {@link MediaSource#maybeThrowSourceInfoRefreshError()}. One per source; the source calls
 * {@link #prepare} and {@link #release} from its own prepare and release.
 */
public final class ManifestLoader {

    /** A load on the loader thread. */
    public interface Task {
        /** Loads, and returns what to run with the result on the playback thread. */
        Runnable load() throws IOException;
    }

    private final String threadName;
    private final boolean interruptEndsRetries;

    @Nullable private Handler handler;
    @Nullable private ScheduledExecutorService executor;
    @Nullable private MediaSourceEventListener.EventDispatcher eventDispatcher;
    private volatile boolean released;
    @Nullable private IOException error;

    /**
     * @param threadName the name of the loader thread.
     * @param interruptEndsRetries whether an interrupted wait between attempts ends the retries
     *     (else they end only once the source is released).
     */
    public ManifestLoader(String threadName, boolean interruptEndsRetries) {
        this.threadName = threadName;
        this.interruptEndsRetries = interruptEndsRetries;
    }

    /** Starts the loader thread; events go to the dispatcher, results to the looper's thread. */
    public void prepare(@Nullable Looper looper,
            MediaSourceEventListener.EventDispatcher eventDispatcher) {
        released = false;
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.eventDispatcher = eventDispatcher;
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, threadName);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Stops the loader thread, drops what was posted and forgets the error. */
    public void release() {
        released = true;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        error = null;
    }

    public boolean isReleased() {
        return released;
    }

    /** Keeps the error {@link #maybeThrowError()} throws (playback thread). */
    public void setError(IOException error) {
        this.error = error;
    }

    public void maybeThrowError() throws IOException {
        if (error != null) {
            throw error;
        }
    }

    /** Runs the task on the loader thread after the delay. */
    public void schedule(Runnable task, long delayMs) {
        ScheduledExecutorService executor = this.executor;
        if (executor == null || released) {
            return;
        }
        try {
            executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // Released meanwhile.
        }
    }

    /** Runs the task on the playback thread. */
    public void post(Runnable task) {
        Handler h = handler;
        if (h != null && !released) {
            h.post(task);
        }
    }

    /**
     * Runs the load (loader thread) and posts what it returns, or its error to onError; any other
     * failure is given as an IOException about manifestUri.
     */
    public void run(Task load, Consumer<IOException> onError, Uri manifestUri) {
        if (released) {
            return;
        }
        try {
            post(load.load());
        } catch (IOException e) {
            post(() -> onError.accept(e));
        } catch (RuntimeException e) {
            post(() -> onError.accept(new IOException("Unexpected error loading " + manifestUri, e)));
        }
    }

    /**
     * Loads and parses the manifest at uri (loader thread), with the load events of each attempt,
     * retrying as the retry counter allows (never after a parser error, nor without a counter).
     */
    public <T> T load(Uri uri, DataSource.Factory dataSourceFactory,
            ParsingLoadable.Parser<? extends T> parser, @Nullable RetryCounter retryCounter)
            throws IOException {
        while (true) {
            DataSpec dataSpec = new DataSpec(uri);
            DataSource dataSource = dataSourceFactory.createDataSource();
            long startMs = SystemClock.elapsedRealtime();
            int attempt = retryCounter != null ? retryCounter.getCurrentAttempt() + 1 : 1;
            int maxAttempts = retryCounter != null ? retryCounter.maxAttempts : 1;
            Uri loadedUri = uri;
            Map<String, List<String>> headers = Collections.emptyMap();
            dispatchLoad(0, dataSpec, loadedUri, headers, startMs, 0, 0, attempt, maxAttempts, null);
            try {
                byte[] data;
                DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
                try {
                    inputStream.open();
                    data = readFully(inputStream);
                    Uri actualUri = dataSource.getUri();
                    if (actualUri != null) {
                        loadedUri = actualUri;
                    }
                    headers = dataSource.getResponseHeaders();
                } finally {
                    inputStream.close();
                }
                T parsed = parser.parse(loadedUri, new ByteArrayInputStream(data));
                dispatchLoad(1, dataSpec, loadedUri, headers, startMs,
                        SystemClock.elapsedRealtime() - startMs, data.length, attempt, maxAttempts,
                        null);
                if (retryCounter != null) {
                    retryCounter.reset();
                }
                return parsed;
            } catch (IOException e) {
                dispatchLoad(2, dataSpec, loadedUri, headers, startMs,
                        SystemClock.elapsedRealtime() - startMs, 0, attempt, maxAttempts, e);
                long delayMs = retryCounter == null || e instanceof ParserException
                        ? -1 : retryCounter.attempt();
                if (delayMs < 0 || released) {
                    throw e;
                }
                boolean interrupted = !sleep(delayMs);
                if (interruptEndsRetries ? interrupted : released) {
                    throw e;
                }
            }
        }
    }

    /** kind: 0 started, 1 completed, 2 error. */
    private void dispatchLoad(int kind, DataSpec dataSpec, Uri uri,
            @Nullable Map<String, List<String>> headers, long startMs, long durationMs, long bytes,
            int attempt, int maxAttempts, @Nullable IOException error) {
        MediaSourceEventListener.EventDispatcher dispatcher = eventDispatcher;
        if (dispatcher == null || released) {
            return;
        }
        MediaSourceEventListener.LoadEventInfo info = new MediaSourceEventListener.LoadEventInfo(
                dataSpec, uri, headers, startMs + durationMs, durationMs, bytes, attempt, maxAttempts);
        MediaSourceEventListener.MediaLoadData data = new MediaSourceEventListener.MediaLoadData(
                C.DATA_TYPE_MANIFEST, C.TRACK_TYPE_UNKNOWN, null, C.SELECTION_REASON_UNKNOWN, null,
                C.TIME_UNSET, C.TIME_UNSET);
        if (kind == 0) {
            dispatcher.loadStarted(info, data);
        } else if (kind == 1) {
            dispatcher.loadCompleted(info, data);
        } else {
            dispatcher.loadError(info, data, error, false);
        }
    }

    public static byte[] readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /** Waits; false (with the thread's interrupt flag set again) when interrupted. */
    private static boolean sleep(long delayMs) {
        try {
            Thread.sleep(delayMs);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}

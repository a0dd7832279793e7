// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.upstream;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs one {@link Loadable} at a time on its own thread and reports the outcome to a
 * {@link Callback} on the looper of the thread that started the load.
 */
public final class Loader {

    /** Something that can be loaded. */
    public interface Loadable {

        /** Asks a running load to stop; load() should then return or throw soon. */
        void cancelLoad();

        void load() throws IOException, InterruptedException;
    }

    /** Receives the outcome of loads. */
    public interface Callback<T extends Loadable> {

        void onLoadCompleted(T loadable, long elapsedRealtimeMs, long loadDurationMs);

        void onLoadCanceled(T loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released);

        LoadErrorAction onLoadError(T loadable, long elapsedRealtimeMs, long loadDurationMs,
                IOException error, int errorCount);
    }

    /** Told when the loader thread has been released. */
    public interface ReleaseCallback {
        void onLoaderReleased();
    }

    /** What to do after a load error. */
    public static final class LoadErrorAction {

        private final boolean retry;
        private final boolean resetErrorCount;
        private final long retryDelayMs;
        private final boolean fatal;

        private LoadErrorAction(boolean retry, boolean resetErrorCount, long retryDelayMs, boolean fatal) {
            this.retry = retry;
            this.resetErrorCount = resetErrorCount;
            this.retryDelayMs = retryDelayMs;
            this.fatal = fatal;
        }

        public boolean isRetry() {
            return retry;
        }
    }

    /** Thrown (wrapped) when a load fails with an unchecked exception. */
    public static final class UnexpectedLoaderException extends IOException {
        public UnexpectedLoaderException(Throwable cause) {
            super("Unexpected " + cause.getClass().getSimpleName() + ": " + cause.getMessage(), cause);
        }
    }

    public static final LoadErrorAction RETRY = createRetryAction(false, C.TIME_UNSET);
    public static final LoadErrorAction RETRY_RESET_ERROR_COUNT = createRetryAction(true, C.TIME_UNSET);
    public static final LoadErrorAction DONT_RETRY = new LoadErrorAction(false, false, C.TIME_UNSET, false);
    public static final LoadErrorAction DONT_RETRY_FATAL = new LoadErrorAction(false, false, C.TIME_UNSET, true);

    /** A retry after retryDelayMillis (C.TIME_UNSET: a delay growing with the error count). */
    public static LoadErrorAction createRetryAction(boolean resetErrorCount, long retryDelayMillis) {
        return new LoadErrorAction(true, resetErrorCount, retryDelayMillis, false);
    }

    private final ExecutorService executor;

    @Nullable private Task<?> currentTask;
    @Nullable private IOException fatalError;

    public Loader(String threadName) {
        executor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, threadName));
    }

    /** Starts loading; returns the start time (elapsed realtime). */
    public <T extends Loadable> long startLoading(T loadable, Callback<T> callback, int defaultMinRetryCount) {
        // When the calling thread has no looper, this stub reports to the main looper; ExoPlayer's
        // Loader throws an IllegalStateException there instead.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        fatalError = null;
        long startTimeMs = SystemClock.elapsedRealtime();
        Task<T> task = new Task<>(new Handler(looper), loadable, callback, defaultMinRetryCount, startTimeMs);
        currentTask = task;
        task.submit(0);
        return startTimeMs;
    }

    public boolean isLoading() {
        return currentTask != null;
    }

    public boolean hasFatalError() {
        return fatalError != null;
    }

    public void clearFatalError() {
        fatalError = null;
    }

    public void cancelLoading() {
        Task<?> task = currentTask;
        if (task != null) {
            task.cancel(false);
        }
    }

    public void release() {
        release(null);
    }

    public void release(@Nullable ReleaseCallback callback) {
        Task<?> task = currentTask;
        if (task != null) {
            task.cancel(true);
        }
        if (callback != null) {
            executor.execute(callback::onLoaderReleased);
        }
        executor.shutdown();
    }

    public void maybeThrowError() throws IOException {
        maybeThrowError(Integer.MIN_VALUE);
    }

    /** Throws a fatal error, or the error of the current load once it has failed often enough. */
    public void maybeThrowError(int minRetryCount) throws IOException {
        if (fatalError != null) {
            throw fatalError;
        }
        Task<?> task = currentTask;
        if (task != null) {
            task.maybeThrowError(minRetryCount == Integer.MIN_VALUE ? task.defaultMinRetryCount : minRetryCount);
        }
    }

    private final class Task<T extends Loadable> implements Runnable {

        private final Handler handler;
        private final T loadable;
        private final Callback<T> callback;
        private final int defaultMinRetryCount;
        private final long startTimeMs;

        @Nullable private volatile Future<?> future;
        private volatile boolean canceled;
        @Nullable private IOException currentError;
        private int errorCount;

        Task(Handler handler, T loadable, Callback<T> callback, int defaultMinRetryCount, long startTimeMs) {
            this.handler = handler;
            this.loadable = loadable;
            this.callback = callback;
            this.defaultMinRetryCount = defaultMinRetryCount;
            this.startTimeMs = startTimeMs;
        }

        void submit(long delayMs) {
            if (delayMs > 0) {
                handler.postDelayed(() -> submit(0), delayMs);
                return;
            }
            if (!canceled && !executor.isShutdown()) {
                future = executor.submit(this);
            }
        }

        void maybeThrowError(int minRetryCount) throws IOException {
            if (currentError != null && errorCount > minRetryCount) {
                throw currentError;
            }
        }

        void cancel(boolean released) {
            canceled = true;
            loadable.cancelLoad();
            Future<?> future = this.future;
            if (future != null) {
                future.cancel(true);
            }
            // This stub clears the current task and posts onLoadCanceled at once, even while
            // load() may still be running. ExoPlayer's Loader keeps the task, so isLoading stays
            // true, and reports a cancel that is not a release only after the load thread has
            // stopped.
            currentTask = null;
            long nowMs = SystemClock.elapsedRealtime();
            if (released) {
                callback.onLoadCanceled(loadable, nowMs, nowMs - startTimeMs, true);
            } else {
                handler.post(() -> callback.onLoadCanceled(loadable, nowMs, nowMs - startTimeMs, false));
            }
        }

        @Override
        public void run() {
            IOException error = null;
            try {
                if (!canceled) {
                    loadable.load();
                }
            } catch (IOException e) {
                error = e;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (RuntimeException | Error e) {
                error = new UnexpectedLoaderException(e);
            }
            IOException finalError = error;
            handler.post(() -> finish(finalError));
        }

        private void finish(@Nullable IOException error) {
            if (canceled || currentTask != this) {
                return;
            }
            long nowMs = SystemClock.elapsedRealtime();
            long durationMs = nowMs - startTimeMs;
            if (error == null) {
                currentTask = null;
                callback.onLoadCompleted(loadable, nowMs, durationMs);
                return;
            }
            currentError = error;
            errorCount++;
            LoadErrorAction action = callback.onLoadError(loadable, nowMs, durationMs, error, errorCount);
            if (action.fatal) {
                fatalError = error;
                currentTask = null;
            } else if (action.retry) {
                if (action.resetErrorCount) {
                    errorCount = 1;
                }
                long delayMs = action.retryDelayMs != C.TIME_UNSET
                        ? action.retryDelayMs : Math.min((long) (errorCount - 1) * 1000, 5000);
                submit(delayMs);
            } else {
                currentTask = null;
            }
        }
    }
}

package com.branovex.android.drm;

import android.annotation.TargetApi;
import android.media.DeniedByServerException;
import android.media.MediaCryptoException;
import android.media.MediaDrmException;
import android.media.NotProvisionedException;
import android.media.ResourceBusyException;
import android.os.Build;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.PlayerSDK;
import com.branovex.logutils.Log;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * This wrapper takes care of proper handling of MediaDrm initialization, creation and releasing
 * as well as managing multiple sessions.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BranovexMediaDrm {
    /**
     * {@link BranovexMediaDrm} holds a semaphore for each of the DRM's UUID and uses it when
     * {@link #openSession()} or {@link #closeSessionSync(byte[])} are getting called.
     * <p>
     *
     * Note that because {@link #closeSession(byte[])} is asynchronous and {@link #closeSessionSync(byte[])}
     * is synchronous, there is still a window of time for overlapping calls if one calls
     * {@link #closeSessionSync(byte[])} before {@link #closeSession(byte[])} execution is finished.
     *
     * The semaphore's timeout for openSession is defined below.
     */
    private static final int WAIT_FOR_SESSION_TIMEOUT_MS = 5000;

    private static final String TAG = "BranovexMediaDrm";

    @NonNull
    private final FrameworkMediaDrm frameworkMediaDrm;

    /**
     * Shared with every other instance created for the same UUID through newInstance.
     */
    @NonNull
    private final Semaphore sessionSemaphore;


    /*
      The same sessionID might be passed to {@link #closeSessionSync(byte[])}}
      and {@link #closeSession(byte[])} multiple times, so the hashes of opened sessions are
      tracked to detect invalid or repeated closes.
      */
    private final Set<Integer> openedSessionIdHashes;

    private static final Map<UUID, Semaphore> sessionSemaphores = new HashMap<>();

    /**
     * One semaphore per DRM UUID, created on first use with zero permits and never removed. It is
     * guarded by the map's own monitor.
     */
    public static BranovexMediaDrm newInstance(UUID uuid) throws UnsupportedDrmException {
        // Lookup and insertion happen under one lock, so two threads asking for the same UUID
        // always get the same semaphore.
        synchronized (sessionSemaphores) {
            Semaphore semaphore = sessionSemaphores.get(uuid);
            if (semaphore == null) {
                semaphore = new Semaphore(0);
                sessionSemaphores.put(uuid, semaphore);
            }

            // Construction also runs inside the lock. If FrameworkMediaDrm creation throws
            // UnsupportedDrmException, the semaphore still stays in the map for later calls.
            return new BranovexMediaDrm(uuid, semaphore);
        }
    }

    private BranovexMediaDrm(UUID uuid, @NonNull Semaphore sessionSemaphore) throws UnsupportedDrmException {
        this.frameworkMediaDrm = FrameworkMediaDrm.newInstance(uuid, PlayerSDK.FORCE_UNSECURED_DECODER);
        this.sessionSemaphore = sessionSemaphore;
        this.openedSessionIdHashes = new HashSet<>();
    }

    public void setOnEventListener(ExoMediaDrm.OnEventListener<? super FrameworkMediaCrypto> listener) {
        frameworkMediaDrm.setOnEventListener(listener);
    }

    public void setOnKeyStatusChangeListener(ExoMediaDrm.OnKeyStatusChangeListener<? super FrameworkMediaCrypto> listener) {
        frameworkMediaDrm.setOnKeyStatusChangeListener(listener);
    }

    /**
     * Opens a session with the DRM module.
     * <p>
     * Sessions should be closed using {@link #closeSessionSync(byte[])} or in an asynchronous
     * manner using {@link #closeSession(byte[])}.
     *
     * @return The session identifier.
     */
    public byte[] openSession() throws NotProvisionedException, ResourceBusyException, MediaDrmException {
        // On the first try, NotProvisionedException and MediaDrmException go straight to the
        // caller. ResourceBusyException extends MediaDrmException, so it does too. Any other
        // exception, such as a runtime one from MediaDrm, leads to a single retry. That retry
        // first waits up to WAIT_FOR_SESSION_TIMEOUT_MS (5000 ms) for a permit.
        byte[] sessionId;
        try {
            sessionId = openSessionInternal();
        } catch (Exception e) {
            if (e instanceof NotProvisionedException || e instanceof MediaDrmException) {
                // Rethrowing the caught Exception compiles because e is effectively final and the
                // try block can only throw the declared checked exceptions.
                throw e;
            }

            /*
              The other exception e can be a Runtime Exception thrown by MediaDrm.
              Here we wait for 5 sec to receive the semaphore to prevent
              overlapping openSession and closeSession.
              */
            try {
                // A permit appears when any instance with this UUID opens a session or closes a
                // tracked one. If none arrives within the timeout, the first failure is rethrown
                // rather than a timeout error.
                boolean isSemaphoreAcquired = sessionSemaphore.tryAcquire(WAIT_FOR_SESSION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                if (isSemaphoreAcquired) {
                    // On success, openSessionInternal adds a permit again. Exceptions from this
                    // retry propagate unchanged.
                    sessionId = openSessionInternal();
                } else {
                    throw e;
                }
            } catch (InterruptedException sessionE) {
                // An interrupt while waiting also rethrows the original failure.
                throw e;
            }
        }

        return sessionId;
    }

    /**
     * Closes the DRM session asynchronously.
     *
     * @param sessionId The session to close.
     */
    public void closeSession(byte[] sessionId) {
        // Returns at once. The close runs later on the shared closing thread, and its errors are
        // only logged.
        closeSessionInternal(sessionId);
    }

    /**
     * Similar to {@link #closeSession(byte[])} but its synchronous.
     *
     * @param sessionId The session to close.
     *
     * @see #closeSession(byte[])
     */
    public void closeSessionSync(byte[] sessionId) {
        try {
            // The native session is closed first. If that throws, the exception is logged and
            // rethrown, the id stays tracked, and no permit is released.
            frameworkMediaDrm.closeSession(sessionId);
        } catch (Exception e) {
            Log.e(TAG, "Error closing the DRM session: " + e.getMessage());
            throw e;
        }

        // Ids are tracked by Arrays.hashCode, which depends on content, so a copy of the returned
        // array closes the session as well. A second close of the same id finds nothing and only
        // logs.
        boolean isSessionIdValid;
        synchronized (openedSessionIdHashes) {
            isSessionIdValid = openedSessionIdHashes.remove(Arrays.hashCode(sessionId));
        }

        // the sessionId is valid and was at some point acquired from native side
        if (isSessionIdValid) {
            // Marks the end of a critical block for open and close OpenSession
            sessionSemaphore.release();
        } else {
            // this could happen if the session id is gibberish to us or the developer has double released the resource
            Log.e(TAG, "Trying to close DRM session with invalid sessionId");
        }
    }

    /**
     * See {@link FrameworkMediaDrm#getKeyRequest(byte[], List, int, HashMap)}.
     */
    public ExoMediaDrm.KeyRequest getKeyRequest(byte[] scope, @Nullable List<DrmInitData.SchemeData> schemeDatas,
                                                int keyType, HashMap<String, String> optionalParameters)
            throws NotProvisionedException {
        return frameworkMediaDrm.getKeyRequest(scope, schemeDatas, keyType, optionalParameters);
    }

    /**
     * See {@link FrameworkMediaDrm#provideKeyResponse(byte[], byte[])}.
     */
    public byte[] provideKeyResponse(byte[] scope, byte[] response) throws NotProvisionedException, DeniedByServerException {
        return frameworkMediaDrm.provideKeyResponse(scope, response);
    }

    /**
     * See {@link FrameworkMediaDrm#getProvisionRequest()}.
     */
    public ExoMediaDrm.ProvisionRequest getProvisionRequest() {
        return frameworkMediaDrm.getProvisionRequest();
    }

    /**
     * See {@link FrameworkMediaDrm#provideProvisionResponse(byte[])}.
     */
    public void provideProvisionResponse(byte[] response) throws DeniedByServerException {
        frameworkMediaDrm.provideProvisionResponse(response);
    }

    /**
     * See {@link FrameworkMediaDrm#queryKeyStatus(byte[])}
     * <p>
     * Guards exceptions thrown inside {@link FrameworkMediaDrm#queryKeyStatus(byte[])}, unless you
     * need to know when this happens for some reason, this should be safe to use always.
     *
     * @param sessionId The session identifier.
     */
    public Map<String, String> queryKeyStatus(byte[] sessionId) {
        // Any exception yields an empty map, so callers cannot tell a failure apart from a session
        // without keys.
        try {
            return frameworkMediaDrm.queryKeyStatus(sessionId);
        } catch (Exception e) {
            Log.w(TAG, "Unable to query key status!");
            return Collections.emptyMap();
        }
    }

    /**
     * @see FrameworkMediaDrm#release()
     */
    public void release() {
        // Never throws. IllegalStateException is logged briefly; anything else is logged with
        // device details and the stack trace.
        try {
            frameworkMediaDrm.release();
        } catch (IllegalStateException ise) {
            Log.e(TAG, "IllegalStateException during MediaDrm release: " + ise.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception during MediaDrm release (device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.SDK_INT + "): " + e.getMessage(), e);
        }
    }

    public void releaseAsync() {
        // Runs on the same single thread as asynchronous closes, so a release queued after
        // closeSession() runs only after that close.
        getClosingExecutor().execute(new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
    }

    /**
     * @see FrameworkMediaDrm#restoreKeys(byte[], byte[])
     */
    public void restoreKeys(byte[] sessionId, byte[] keySetId) {
        frameworkMediaDrm.restoreKeys(sessionId, keySetId);
    }

    /**
     * @see FrameworkMediaDrm#getPropertyString(String)
     */
    public String getPropertyString(String propertyName) {
        return frameworkMediaDrm.getPropertyString(propertyName);
    }

    /**
     * @see FrameworkMediaDrm#getPropertyByteArray(String)
     */
    public byte[] getPropertyByteArray(String propertyName) {
        return frameworkMediaDrm.getPropertyByteArray(propertyName);
    }

    /**
     * @see FrameworkMediaDrm#setPropertyString(String, String)
     */
    public void setPropertyString(String propertyName, String value) {
        frameworkMediaDrm.setPropertyString(propertyName, value);
    }

    /**
     * @see FrameworkMediaDrm#setPropertyByteArray(String, byte[])
     */
    public void setPropertyByteArray(String propertyName, byte[] value) {
        frameworkMediaDrm.setPropertyByteArray(propertyName, value);
    }

    /**
     * @see FrameworkMediaDrm#createMediaCrypto(byte[])
     */
    public FrameworkMediaCrypto createMediaCrypto(byte[] initData) throws MediaCryptoException {
        return frameworkMediaDrm.createMediaCrypto(initData);
    }

    /**
     * @see #openSession()
     */
    private byte[] openSessionInternal() throws NotProvisionedException, ResourceBusyException, MediaDrmException {
        // The permit and the tracked hash are added only after the native open succeeded. A
        // failing open leaves both untouched.
        byte[] sessionId = frameworkMediaDrm.openSession();
        // Marks the beginning of a critical block for open and close OpenSession
        sessionSemaphore.release();

        synchronized (openedSessionIdHashes) {
            openedSessionIdHashes.add(Arrays.hashCode(sessionId));
        }
        return sessionId;
    }

    /**
     * @see #closeSession(byte[])
     */
    private void closeSessionInternal(final byte[] sessionId) {
        // The task keeps the caller's array, so changing its contents before the task runs changes
        // which session is closed.
        getClosingExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions are logged and dropped here, so none escape to the executor
                    // thread.
                    closeSessionSync(sessionId);
                } catch (Exception e) {
                    // It's okay to suppress this exception since nobody is waiting for asynchronous closeSession() call.
                    Log.e(TAG, "Suppress error when closing the DRM session asynchronously: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Holder class: the executor is created on the first getClosingExecutor() call. One thread,
     * shared by all instances, runs every queued close and release one at a time in submission
     * order.
     */
    private static final class ExecutorHolder {
        @NonNull
        private static final Executor INSTANCE = Executors.newSingleThreadExecutor();
    }

    @NonNull
    private static Executor getClosingExecutor() {
        return ExecutorHolder.INSTANCE;
    }

    /**
     * Carries a Type code; OPEN_SESSION_FAILED is the only type defined.
     */
    public static class BranovexMediaDrmException extends Exception {
        @Retention(RetentionPolicy.SOURCE)
        @IntDef({OPEN_SESSION_FAILED})
        public @interface Type {
        }

        public final static int OPEN_SESSION_FAILED = 0;

        public final int type;

        public BranovexMediaDrmException(@Type int type, @Nullable Throwable cause) {
            super(cause);
            this.type = type;
        }
    }
}

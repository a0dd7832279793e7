package com.branovex.android.drm;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Serialises DRM provisioning. Only one request runs at a time on a background thread. Callers
 * arriving meanwhile are queued and notified when that request finishes.
 */
public final class ProvisioningManager {

    private static final int MSG_PROVISION = 0;

    private static final Object lock = new Object();
    private static final List<ProvisionedCallback> provisionedCallbacks = new ArrayList<>();
    private static boolean provisioningInProgress = false;
    private static HandlerThread requestHandlerThread;
    private static PostRequestHandler postRequestHandler;

    private ProvisioningManager() {
    }

    /**
     * Sends a provision request to setup a media crypto object for use on the current device.
     *
     * @param uuid the UUID of the DRM scheme.
     * @param mediaDrm the {@link BranovexMediaDrm}
     * @param drmCallback the callback executing the provision request
     * @param callback the provisioning callback
     * @return true if the provision process was started, false if it was already in progress
     * @see android.media.MediaDrm.ProvisionRequest
     */
    public static boolean sendProvisionRequest(UUID uuid, BranovexMediaDrm mediaDrm, MediaDrmCallback drmCallback, ProvisionedCallback callback) {
        // Checking and setting the flag under the lock ensures exactly one caller starts a
        // request.
        synchronized(lock) {
            if (provisioningInProgress) {
                // A queued callback never receives the response: it later gets onSuccess(null) or
                // onError(null).
                provisionedCallbacks.add(callback);
                return false;
            }
            provisioningInProgress = true;
        }
        // The thread is created lazily and torn down after a request unless another has already
        // been posted to it, so a later provisioning run starts a new one.
        maybeInitializeThreads();
        // The provision request is obtained on the calling thread. Only the exchange through
        // drmCallback runs on the handler thread.
        ProvisionData data;
        try {
            data = new ProvisionData(uuid, mediaDrm.getProvisionRequest(), callback, drmCallback);
        } catch (RuntimeException e) {
            notifyQueuedCallbacks(false);
            throw e;
        }
        postRequestHandler.obtainMessage(MSG_PROVISION, data).sendToTarget();
        return true;
    }

    private static void maybeInitializeThreads() {
        if (postRequestHandler == null) {
            requestHandlerThread = new HandlerThread("DrmProvisioningHandler");
            requestHandlerThread.start();
            postRequestHandler = new PostRequestHandler(requestHandlerThread.getLooper());
        }
    }

    /**
     * Ends the provisioning run: under the lock, the queued callbacks are taken off the list, the
     * flag is cleared and each callback is told of success or failure.
     */
    private static void notifyQueuedCallbacks(boolean success) {
        synchronized(lock) {
            List<ProvisionedCallback> queued = new ArrayList<>(provisionedCallbacks);
            provisionedCallbacks.clear();
            provisioningInProgress = false;
            for(ProvisionedCallback pc : queued) {
                if (success) {
                    pc.onSuccess(null);
                } else {
                    pc.onError(null);
                }
            }
        }
    }

    /**
     * Callback used to notify if a provisioning request has completed or has failed.
     */
    public interface ProvisionedCallback {
        /**
         * Called when the provisioning request has successfully completed.
         *
         * @param data the provisioning response, or {@code null} for callbacks queued while in progress
         */
        void onSuccess(Object data);

        /**
         * Called when the provisioning request has failed.
         *
         * @param e the failure exception
         */
        void onError(ProvisionException e);
    }

    /**
     * The Provision data.
     */
    private static class ProvisionData {
        private final UUID uuid;
        private final ExoMediaDrm.ProvisionRequest provisionRequest;
        private final ProvisionedCallback provisionedCallback;
        private final MediaDrmCallback mediaDrmCallback;

        private ProvisionData(UUID uuid, ExoMediaDrm.ProvisionRequest provisionRequest, ProvisionedCallback provisionedCallback, MediaDrmCallback mediaDrmCallback) {
            this.uuid = uuid;
            this.provisionRequest = provisionRequest;
            this.provisionedCallback = provisionedCallback;
            this.mediaDrmCallback = mediaDrmCallback;
        }
    }

    /**
     * The provisioning handler.
     */
    @SuppressLint("HandlerLeak")
    private static class PostRequestHandler extends Handler {
        PostRequestHandler(Looper backgroundLooper) {
            super(backgroundLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            ProvisionData data = (ProvisionData) msg.obj;
            try {
                byte[] response = data.mediaDrmCallback.executeProvisionRequest(data.uuid, data.provisionRequest);
                // The initiating caller receives the response bytes before any queued callback is
                // notified.
                data.provisionedCallback.onSuccess(response);

                // Queued callbacks run under the lock on the handler thread. Clearing the flag in
                // the same block means a new caller waits until they have all been notified.
                notifyQueuedCallbacks(true);
            } catch (Exception e) {
                // Any exception from the exchange is wrapped for the initiating caller only.
                data.provisionedCallback.onError(new ProvisionException(e));

                notifyQueuedCallbacks(false);
            } finally {
                synchronized(lock) {
                    // A request that started meanwhile has been posted to this handler, so the
                    // thread is kept for it.
                    if (!provisioningInProgress) {
                        // quitSafely (API 18+) lets messages that are already due finish first. Older
                        // platforms only have quit().
                        if (Build.VERSION.SDK_INT >= 18) {
                            requestHandlerThread.quitSafely();
                        } else {
                            requestHandlerThread.quit();
                        }
                        // Clearing both references makes the next request build a new thread and handler.
                        requestHandlerThread = null;
                        postRequestHandler = null;
                    }
                }

            }
        }
    }

    public static final class ProvisionException extends Exception {

        public ProvisionException(@NonNull Exception e) {
            super(e);
        }

    }
}

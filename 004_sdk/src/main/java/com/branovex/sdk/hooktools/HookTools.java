/*
 * Checks for root on a background thread and reports the result through one shared static
 * callback; check stores the callback before it starts the thread.
 */
package com.branovex.sdk.hooktools;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.sdk.rootbeer.CLRBWrapper;

public class HookTools {

    private static Callback callback;

    private HookTools() {
    }

    public static void setCallback(@Nullable Callback callback) {
        HookTools.callback = callback;
    }

    public static void check(@NonNull Callback callback, @NonNull Context ctx) {
        setCallback(callback);
        new RBCheckThread(new CLRBWrapper(ctx)).start();
    }

    private static final class RBCheckThread extends Thread {

        @NonNull
        private final CLRBWrapper rbWrapper;

        RBCheckThread(@NonNull CLRBWrapper rb) {
            this.rbWrapper = rb;
        }

        @Override
        public void run() {
            final boolean rooted = rbWrapper.isRooted();
            // The shared field is read only when the check ends, so a later setCallback replaces
            // this result's receiver, or drops the result if set to null; the callback runs on the
            // worker thread.
            if (callback != null) {
                callback.onSystemStatus(rooted);
            }
        }
    }

    public interface Callback {

        void onSystemStatus(boolean rooted);
    }
}

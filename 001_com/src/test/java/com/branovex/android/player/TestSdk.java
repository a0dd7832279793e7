package com.branovex.android.player;

import android.content.Context;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.SocketConnectivityCheck;

import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the SDK for a test behind the licence check, with the connectivity check on this machine. */
final class TestSdk {
    private TestSdk() {
    }

    static Context init() {
        Context context = RuntimeEnvironment.getApplication();
        CLLibraryLoader.ENABLED = false;
        if (PlayerSDK.CONNECTIVITY_CHECKER == null) {
            PlayerSDK.CONNECTIVITY_CHECKER = new SocketConnectivityCheck(context, "127.0.0.1", 9, 200);
        }
        PlayerSDK.init(context, "test-licence");
        // The init ends on the main looper; left queued there at the end of a test, it would be
        // dropped and the SDK would stay uninitialised for the tests after it.
        Throwable[] error = new Throwable[1];
        Thread waiter = new Thread(() -> {
            try {
                PlayerSDK.waitForInitialization();
            } catch (Throwable e) {
                error[0] = e;
            }
        });
        waiter.start();
        while (waiter.isAlive()) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                waiter.join(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
        return context;
    }
}

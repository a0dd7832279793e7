package com.branovex.android.player;

import android.content.Context;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.drm.DrmUtils;
import com.branovex.android.network.SocketConnectivityCheck;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;

/** Starts the SDK for a test behind the licence check, with the connectivity check on this machine. */
final class TestSdk {
    private TestSdk() {
    }

    static Context init() throws ReflectiveOperationException {
        Context context = RuntimeEnvironment.getApplication();
        CLLibraryLoader.ENABLED = false;
        // The supported DRM systems are cached per process; an earlier test class may have cached
        // them without this test's device shadows.
        Field supportedDrm = DrmUtils.class.getDeclaredField("supportedDrmCached");
        supportedDrm.setAccessible(true);
        supportedDrm.set(null, null);
        if (PlayerSDK.CONNECTIVITY_CHECKER == null) {
            PlayerSDK.CONNECTIVITY_CHECKER = new SocketConnectivityCheck(context, "127.0.0.1", 9, 200);
        }
        PlayerSDK.init(context, "test-licence");
        // Initialization ends in a task on the main looper; a test that never runs the looper
        // would leave it queued, and the SDK half initialized for the tests after it.
        Thread waiter = new Thread(() -> {
            try {
                PlayerSDK.waitForInitialization();
            } catch (Throwable e) {
                // Reported again to whoever waits next.
            }
        });
        waiter.start();
        try {
            while (waiter.isAlive()) {
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                waiter.join(10);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return context;
    }
}

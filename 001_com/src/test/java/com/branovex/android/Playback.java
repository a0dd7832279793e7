package com.branovex.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.branovex.android.network.SocketConnectivityCheck;
import com.branovex.android.player.CLLibraryLoader;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Test set-up shared by the job tests: the SDK started behind the licence check (native
 * libraries off) and a way to run the main looper until something happens.
 */
public final class Playback {

    private Playback() {
    }

    public static Context initSdk() {
        Context context = RuntimeEnvironment.getApplication();
        CLLibraryLoader.ENABLED = false;
        PlayerSDK.CONNECTIVITY_CHECKER = new SocketConnectivityCheck(context, "127.0.0.1", 9, 200);
        PlayerSDK.deinit();
        PlayerSDK.init(context, "no-licence");
        return context;
    }

    /**
     * Runs the main looper until the condition holds, or fails after thirty seconds. Each round moves
     * the clock on by 100 ms, so media plays faster than in real time.
     */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String writeFile(String name, String text) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return "file://" + file.getAbsolutePath();
    }
}

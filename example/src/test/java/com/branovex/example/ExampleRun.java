package com.branovex.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.branovex.android.PlayerSDK;
import com.branovex.android.network.SocketConnectivityCheck;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the example on the host, under Robolectric, with the stream given as -Durl (a URL or a
 * file path), for -Dseconds (default 10), and prints what the example logs. README has the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        String url = System.getProperty("url");
        if (url != null && new File(url).exists()) {
            url = new File(url).toURI().toString();
        }
        long seconds = Long.parseLong(System.getProperty("seconds", "10"));
        // The connectivity check asks the stream's own server instead of the fixed address that
        // the SDK's default check names.
        Uri uri = Uri.parse(url == null ? "" : url);
        boolean http = "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        PlayerSDK.CONNECTIVITY_CHECKER = new SocketConnectivityCheck(RuntimeEnvironment.getApplication(),
                http ? uri.getHost() : "127.0.0.1",
                uri.getPort() > 0 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80, 1000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_URL, url);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        int printed = 0;
        for (long step = 0; step < seconds * 10; step++) {
            // The player runs on its own thread in real time; the main looper follows it.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            printed = print(printed);
        }
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        print(printed);
    }

    private static int print(int printed) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(ExampleActivity.TAG);
        for (int i = printed; i < logs.size(); i++) {
            System.out.println(logs.get(i).msg);
        }
        return logs.size();
    }
}

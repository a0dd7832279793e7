/*
 * Checks that HookTools.check reports a rooted status to its callback, matching what CLRBWrapper
 * gives.
 */
package com.branovex.sdk.hooktools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.branovex.sdk.rootbeer.CLRBWrapper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HookToolsTest {

    @Test
    public void checkReportsTheSystemStatusToItsCallback() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Holds the one report the test waits for.
        BlockingQueue<Boolean> reported = new ArrayBlockingQueue<>(1);

        HookTools.check(reported::add, context);

        // Waits up to ten seconds, so a report from another thread still counts; null means none
        // came.
        Boolean rooted = reported.poll(10, TimeUnit.SECONDS);
        assertTrue("the callback got no status", rooted != null);
        // The expected value comes from a fresh CLRBWrapper for the same context.
        assertEquals(new CLRBWrapper(context).isRooted(), rooted);
    }
}

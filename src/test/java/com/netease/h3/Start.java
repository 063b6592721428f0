/*
 * Command-line entry that performs one Robolectric launch of CakeMania and prints what came up.
 * main runs the nested Launch class through JUnit on a daemon thread, waits for it, prints any
 * failure traces and exits with 0 or 1. Launch makes sure the StubServer is running, sets the
 * activity up, then turns the main looper until the SDK logs under its tag or 15 seconds pass, and
 * lists the views on the frame layout.
 */
package com.netease.h3;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** The program's start: Android (Robolectric) launches CakeMania, its launcher Activity, and runs its main looper. */
public class Start {
    public static void main(String[] args) throws Exception {
        final Result[] result = new Result[1];
        // JUnit runs on a daemon thread, and threads started from it inherit daemon status, so
        // leftovers cannot keep the JVM alive once System.exit is reached.
        Thread t = new Thread(new Runnable() {
            public void run() {
                result[0] = JUnitCore.runClasses(Launch.class);
            }
        });
        t.setDaemon(true);
        t.start();
        t.join();
        Class.forName("org.robolectric.util.TempDirectory$1");
        for (org.junit.runner.notification.Failure f : result[0].getFailures()) {
            System.out.println(f.getTrace());
        }
        // The exit code follows the run: 0 when every test passed, otherwise 1.
        System.exit(result[0].wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws InterruptedException {
            StubServer.ensureRunning();
            CakeMania game = Robolectric.buildActivity(CakeMania.class).setup().get();
            String init = null;
            // The looper is turned every 20 ms and the last message under the tag wins; if nothing
            // is logged within 15 s, init is printed as null rather than failing.
            for (long end = System.currentTimeMillis() + 15000; init == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                shadowOf(Looper.getMainLooper()).idle();
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sdk test")) {
                    init = item.msg;
                }
            }
            FrameLayout frame = game.getFrameLayout();
            System.out.println("CakeMania started: resumed=" + !game.isFinishing() + ", SDK init: " + init + ", channel "
                    + com.netease.ntunisdk.base.SdkMgr.getInst().getChannel());
            for (int i = 0; i < frame.getChildCount(); i++) {
                View v = frame.getChildAt(i);
                // The splash view is marked so the output shows whether it is still on screen.
                System.out.println("  on screen: " + v.getClass().getSimpleName()
                        + (v == game.getSplashView() ? " (splash)" : ""));
            }
        }
    }
}

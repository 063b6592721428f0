/*
 * Checks the SDK's retrieve-user flow against StubServer. Nothing is sent unless the RETRIEVE_USER
 * property is 1. When it is, the SDK registers the device and stores an id and a 32-character key
 * in the NtUniSdk_SP preferences, opens a bind page on a later init, and reports player info. A
 * maintenance answer is treated as no answer. start resets the server and builds the activity,
 * whose setup already starts the SDK; init calls ntInit again with an empty listener. The work
 * finishes asynchronously, so await keeps idling the main looper until a condition holds or 10
 * seconds pass.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.netease.h3.CakeMania;

import cn.m4399.operate.OperateCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RetrieveUserTest {
    private CakeMania game;
    private SharedPreferences sp;

    /** The game's init started the SDK; it ends here, so its statistics threads don't outlive the test. */
    @After
    public void end() {
        OperateCenter.getInstance().destroy();
    }

    @Before
    public void start() {
        StubServer.ensureRunning();
        // Resetting first means the state and received lists reflect only this test's requests.
        StubServer.admin("reset");
        game = Robolectric.buildActivity(CakeMania.class).setup().get();
        sp = game.getSharedPreferences("NtUniSdk_SP", Context.MODE_PRIVATE);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Fails with "timed out" after 10 s; the condition is checked before each idle, so one
        // that already holds returns at once.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void init() {
        SdkMgr.getInst().ntInit(new OnFinishInitListener() {
            public void finishInit(int code) {
            }
        });
    }

    @Test
    public void registersDeviceOffersBindAndReportsLogin() throws Exception {
        StubServer.admin("retrieve?enable_bind=1");
        SdkMgr.getInst().setPropInt("RETRIEVE_USER", 1);
        init();
        // A 32-character key shows that registration finished; the stored device id must then
        // appear in the server's state.
        await(() -> sp.getString("NtUniSdkDeviceKey_key", "").length() == 32);
        String id = sp.getString("NtUniSdkDeviceId_key", "");
        assertTrue(StubServer.admin("state").contains(id));

        init(); // next start: the stored device is offered for binding
        // The bind page opens as a started activity whose VIEW intent targets the server's bind
        // path with the stored id and a key.
        await(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent bind = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, bind.getAction());
        assertTrue(bind.getDataString().startsWith("http://127.0.0.1:8088/bind?device_id=" + id + "&device_key="));

        // These arguments end up as aid, nickname and grade in the server's state; the last two
        // are not checked here.
        CakeMania.upload_user_info("10086", "Alice", "7", "1", "s1");
        await(() -> StubServer.admin("state").contains("\"nickname\":\"Alice\""));
        String state = StubServer.admin("state");
        assertTrue(state, state.contains("\"aid\":\"10086\"") && state.contains("\"grade\":\"7\""));
    }

    @Test
    public void sendsNothingWhenOff() throws Exception {
        init();
        CakeMania.upload_user_info("10086", "Alice", "7", "1", "s1");
        // A fixed pause instead of await, since nothing should happen: the list for that port must
        // stay empty and no device id may be stored.
        Thread.sleep(300);
        assertEquals("[]", StubServer.admin("received?host=:8088"));
        assertEquals("", sp.getString("NtUniSdkDeviceId_key", ""));
    }

    @Test
    public void registersModelNameWhole() throws Exception {
        // A model name containing spaces must reach the server whole as mobilemodel.
        ShadowBuild.setModel("Redmi Note 4");
        SdkMgr.getInst().setPropInt("RETRIEVE_USER", 1);
        init();
        await(() -> sp.getString("NtUniSdkDeviceKey_key", "").length() == 32);
        assertTrue(StubServer.admin("state").contains("\"mobilemodel\":\"Redmi Note 4\""));
    }

    @Test
    public void maintenancePageIsNoAnswer() throws Exception {
        StubServer.admin("retrieve?maintenance=1");
        SdkMgr.getInst().setPropInt("RETRIEVE_USER", 1);
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = new Throwable[1];
        // An exception on any thread lands in the default handler; catching it here lets the test
        // fail on a crash, and finally puts the old handler back.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            init();
            // Done when a crash is caught or when both the config and the device request have
            // logged under the tag.
            await(() -> crash[0] != null || ShadowLog.getLogsForTag("UniSDK RetrieveUser").stream()
                    .filter(l -> l.msg.matches("requestRetrieveUser4(Config|Device):.*")).count() == 2);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertNull(crash[0]);
        // No device id is stored, so the maintenance answer was not taken as a registration.
        assertEquals("", sp.getString("NtUniSdkDeviceId_key", ""));
    }
}

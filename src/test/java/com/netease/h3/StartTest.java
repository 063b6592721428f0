/*
 * Checks that CakeMania opens with its splash view stacked over the frame layout's other child,
 * and that after changeToGLContentView and a turn of the main looper only one child is left; end
 * destroys the OperateCenter singleton after each test.
 */
package com.netease.h3;

import android.os.Looper;

import cn.m4399.operate.OperateCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The game's init started the SDK; it ends here, so its statistics threads don't outlive the test. */
    @After
    public void end() {
        OperateCenter.getInstance().destroy();
    }

    @Test
    public void splashShowsUntilGameViewTakesOver() {
        CakeMania game = Robolectric.buildActivity(CakeMania.class).setup().get();
        assertNotNull(game.getSplashView());
        // Two children with the splash second means the splash is drawn on top.
        assertEquals(2, game.getFrameLayout().getChildCount());
        assertSame(game.getSplashView(), game.getFrameLayout().getChildAt(1));

        CakeMania.changeToGLContentView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, game.getFrameLayout().getChildCount());
    }
}

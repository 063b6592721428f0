package com.netease.h3;

import android.os.Looper;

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
    @Test
    public void splashShowsUntilGameViewTakesOver() {
        CakeMania game = Robolectric.buildActivity(CakeMania.class).setup().get();
        assertNotNull(game.getSplashView());
        assertEquals(2, game.getFrameLayout().getChildCount());
        assertSame(game.getSplashView(), game.getFrameLayout().getChildAt(1));

        CakeMania.changeToGLContentView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, game.getFrameLayout().getChildCount());
    }
}

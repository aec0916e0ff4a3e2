/*
 * Starts the app and checks three things: it is the Cocos2d-x context, a GL surface view is its
 * first content view, and playing piano sound 1 plays raw resource res_1 from its sound pool.
 */
package com.ralverio.magiczither;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsShowsTheGameAndLoadsItsSounds() throws Exception {
        MagicZither_Android app = AppTestSupport.startApp().get();

        assertEquals(app, Cocos2dxActivity.getContext());
        ViewGroup content = (ViewGroup) app.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);

        // The pool lives in the private static field sp and is read by reflection.
        Field soundPool = MagicZither_Android.class.getDeclaredField("sp");
        soundPool.setAccessible(true);
        MagicZither_Android.playSoundOfPiano(1);
        assertTrue(shadowOf((SoundPool) soundPool.get(null)).wasResourcePlayed(R.raw.res_1));
    }
}

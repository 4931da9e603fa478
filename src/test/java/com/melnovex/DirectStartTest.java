/*
 * Starts AppDelegate with no launcher flag set, then drives its renderer and view by hand. Results
 * are checked through the call strings that ShadowJNILib records. The tests rely on
 * JNILib.HTTP_HANDLER being the renderer and KEYBORAD_HANDLER being the view. Touches are queued
 * in motion_touch_list and reach the engine only on the next onDrawFrame.
 */
package com.melnovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.melnovex.HdOv3.AppDelegate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class DirectStartTest extends GameTestBase {

    private static GLSurfaceView.Renderer renderer() {
        // The game registers a single object as the HTTP handler, so the test can cast it to reach
        // the renderer.
        return (GLSurfaceView.Renderer) JNILib.HTTP_HANDLER;
    }

    @Test
    public void startLoadsTheWorldOnTheSurfaceChangeAndRendersFrames() throws Exception {
        AppDelegate game = startGame();
        String apk = game.getApplicationInfo().sourceDir;
        assertEquals(apk, JNILib.apkFilePath);
        assertTrue(game.findViewById(android.R.id.content) != null && JNILib.KEYBORAD_HANDLER instanceof GLSurfaceView);

        // A portrait surface of 480 by 800 reaches LoadWorld as 800 480, followed by the diagonal,
        // two false flags, the APK path and the GL ES flag.
        renderer().onSurfaceChanged(null, 480, 800);
        assertTrue(engineGot("LoadWorld 800 480 " + JNILib.diagonal_inch + " false false " + apk + " " + JNILib.opengl_es_2));
        assertEquals(1, JNILib.world_loaded);
        renderer().onDrawFrame(null);
        assertTrue(engineGot("RenderWorld"));
        // Once the world is loaded, a size change only reports the new size and does not load the
        // world again.
        renderer().onSurfaceChanged(null, 800, 480);
        assertTrue(engineGot("OnSurfaceChanged 800 480"));
    }

    @Test
    public void touchesAndKeysReachTheEngine() throws Exception {
        // Multitouch is declared before the game starts, so it is in place when the view is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        startGame();
        View view = (View) JNILib.KEYBORAD_HANDLER;
        renderer().onSurfaceChanged(null, 800, 480);

        // The first finger goes down at 10,20 in slot 0 with a count of 1.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[0].x = 10;
        at[0].y = 20;
        at[1].x = 30;
        at[1].y = 40;
        // The pointer index sits in the action bits: 1 shifted by ACTION_POINTER_INDEX_SHIFT (8)
        // gives 256, so ACTION_POINTER_DOWN | 256 means pointer 1 went down.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_UP | second, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        // Recorded messages take the form type, x, y, slot, count. Pointer 1 at 30,40 begins as
        // type 1 in slot 1 with count 2, and ends as type 3.
        renderer().onDrawFrame(null);
        assertTrue(ShadowJNILib.calls.containsAll(java.util.Arrays.asList("IncomingOSMessage 1 10.0 20.0 0 1",
                "IncomingOSMessage 1 30.0 40.0 1 2", "IncomingOSMessage 3 30.0 40.0 1 2")));
        // The frame drains the queue.
        assertTrue(JNILib.motion_touch_list.isEmpty());

        // Back reaches the engine as key 8.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        waitFor(() -> engineGot("OnKeyboard 8"));
        // The character for an unknown key with shift depends on the keymap. When it is 0 the
        // engine gets 8 again, making two OnKeyboard 8 calls in total; otherwise it gets one call
        // with that character.
        KeyEvent unknown = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 0, KeyEvent.META_SHIFT_ON);
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_UNKNOWN, unknown));
        int expected = unknown.getUnicodeChar() == 0 ? 8 : unknown.getUnicodeChar();
        waitFor(() -> ShadowJNILib.calls.stream().filter(c -> c.equals("OnKeyboard " + expected)).count() == (expected == 8 ? 2 : 1));
    }

    @Test
    public void aCancelledTouchEndsAndFreesItsSlot() {
        startGame();
        View view = (View) JNILib.KEYBORAD_HANDLER;
        renderer().onSurfaceChanged(null, 800, 480);
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 15, 25, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 60, 0));
        renderer().onDrawFrame(null);
        assertTrue(ShadowJNILib.calls.containsAll(java.util.Arrays.asList("IncomingOSMessage 3 15.0 25.0 0 1",
                "IncomingOSMessage 1 50.0 60.0 0 1")));
    }

    @Test
    public void pauseResumeSaveAndDestroyReachTheEngine() {
        // setup runs create, start and resume, so the world exists before the surface change loads
        // it.
        ActivityController<AppDelegate> controller = Robolectric.buildActivity(AppDelegate.class).setup();
        renderer().onSurfaceChanged(null, 800, 480);
        controller.pause();
        // Pausing sets world_paused to 1, and the frame drawn after it sends no RenderWorld.
        assertEquals(1, JNILib.world_paused);
        renderer().onDrawFrame(null);
        assertTrue(!engineGot("RenderWorld"));
        controller.resume();
        assertEquals(0, JNILib.world_paused);
        controller.saveInstanceState(new Bundle());
        assertTrue(engineGot("OnSaveDatas"));
        // Destroy unloads the world and puts world_loaded back to 0.
        controller.pause().stop().destroy();
        assertTrue(engineGot("UnloadWorld"));
        assertEquals(0, JNILib.world_loaded);
    }
}

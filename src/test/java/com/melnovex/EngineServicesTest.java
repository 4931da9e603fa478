/*
 * Exercises the JNILib services that the engine calls. HTTP requests go to a loopback server, hot
 * links become browser intents, and the soft keyboard is checked through the InputMethodManager
 * shadow. Accelerometer tilt is read through sensor shadows, and the loading dialog through
 * ShadowDialog. Answers from other threads are awaited with waitFor, which idles the main looper
 * meanwhile.
 */
package com.melnovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.inputmethod.InputMethodManager;

import com.melnovex.HdOv3.AppDelegate;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.net.InetAddress;
import java.net.ServerSocket;

public class EngineServicesTest extends GameTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void httpRequestsAnswerTheEngine() throws Exception {
        startGame();
        // Port 0 lets the system pick any free loopback port.
        HttpServer server = serve(0);
        server.createContext("/", x -> {
            // The declared length of 4 matches the four bytes of "body".
            x.sendResponseHeaders(200, 4);
            x.getResponseBody().write("body".getBytes());
            x.close();
        });
        // The arguments are function, parameter and URL, and true means a request was started. The
        // handler's answer comes back as "true body 7 9".
        assertTrue(JNILib.sendHttpRequest(7, 9, "http://127.0.0.1:" + server.getAddress().getPort() + "/q"));
        waitFor(() -> engineGot("HttpHandleResponse true body 7 9"));
        int closed;
        // The socket is opened and closed only to obtain a port that no one listens on, so the
        // request below fails.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = s.getLocalPort();
        }
        assertTrue(JNILib.sendHttpRequest(3, 4, "http://127.0.0.1:" + closed + "/"));
        // A failure carries an empty body, which is why the expected string has two spaces in a
        // row.
        waitFor(() -> engineGot("HttpHandleResponse false  3 4"));
        Thread last = JNILib.request;
        // An unparsable URL returns false and leaves JNILib.request as it was, so no new thread is
        // recorded.
        assertFalse(JNILib.sendHttpRequest(5, 6, "no url"));
        assertSame(last, JNILib.request);
    }

    @Test
    public void hotLinksOpenTheBrowser() {
        startGame();
        assertTrue(JNILib.onHotLinks("http://example.com/a"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://example.com/a", view.getAction() + " " + view.getDataString());
        // A link without a scheme returns false and starts no activity.
        assertFalse(JNILib.onHotLinks("example.com"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void softKeyboardShowsAndHides() {
        AppDelegate game = startGame();
        ShadowInputMethodManager input = shadowOf(game.getSystemService(InputMethodManager.class));
        JNILib.showSoftKeyboard(true);
        assertTrue(input.isSoftInputVisible());
        JNILib.showSoftKeyboard(false);
        assertFalse(input.isSoftInputVisible());
    }

    private static void assertTilt(float x, float y, float z) {
        // The delta is 0, so the tilt must match exactly.
        assertArrayEquals(new float[] {x, y, z}, new float[] {JNILib.tilt_x, JNILib.tilt_y, JNILib.tilt_z}, 0);
    }

    @Test
    public void tiltReachesTheEngineWhileResumed() {
        // The feature and the sensor are added before setup so that the game finds an
        // accelerometer when it starts.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(acc);
        ActivityController<AppDelegate> game = Robolectric.buildActivity(AppDelegate.class).setup();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {1, 2, 3}).build());
        // At the default rotation, readings 1,2,3 come out as tilt 2,1,3, with the first two axes
        // swapped.
        assertTilt(2, 1, 3);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) JNILib.HTTP_HANDLER;
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);
        // The tilt reaches the engine as SetTilt on the next frame.
        assertTrue(engineGot("SetTilt 2.0 1.0 3.0"));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {4, 5, 6}).build());
        // At a rotation of 90 degrees, readings 4,5,6 pass through unchanged.
        assertTilt(4, 5, 6);
        game.pause();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {7, 8, 9}).build());
        // Once the game is paused, a new reading no longer changes the tilt.
        assertTilt(4, 5, 6);
    }

    @Test
    public void loadingDialogShowsAndHides() {
        startGame();
        JNILib.onShowLoading(0);
        // Idling runs any work that the call left on the main looper before the dialog is checked.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MyProgressDialog && dialog.isShowing());
        JNILib.onHideLoading(0);
        idle();
        assertFalse(dialog.isShowing());
        // Hiding an already hidden dialog is harmless, and showing again reuses the very same
        // MyProgressDialog.
        JNILib.onHideLoading(0);
        JNILib.onShowLoading(0);
        idle();
        assertTrue(dialog == ShadowDialog.getLatestDialog() && dialog.isShowing());
    }
}

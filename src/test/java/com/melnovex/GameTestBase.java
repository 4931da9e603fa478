package com.melnovex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.galdafen.launcher.LauncherDownloaderActivity;
import com.google.android.vending.custom.downloader.impl.V3CustomNotification;
import com.melnovex.HdOv3.AppDelegate;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the tests: JNILib's and the launcher's static state set afresh, the storage
 * mounted, the main looper idled on demand, and servers on the loopback ports that the test
 * assets name.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestBase {
    /** The port of home_launcher_infos.txt's uri. */
    protected static final int LAUNCHER_PORT = 38765;
    /** The port of download_location.txt's URL. */
    protected static final int PACKAGE_PORT = 38766;
    private HttpServer server;

    @Before
    public void resetHost() throws Exception {
        // JNILib's and the launcher's fields are static. Without this reset, each test would start
        // from the last test's values.
        ShadowJNILib.calls.clear();
        JNILib.world_loaded = 0;
        JNILib.world_paused = 0;
        JNILib.googleplay_launcher = false;
        JNILib.home_launcher = false;
        JNILib.tstore_inapp = null;
        JNILib.amazon_inapp = null;
        JNILib.googleplay_inapp = null;
        JNILib.east2west_inapp = null;
        JNILib.tab_sounds.clear();
        JNILib.motion_touch_list.clear();
        Arrays.fill(JNILib.touch_address, 255);
        Arrays.fill(JNILib.touch_down, false);
        LauncherDownloaderActivity.mDownloadFinished = false;
        V3CustomNotification.downloadFinished = false;
        // The obb paths under external storage are only usable while storage reads as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // stop(0) waits for no running exchange; a slow download response is cut off.
            server.stop(0);
        }
    }

    /** A server on the loopback (port 0: any free one), stopped after the test. */
    protected HttpServer serve(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.start();
        return server;
    }

    protected static AppDelegate startGame() {
        return Robolectric.buildActivity(AppDelegate.class).setup().get();
    }

    /** Builds the activity that the app last asked Android to start, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T startNextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The app must have started an activity, because otherwise getNextStartedActivity gives
        // null and this throws.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work that other threads do. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This tries at most 1000 times, 10 ms apart, for about 10 seconds, then fails on the
        // assert below.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static boolean engineGot(String call) {
        // The whole call string must match exactly.
        return ShadowJNILib.calls.contains(call);
    }
}

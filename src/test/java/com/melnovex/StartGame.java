package com.melnovex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

/**
 * Starts the game (mvn -q test -Dtest=StartGame) and prints its log. It plays only the host's
 * part: the launcher activity that the manifest names, the activities that the app asks for, the
 * expansion file that Google Play would have installed, and the GL thread's calls to the renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

    @Test
    public void start() throws Exception {
        // Prints the Android log, which includes the engine's calls, to the console.
        ShadowLog.stream = System.out;
        // The expansion file below lives on external storage, which must be mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();

        BufferedReader infos = new BufferedReader(new InputStreamReader(app.getAssets().open("googleplay_infos.txt")));
        // The first line is skipped. The second holds the expansion file's size and the third its
        // version.
        infos.readLine();
        long size = Long.parseLong(infos.readLine().trim());
        String version = infos.readLine().trim();
        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
        obb.mkdirs();
        // Only the length is set, to the size that the infos name; the content is never written.
        try (RandomAccessFile file = new RandomAccessFile(new File(obb, "main." + version + "." + app.getPackageName() + ".obb"), "rw")) {
            file.setLength(size);
        }

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Builds each activity in turn, then follows whatever the last one started, until nothing
        // is started.
        while (intent != null) {
            Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }

        // JNILib.HTTP_HANDLER holds the game's renderer. Its calls are made here as the GL thread
        // would make them.
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) JNILib.HTTP_HANDLER;
        renderer.onSurfaceCreated(null, null);
        // A 1280 x 800 surface, then three frames.
        renderer.onSurfaceChanged(null, 1280, 800);
        for (int frame = 0; frame < 3; frame++) {
            renderer.onDrawFrame(null);
        }
        System.out.println("world_loaded=" + JNILib.world_loaded + ", apkFilePath=" + JNILib.apkFilePath);
    }
}

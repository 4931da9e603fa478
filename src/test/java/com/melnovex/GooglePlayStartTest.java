/*
 * Runs the game with googleplay_launcher set, so AppDelegate starts the Google Play screen, which
 * startNextActivity then builds. With a delivered file the screen finishes and the game is pointed
 * at that file. Without one, the refused licence is shown, no path is set and no download service
 * starts.
 */
package com.melnovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.TextView;

import com.google.android.vending.custom.downloader.Helpers;
import com.google.android.vending.custom.downloader.IDownloaderClient;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

public class GooglePlayStartTest extends GameTestBase {
    /**
     * The path matches the name the download screen builds for version 3 of this package, under
     * Android/obb.
     */
    final File obb = new File(Environment.getExternalStorageDirectory(),
            "Android/obb/com.melnovex.hiddenobjectresources/main.3.com.melnovex.hiddenobjectresources.obb");

    @Before
    public void googlePlay() {
        JNILib.googleplay_launcher = true;
        // The path is cleared so that only the Google Play start can set it.
        JNILib.apkFilePath = null;
    }

    @Test
    public void deliveredFileStartsTheGameOnIt() throws Exception {
        obb.getParentFile().mkdirs();
        // A 200000-byte file, the length that the presence check accepts here.
        Files.write(obb.toPath(), new byte[200000]);
        startGame();
        Activity screen = startNextActivity();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals(obb.getPath(), JNILib.apkFilePath);
    }

    @Test
    public void refusedLicenceIsShownAndTheGameDoesNotStart() throws Exception {
        startGame();
        Activity screen = startNextActivity();
        idle();
        // The status text is private, so it is read by reflection.
        TextView status = ReflectionHelpers.getField(screen, "mStatusText");
        // The licence check ends in dontAllow, which shows the unlicensed message.
        assertEquals(Helpers.sMessages[IDownloaderClient.STATE_FAILED_UNLICENSED], status.getText().toString());
        assertNull(JNILib.apkFilePath);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}

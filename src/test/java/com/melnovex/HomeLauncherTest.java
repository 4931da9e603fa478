/*
 * Checks the home launcher's download. A loopback server on LAUNCHER_PORT sends 200000 random
 * bytes in 4000-byte pieces every 40 ms, starting from the Range header's offset. screen() builds
 * LauncherDownloaderActivity and then LauncherDownloaderService from the intents the app asked
 * for, and binds them the way Android would. The tests cover pause and resume, the mobile network
 * prompt, cancelling and an already present file. Each ends by checking the file,
 * JNILib.apkFilePath and whether the screens are finishing.
 */
package com.melnovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import com.galdafen.launcher.LauncherDownloaderActivity;
import com.galdafen.launcher.LauncherDownloaderService;
import com.google.android.vending.custom.downloader.impl.V3CustomNotification;
import com.melnovex.HdOv3.AppDelegate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.*;

public class HomeLauncherTest extends GameTestBase {
    /**
     * The seeded Random fills DATA identically on every run, so the finished file can be compared
     * byte for byte.
     */
    static final byte[] DATA = new byte[200000];
    /**
     * Holds each request's Range header, or null when none was sent.
     */
    final List<String> ranges = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();

    static {
        new Random(1).nextBytes(DATA);
    }

    static File obb(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/com.melnovex.hiddenobjectresources/" + name);
    }

    /** The file at 4000 bytes per 40 ms, from the Range's start. */
    AppDelegate start(boolean wifi) throws Exception {
        serve(LAUNCHER_PORT).createContext("/gamedata.obb", x -> {
            String r = x.getRequestHeaders().getFirst("Range");
            ranges.add(r);
            // Keeps only the digits, so "bytes=48000-" gives 48000. This works for open-ended
            // ranges of the form "bytes=N-".
            int p = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D", ""));
            // A range request is answered with 206 and the remaining length, for example 152000
            // for a start of 48000; a whole-file request gets 200.
            x.sendResponseHeaders(r == null ? 200 : 206, DATA.length - p);
            try (OutputStream o = x.getResponseBody()) {
                // 200000 / 4000 = 50 pieces at 40 ms each, about two seconds for the whole file,
                // which leaves time to pause partway through.
                for (; p < DATA.length; p += 4000, Thread.sleep(40)) {
                    o.write(DATA, p, Math.min(4000, DATA.length - p));
                    o.flush();
                }
            } catch (InterruptedException e) {
            }
        });
        // Without this the default network stays active, which the cellular test relies on to get
        // the prompt.
        if (wifi) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        }
        // mLimitSize is static, so it is reset before each start and a value left by an earlier
        // test cannot carry over.
        LauncherDownloaderActivity.mLimitSize = -1;
        JNILib.apkFilePath = null;
        JNILib.home_launcher = true;
        return startGame();
    }

    /** The host's part: the screen, then the service from the start intent, bound as itself. */
    LauncherDownloaderActivity screen() {
        // Clearing first makes the next started service the one that this screen's create asks
        // for.
        shadowOf(app).clearStartedServices();
        // The activity is only created at this point, so its service intent can be captured before
        // the rest of its lifecycle runs.
        var c = Robolectric.buildActivity(LauncherDownloaderActivity.class, shadowOf(app).getNextStartedActivity()).create();
        Intent i = shadowOf(app).getNextStartedService();
        // Starts the service with flags 0 and start id 1.
        ServiceController<LauncherDownloaderService> s = Robolectric.buildService(LauncherDownloaderService.class, i).create().startCommand(0, 1);
        // Binding to this component returns the real service's binder, so the activity's client
        // reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(i.getComponent(), s.get().onBind(i));
        return c.start().postCreate(null).resume().visible().windowFocusChanged(true).get();
    }

    static int state(LauncherDownloaderActivity s) {
        // mState is private and read by reflection; 7 is the value that both the pause and cancel
        // tests wait for.
        return getField(s, "mState");
    }

    @Test
    public void downloadsWithPauseAndResumeThenStartsTheGameOnTheFile() throws Exception {
        start(true);
        LauncherDownloaderActivity s = screen();
        File tmp = obb("gamedata.obb.tmp"), f = obb("gamedata.obb");
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The test waits until bytes are on disk and exactly one notification is posted, so the
        // pause comes mid-download.
        waitFor(() -> tmp.length() > 0 && shadowOf(nm).size() == 1);
        ((View) getField(s, "mPauseButton")).performClick();
        waitFor(() -> state(s) == 7);
        // The size at pause becomes the Range start of the resumed request.
        long paused = tmp.length();
        assertTrue(paused < DATA.length && !f.exists());
        ((View) getField(s, "mPauseButton")).performClick();
        waitFor(() -> f.getPath().equals(JNILib.apkFilePath));
        // The first request asks for the whole file; the second continues at the paused size, for
        // example "bytes=48000-" if 48000 bytes had arrived.
        assertEquals(Arrays.asList(null, "bytes=" + paused + "-"), ranges);
        // A byte-for-byte match shows the resumed part was appended at the right offset.
        assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
        assertTrue(!tmp.exists() && s.isFinishing() && shadowOf(nm).size() == 0);
    }

    @Test
    public void mobileNetworkAsksUnlessSmallerThanLimitSize() throws Exception {
        AppDelegate game = start(false);
        LauncherDownloaderActivity s = screen();
        // On the mobile network the download waits behind this prompt.
        View ask = getField(s, "mCellMessage");
        waitFor(() -> ask.getVisibility() == View.VISIBLE);
        ((View) getField(s, "mResumeOverCellular")).performClick();
        waitFor(s::isFinishing);
        // The file is deleted so that the second run has to download again.
        assertTrue(ask.getVisibility() == View.GONE && obb("gamedata.obb").delete());

        // The static finished flags are cleared as resetHost does, or the second run would see a
        // finished download.
        LauncherDownloaderActivity.mDownloadFinished = V3CustomNotification.downloadFinished = false;
        // Started again from limit_infos.txt, the download finishes without the prompt ever being
        // shown.
        assertTrue(LauncherDownloaderActivity.startDownloadIfRequired(game, AppDelegate.class, "limit_infos.txt"));
        LauncherDownloaderActivity s2 = screen();
        waitFor(s2::isFinishing);
        assertTrue(obb("gamedata.obb").exists() && ((View) getField(s2, "mCellMessage")).getVisibility() == View.GONE);
    }

    @Test
    public void cancelAnsweredYesDeletesTheTmpAndClosesBothScreens() throws Exception {
        AppDelegate game = start(true);
        LauncherDownloaderActivity s = screen();
        File tmp = obb("gamedata.obb.tmp");
        waitFor(() -> tmp.length() > 0);
        ((ViewGroup) getField(s, "mDashboard")).getChildAt(1).performClick();
        waitFor(() -> state(s) == 7);
        // Answering yes deletes the temp file and closes both screens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(!tmp.exists() && s.isFinishing() && game.isFinishing());
    }

    @Test
    public void presentFileStartsTheGameAndBadAssetsStartNothing() throws Exception {
        File f = obb("gamedata.obb");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), DATA);
        // With the file already present, no launcher screen is started and the path is set
        // directly.
        JNILib.home_launcher = true;
        AppDelegate game = startGame();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(f.getPath(), JNILib.apkFilePath);
        for (String asset : new String[] {"no_size_infos.txt", "unknown_key_infos.txt"}) {
            // The static URI and size are reset so that each asset is read on its own. A missing
            // size or an unknown key still returns true, but starts nothing.
            LauncherDownloaderActivity.mUri = "";
            LauncherDownloaderActivity.mSizeInBytes = -1;
            assertTrue(LauncherDownloaderActivity.startDownloadIfRequired(game, AppDelegate.class, asset));
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}

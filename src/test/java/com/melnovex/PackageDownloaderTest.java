/*
 * Runs the download activity against a local HTTP server and checks that one button click fetches
 * a data file, resumes a partial one, and reports network failures with toasts. The server answers
 * /data with a fixed 5000-byte body, honouring a Range header, and any other path with the data
 * URL and locationStatus. Each request is logged in got with its Range header, and marked when it
 * arrived before the click had returned. downloaded checks the files left in the download
 * directory and that the game activity was started.
 */
package com.melnovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melnovex.Extern.PackageDownloader.PackageDownloader;
import com.melnovex.HdOv3.AppDelegate;
import com.melnovex.hiddenobjectresources.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PackageDownloaderTest extends GameTestBase {
    private static final String DATA_URL = "http://127.0.0.1:" + PACKAGE_PORT + "/data";
    private final byte[] data = new byte[5000];
    /**
     * A Vector because the server thread adds to it while the test thread reads it.
     */
    private final List<String> got = new Vector<>();
    /**
     * Status for every path other than /data; a test sets 404 to make the location lookup fail.
     */
    private int locationStatus = 200;
    private boolean acceptRanges = true;
    /** Counted down once the button's click has returned: the click reads nothing from the network. */
    private final CountDownLatch clicked = new CountDownLatch(1);
    private File dir;

    @Before
    public void server() throws Exception {
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        serve(PACKAGE_PORT).createContext("/", x -> {
            String range = x.getRequestHeaders().getFirst("Range");
            boolean afterTheClick;
            try {
                // A request sent from inside the click blocks the click, so the latch is never
                // counted down and the wait times out after two seconds, tagging the entry.
                afterTheClick = clicked.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            got.add(x.getRequestURI().getPath() + " " + range + (afterTheClick ? "" : " during the click"));
            byte[] body = DATA_URL.getBytes();
            int status = locationStatus;
            if (x.getRequestURI().getPath().equals("/data")) {
                // Every non-digit is dropped, so "bytes=1200-" gives 1200 and the body starts at
                // byte 1200.
                int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                body = Arrays.copyOfRange(data, from, data.length);
                if (acceptRanges) {
                    x.getResponseHeaders().add("Accept-Ranges", "bytes");
                }
                // A ranged request gets 206 with the rest of the file; without Range the whole
                // file comes back with 200.
                status = range == null ? 200 : 206;
            }
            x.sendResponseHeaders(status, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        startGame();
        // Deleting the download directory keeps files from an earlier test from looking like a
        // partial download.
        PackageDownloader.deleteFullPath();
        dir = new File(PackageDownloader.getFullFilePath());
    }

    private PackageDownloader clickDownload() {
        PackageDownloader activity = Robolectric.buildActivity(PackageDownloader.class).setup().get();
        assertTrue(activity.findViewById(R.id.button1).performClick());
        // Counted only after performClick returns, so requests made during the click itself are
        // marked.
        clicked.countDown();
        return activity;
    }

    private void downloaded(PackageDownloader activity) throws Exception {
        // The download ends by asking for the next activity, which must be the game.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(AppDelegate.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity().getComponent().getClassName());
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "data.apk").toPath()));
        assertEquals(DATA_URL, new String(Files.readAllBytes(new File(dir, "dpath").toPath())));
        // dcompleted holds the total length as four big-endian bytes: 5000 gives 00 00 13 88.
        assertArrayEquals(ByteBuffer.allocate(4).putInt(data.length).array(), Files.readAllBytes(new File(dir, "dcompleted").toPath()));
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && activity.isFinishing());
        // The progress dialog was shown and has been removed by the time the downloader finishes.
        assertNull(shadowOf(activity).getDialogById(PackageDownloader.DIALOG_DOWNLOAD_PROGRESS));
    }

    @Test
    public void theButtonDownloadsTheDataThenStartsTheGame() throws Exception {
        downloaded(clickDownload());
        // The location is fetched first, then the data URL it returns, both without Range and
        // neither during the click.
        assertEquals(Arrays.asList("/location null", "/data null"), got);
    }

    @Test
    public void aPartialDownloadOfTheSameUrlIsResumed() throws Exception {
        // a server may honour the range without saying that it accepts ranges
        for (boolean header : new boolean[] {true, false}) {
            acceptRanges = header;
            got.clear();
            dir.mkdirs();
            // 1200 bytes of the same data, with dpath naming the same URL, stand for an
            // interrupted download, so the request must ask only for the rest.
            Files.write(new File(dir, "data.apk").toPath(), Arrays.copyOf(data, 1200));
            Files.write(new File(dir, "dpath").toPath(), DATA_URL.getBytes());
            downloaded(clickDownload());
            assertEquals(Arrays.asList("/location null", "/data bytes=1200-"), got);
        }
    }

    @Test
    public void noNetworkOrAnUnknownLocationIsToldToTheUser() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = network.getActiveNetworkInfo();
        // With no active network the click shows a toast and sends no request.
        shadowOf(network).setActiveNetworkInfo(null);
        clickDownload();
        assertEquals(app.getString(R.string.launcher_error_text_no_conn), ShadowToast.getTextOfLatestToast());
        assertTrue(got.isEmpty());
        shadowOf(network).setActiveNetworkInfo(active);
        // A failing location lookup is reported with the try-again toast, and /data is never
        // requested.
        locationStatus = 404;
        clickDownload();
        waitFor(() -> app.getString(R.string.launcher_error_text_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("/location null"), got);
    }
}

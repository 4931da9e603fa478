/*
 * Names the expansion file, for example main.3.com.melnovex.hiddenobjectresources.obb for version
 * 3, and checks whether it is already on the device. If it is, JNILib.EXPANSION_FILE_CALLBACK
 * hears that the data is ready and the activity closes. Otherwise a status TextView is shown and
 * the licence check runs, answering through allow or dontAllow. allow stores the URL in JNILib,
 * starts LauncherDownloaderService when needed and connects a client stub. The service then
 * reports state and progress back to this activity, which rewrites the text, and on
 * STATE_COMPLETED reports the data ready and finishes.
 */
package com.melnovex.Extern.sdk_googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;
import android.widget.TextView;

import com.galdafen.launcher.LauncherDownloaderService;
import com.google.android.vending.custom.downloader.DownloadProgressInfo;
import com.google.android.vending.custom.downloader.DownloaderClientMarshaller;
import com.google.android.vending.custom.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.custom.downloader.Helpers;
import com.google.android.vending.custom.downloader.IDownloaderClient;
import com.google.android.vending.custom.downloader.IStub;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.melnovex.JNILib;

/**
 * The Google Play start: the expansion file main.<version>.<package>.obb, once delivered, is handed
 * to AppDelegate; else Google Play's licence check runs and, when it allows, the file comes
 * through the download library and LauncherDownloaderService as the home launcher's does.
 */
public class GooglePlayDownloaderActivity extends Activity implements IDownloaderClient, LicenseCheckerCallback {
    private static final String LOG_TAG = "GooglePlayDownloader";

    private TextView mStatusText;
    private LicenseChecker mChecker;
    private IStub mDownloaderClientStub;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Helpers.setLocalizedMessages(this);
        // The name must be set before the presence check and before allow, which hands it to the
        // download service as the target file.
        JNILib.EXPANSION_FILENAME = "main." + JNILib.googleplay_apk_file_version + "." + getPackageName() + ".obb";
        // The file is checked against googleplay_apk_file_size, so a file of another length counts
        // as not delivered.
        if (Helpers.doesFileExist(this, JNILib.EXPANSION_FILENAME, JNILib.googleplay_apk_file_size, false)) {
            JNILib.EXPANSION_FILE_CALLBACK.onExpansionFileDataReady();
            finish();
            // Returning here means neither mChecker nor mDownloaderClientStub is ever made, which
            // is why onDestroy checks both for null.
            return;
        }
        mStatusText = new TextView(this);
        mStatusText.setText(Helpers.getDownloaderStringFromState(STATE_CONNECTING));
        setContentView(mStatusText);
        // The answer arrives later on this object, in allow or dontAllow.
        mChecker = new LicenseChecker(this, JNILib.google_play_base64_key);
        mChecker.checkAccess(this);
    }

    @Override
    protected void onDestroy() {
        // mChecker is still null when the file was found at start.
        if (mChecker != null) {
            mChecker.onDestroy();
        }
        // mDownloaderClientStub is null until allow has run, for example after a refused licence.
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onDestroy();
    }

    public void allow(String expansionUrl) {
        JNILib.EXPANSION_URL = expansionUrl;
        JNILib.gotExpansionURL = true;
        // The intent points back at this same activity and goes to the download service along with
        // the URL, size and file name.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
                    LauncherDownloaderService.class, expansionUrl, JNILib.googleplay_apk_file_size,
                    JNILib.EXPANSION_FILENAME);
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is only logged; the stub below is still created and connected.
            Log.e(LOG_TAG, "Cannot find own package: " + e);
        }
        // The stub must be stored before connect, because onServiceConnected reads it to give the
        // service its messenger.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, LauncherDownloaderService.class);
        mDownloaderClientStub.connect(this);
    }

    public void dontAllow() {
        mStatusText.setText(Helpers.getDownloaderStringFromState(STATE_FAILED_UNLICENSED));
    }

    public void onServiceConnected(Messenger m) {
        // Registering the stub's messenger with the service is what makes state and progress
        // messages reach the two methods below.
        DownloaderServiceMarshaller.CreateProxy(m).onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    public void onDownloadStateChanged(int newState) {
        mStatusText.setText(Helpers.getDownloaderStringFromState(newState));
        // Other states only change the text; the game is told only on completion.
        if (newState == STATE_COMPLETED) {
            JNILib.EXPANSION_FILE_CALLBACK.onExpansionFileDataReady();
            finish();
        }
    }

    public void onDownloadProgress(DownloadProgressInfo progress) {
        mStatusText.setText(Helpers.getDownloadProgressString(progress.mOverallProgress, progress.mOverallTotal));
    }
}

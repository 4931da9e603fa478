/*
 * Stand-in (small working replacement) for the download library's notification: it shows the
 * download's state and progress, opens the download screen through the PendingIntent that the
 * screen built, and sets downloadFinished when the download completes.
 */
package com.google.android.vending.custom.downloader.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.google.android.vending.custom.downloader.DownloadProgressInfo;
import com.google.android.vending.custom.downloader.Helpers;
import com.google.android.vending.custom.downloader.IDownloaderClient;

public class V3CustomNotification {
    public static boolean downloadFinished = false;

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "download";

    private final Context mContext;
    private final PendingIntent mContentIntent;
    private final NotificationManager mNotificationManager;
    private int mState = IDownloaderClient.STATE_IDLE;
    private DownloadProgressInfo mProgress;

    public V3CustomNotification(Context context, PendingIntent contentIntent) {
        mContext = context;
        mContentIntent = contentIntent;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    Helpers.sMessages[IDownloaderClient.STATE_DOWNLOADING], NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void onDownloadStateChanged(int newState) {
        mState = newState;
        downloadFinished = newState == IDownloaderClient.STATE_COMPLETED;
        show();
    }

    public void onDownloadProgress(DownloadProgressInfo progress) {
        mProgress = progress;
        show();
    }

    private void show() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(mContext, CHANNEL_ID) : new Notification.Builder(mContext);
        builder.setContentTitle(Helpers.getDownloaderStringFromState(mState))
                .setContentIntent(mContentIntent)
                .setOnlyAlertOnce(true)
                .setSmallIcon(downloadFinished ? android.R.drawable.stat_sys_download_done
                        : android.R.drawable.stat_sys_download);
        if (mProgress != null) {
            builder.setContentText(Helpers.getDownloadProgressString(mProgress.mOverallProgress, mProgress.mOverallTotal))
                    .setProgress((int) (mProgress.mOverallTotal >> 8), (int) (mProgress.mOverallProgress >> 8), false);
        }
        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}

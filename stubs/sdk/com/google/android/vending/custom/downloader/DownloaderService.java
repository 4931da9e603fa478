/*
 * Stand-in (small working replacement) for the download library's service. Started with a uri,
 * a file name, a size and the PendingIntent of the download screen, it downloads the uri over
 * HTTP into <obb folder>/<name>.tmp on its own thread, resumes a present .tmp with a Range
 * request and renames it to <name> when it is whole. It answers DownloaderServiceMarshaller's
 * requests and reports the state and the progress to its client and to the notification.
 */
package com.google.android.vending.custom.downloader;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.vending.custom.downloader.impl.V3CustomNotification;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class DownloaderService extends Service {
    static final String EXTRA_URI = "downloader.uri";
    static final String EXTRA_FILE_NAME = "downloader.file_name";
    static final String EXTRA_SIZE = "downloader.size";
    static final String EXTRA_PENDING_INTENT = "downloader.pending_intent";

    private static final String TAG = "DownloaderService";
    private static final long PROGRESS_INTERVAL_MS = 200;

    private String mUri;
    private String mFileName;
    private long mSize;
    private int mFlags;
    private V3CustomNotification mNotification;
    private Messenger mClient;
    private int mState = IDownloaderClient.STATE_IDLE;
    private DownloadProgressInfo mProgress;
    /** The running download, or null; guarded by this service, as the state is. */
    private Thread mThread;
    private boolean mPauseRequested;

    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_PAUSE_DOWNLOAD:
                    requestPause();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    startDownloadThread();
                    break;
                case DownloaderServiceMarshaller.MSG_SET_DOWNLOAD_FLAGS:
                    mFlags = msg.arg1;
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    onClientUpdated(msg.replyTo);
                    break;
            }
        }
    });

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_URI)) {
            mUri = intent.getStringExtra(EXTRA_URI);
            mFileName = intent.getStringExtra(EXTRA_FILE_NAME);
            mSize = intent.getLongExtra(EXTRA_SIZE, 0);
            mNotification = new V3CustomNotification(this,
                    (PendingIntent) intent.getParcelableExtra(EXTRA_PENDING_INTENT));
            startDownloadThread();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    /** A new client gets the current progress and state at once. */
    private synchronized void onClientUpdated(Messenger client) {
        mClient = client;
        if (mProgress != null) {
            sendToClient(DownloaderClientMarshaller.MSG_ON_DOWNLOAD_PROGRESS, 0, mProgress);
        }
        sendToClient(DownloaderClientMarshaller.MSG_ON_DOWNLOAD_STATE_CHANGED, mState, null);
    }

    private synchronized void startDownloadThread() {
        mPauseRequested = false;
        if (mThread == null && mUri != null) {
            mThread = new Thread(new Runnable() {
                public void run() {
                    int state = download();
                    synchronized (DownloaderService.this) {
                        if (mThread == Thread.currentThread()) {
                            mThread = null;
                            setState(state);
                        }
                    }
                }
            }, TAG);
            mThread.start();
        }
    }

    private synchronized void requestPause() {
        mPauseRequested = mThread != null;
    }

    /** Called by the download thread after each chunk: on a pause request the thread ends there. */
    private synchronized boolean shouldStop() {
        if (mPauseRequested) {
            mThread = null;
            setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
        }
        return mPauseRequested;
    }

    private synchronized void setState(int state) {
        mState = state;
        mNotification.onDownloadStateChanged(state);
        sendToClient(DownloaderClientMarshaller.MSG_ON_DOWNLOAD_STATE_CHANGED, state, null);
    }

    private synchronized void setProgress(DownloadProgressInfo progress) {
        mProgress = progress;
        mNotification.onDownloadProgress(progress);
        sendToClient(DownloaderClientMarshaller.MSG_ON_DOWNLOAD_PROGRESS, 0, progress);
    }

    private void sendToClient(int what, int arg1, Object obj) {
        if (mClient != null) {
            try {
                mClient.send(Message.obtain(null, what, arg1, 0, obj));
            } catch (RemoteException e) {
                mClient = null;
            }
        }
    }

    /** The state that stops the download before it connects, or STATE_DOWNLOADING to go on. */
    private int checkNetworkAndStorage() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE;
        }
        if (network.getType() != ConnectivityManager.TYPE_WIFI) {
            if (network.isRoaming()) {
                return IDownloaderClient.STATE_PAUSED_ROAMING;
            }
            if ((mFlags & IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
                return IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION;
            }
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE;
        }
        return IDownloaderClient.STATE_DOWNLOADING;
    }

    /** Runs on the download thread; returns the state that it ends in. */
    private int download() {
        setState(IDownloaderClient.STATE_CONNECTING);
        int check = checkNetworkAndStorage();
        if (check != IDownloaderClient.STATE_DOWNLOADING) {
            return check;
        }
        File folder = Helpers.getSaveFilePath(this);
        folder.mkdirs();
        File tmp = new File(folder, mFileName + ".tmp");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(mUri).openConnection();
            long start = tmp.length();
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                Log.w(TAG, mUri + " answered " + code);
                return IDownloaderClient.STATE_FAILED_FETCHING_URL;
            }
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                start = 0;
            }
            long length = connection.getContentLength();
            long total = length < 0 ? mSize : start + length;
            setState(IDownloaderClient.STATE_DOWNLOADING);

            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(tmp, start > 0);
            byte[] buffer = new byte[8192];
            long progress = start;
            long startTime = SystemClock.uptimeMillis();
            long lastReport = 0;
            int count;
            try {
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    progress += count;
                    long now = SystemClock.uptimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        setProgress(progressInfo(total, progress, start, now - startTime));
                    }
                    if (shouldStop()) {
                        return IDownloaderClient.STATE_PAUSED_BY_REQUEST;
                    }
                }
            } finally {
                output.close();
                input.close();
            }
            if (progress != total) {
                Log.w(TAG, mUri + " ended at " + progress + " of " + total + " bytes");
                return IDownloaderClient.STATE_FAILED;
            }
            setProgress(progressInfo(total, progress, start, SystemClock.uptimeMillis() - startTime));
            if (!tmp.renameTo(new File(folder, mFileName))) {
                return IDownloaderClient.STATE_FAILED;
            }
            stopSelf();
            return IDownloaderClient.STATE_COMPLETED;
        } catch (IOException e) {
            Log.w(TAG, mUri + ": " + e);
            return IDownloaderClient.STATE_FAILED;
        }
    }

    private static DownloadProgressInfo progressInfo(long total, long progress, long start, long elapsedMs) {
        float speed = elapsedMs > 0 ? (float) (progress - start) / elapsedMs : 0;
        long remaining = speed > 0 ? (long) ((total - progress) / speed) : 0;
        return new DownloadProgressInfo(total, progress, remaining, speed);
    }
}

/*
 * Stand-in (small working replacement) for the download library's client side: the stub that
 * binds a client to DownloaderService and turns the service's messages into the client's calls
 * on the main thread, and the start of the service when the file is not there yet.
 */
package com.google.android.vending.custom.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 1;

    static final int MSG_ON_DOWNLOAD_STATE_CHANGED = 10;
    static final int MSG_ON_DOWNLOAD_PROGRESS = 11;

    public static IStub CreateStub(final IDownloaderClient client, final Class<?> serviceClass) {
        return new IStub() {
            private boolean mBound = false;

            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_ON_DOWNLOAD_STATE_CHANGED) {
                        client.onDownloadStateChanged(msg.arg1);
                    } else if (msg.what == MSG_ON_DOWNLOAD_PROGRESS) {
                        client.onDownloadProgress((DownloadProgressInfo) msg.obj);
                    }
                }
            });

            private final ServiceConnection mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    client.onServiceConnected(new Messenger(service));
                }

                public void onServiceDisconnected(ComponentName className) {
                }
            };

            public Messenger getMessenger() {
                return mMessenger;
            }

            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, serviceClass), mConnection, Context.BIND_AUTO_CREATE);
            }

            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }

    /**
     * Starts the service for the file named by the uri's last segment, unless that file is already
     * complete. NameNotFoundException is part of the signature that the callers catch.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass, String uri, long size) throws NameNotFoundException {
        return startDownloadServiceIfRequired(context, notificationClient, serviceClass, uri, size,
                uri.substring(uri.lastIndexOf('/') + 1));
    }

    /** The same, saving the download under the given file name. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass, String uri, long size, String fileName) throws NameNotFoundException {
        if (Helpers.doesFileExist(context, fileName, size, true)) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(DownloaderService.EXTRA_URI, uri);
        intent.putExtra(DownloaderService.EXTRA_FILE_NAME, fileName);
        intent.putExtra(DownloaderService.EXTRA_SIZE, size);
        intent.putExtra(DownloaderService.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }
}

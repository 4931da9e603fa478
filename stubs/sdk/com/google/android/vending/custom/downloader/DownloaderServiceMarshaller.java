/*
 * Stand-in (small working replacement) for the download library's service proxy: it sends a
 * client's requests to DownloaderService through the service's messenger.
 */
package com.google.android.vending.custom.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        return new IDownloaderService() {
            private void send(int what, int arg1, Messenger replyTo) {
                Message msg = Message.obtain(null, what, arg1, 0);
                msg.replyTo = replyTo;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.w("DownloaderService", "request " + what + " not sent: " + e);
                }
            }

            public void requestPauseDownload() {
                send(MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            public void requestContinueDownload() {
                send(MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            public void setDownloadFlags(int flags) {
                send(MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            public void onClientUpdated(Messenger clientMessenger) {
                send(MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }
        };
    }
}

/*
 * Stand-in (small working replacement) for the download library's service interface: the requests
 * that a client sends to DownloaderService through DownloaderServiceMarshaller's proxy.
 */
package com.google.android.vending.custom.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    /** Lets the download go on over a network that is not Wi-Fi. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    /** Tells the service where to send the state and the progress. */
    void onClientUpdated(Messenger clientMessenger);
}

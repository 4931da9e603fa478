/*
 * Stand-in (small working replacement) for the download library's client stub: the client's end
 * of the connection to DownloaderService, made by DownloaderClientMarshaller.CreateStub.
 */
package com.google.android.vending.custom.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}

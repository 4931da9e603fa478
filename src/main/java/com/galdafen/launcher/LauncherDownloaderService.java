package com.galdafen.launcher;

import com.google.android.vending.custom.downloader.DownloaderService;

/**
 * The launcher's download service: the download library's service, declared under the launcher's
 * name in the manifest.
 */
public class LauncherDownloaderService extends DownloaderService {
}

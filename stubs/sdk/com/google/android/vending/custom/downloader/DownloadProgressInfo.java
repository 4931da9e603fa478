/*
 * Stand-in (small working replacement) for the download library's progress report.
 */
package com.google.android.vending.custom.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    /** In milliseconds. */
    public long mTimeRemaining;
    /** In bytes per millisecond. */
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}

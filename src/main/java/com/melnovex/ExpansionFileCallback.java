package com.melnovex;

/**
 * Told by the launchers when the expansion data must be fetched again or is ready to use.
 */
public interface ExpansionFileCallback {
    /**
     * Called when the expansion data held so far must be dropped before it is fetched again.
     */
    void onExpansionFileCleanPrevious();

    /**
     * GooglePlayDownloaderActivity calls this and then finishes, both on a delivered file and on a
     * completed download.
     */
    void onExpansionFileDataReady();
}

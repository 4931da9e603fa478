/*
 * Plain stand-in for Google Play licensing (a licence server, not rebuilt): the answer of a
 * licence check.
 */
package com.google.android.vending.licensing;

/**
 * Google Play's own callback passes an int reason to allow and dontAllow and adds
 * applicationError.
 */
public interface LicenseCheckerCallback {
    /** Licensed; the answer names the expansion file's URL. */
    void allow(String expansionUrl);

    void dontAllow();
}

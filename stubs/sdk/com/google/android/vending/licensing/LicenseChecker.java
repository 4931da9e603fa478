/*
 * Plain stand-in for Google Play licensing (a licence server, not rebuilt). It always refuses:
 * checkAccess answers dontAllow later on the main thread, whatever the key.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The key is ignored here; Google's LicenseChecker throws IllegalArgumentException on a key it
     * cannot decode.
     */
    public LicenseChecker(Context context, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.dontAllow();
            }
        });
    }

    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}

/*
 * Plain stand-in for the T store's billing SDK (a billing service, not rebuilt). It answers the
 * listener later on the main thread, unpaid: a failed purchase, nothing to restore. Only a test's
 * own call to setPaidForTests changes that.
 */
package com.tstore.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TStoreBilling {
    public interface Listener {
        /** True when the item is bought (purchase) or owned (restore). */
        void onResult(boolean paid);
    }

    private static boolean sPaid = false;

    public static void setPaidForTests(boolean paid) {
        sPaid = paid;
    }

    public static void purchase(Activity activity, String productId, Listener listener) {
        answer(listener);
    }

    public static void restore(Activity activity, String productId, Listener listener) {
        answer(listener);
    }

    private static void answer(final Listener listener) {
        final boolean paid = sPaid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onResult(paid);
            }
        });
    }
}

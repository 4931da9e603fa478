package com.melnovex.Extern.sdk_tstore;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.melnovex.JNILib;
import com.tstore.billing.TStoreBilling;

/**
 * Started by JNILib for the T store: buys the buyfull item when tstore_inAppPurchase is set, or
 * restores it when tstore_inAppPurchaseResume is, clears that flag, tells the engine and finishes.
 */
public class TStoreInApp extends Activity implements TStoreBilling.Listener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String item = JNILib.getPackageName() + ".buyfull";
        // Each flag is cleared before billing starts, so a second onCreate finishes instead of
        // buying or restoring again.
        if (JNILib.tstore_inAppPurchase) {
            JNILib.tstore_inAppPurchase = false;
            TStoreBilling.purchase(this, item, this);
        } else if (JNILib.tstore_inAppPurchaseResume) {
            JNILib.tstore_inAppPurchaseResume = false;
            TStoreBilling.restore(this, item, this);
        } else {
            finish();
        }
    }

    public void onResult(boolean paid) {
        Log.w("inapp", "TStore: " + (paid ? "bought" : "failed"));
        if (paid) {
            JNILib.OnInternalEvent(13L, 0L);
        } else {
            JNILib.OnInternalEvent(14L, 1L);
        }
        // The engine is told before the activity closes, whether paid or not.
        finish();
    }
}

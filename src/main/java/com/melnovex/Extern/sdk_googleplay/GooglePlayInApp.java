/*
 * Wraps an IabHelper built with the Play key. initiatePurchaseRequest starts the flow on
 * JNILib.ACTIVITY with request code 10001. The result comes back through handleInAppActivityResult
 * into the helper, which then calls onIabPurchaseFinished. onShutDown disposes of the helper.
 */
package com.melnovex.Extern.sdk_googleplay;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.melnovex.JNILib;

/**
 * Google Play's store for JNILib: buys (or, for an item already owned, restores) through IabHelper
 * and tells the engine with OnInternalEvent(13, 0) or (14, 1).
 */
public class GooglePlayInApp implements IabHelper.OnIabPurchaseFinishedListener {
    static final int PURCHASE_REQUEST_CODE = 10001;

    private final IabHelper mHelper;

    public GooglePlayInApp(Context context) {
        mHelper = new IabHelper(context, JNILib.google_play_base64_key);
    }

    public void initiatePurchaseRequest(String sku) {
        mHelper.launchPurchaseFlow(JNILib.ACTIVITY, sku, PURCHASE_REQUEST_CODE, this);
    }

    public void onIabPurchaseFinished(int response, String sku) {
        Log.w("inapp", "Google Play: " + sku + " answered " + response);
        // An item already owned counts the same as a new purchase. Any other response, whatever
        // its code, sends the failure event.
        if (response == IabHelper.BILLING_RESPONSE_RESULT_OK
                || response == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            JNILib.OnInternalEvent(13L, 0L);
        } else {
            JNILib.OnInternalEvent(14L, 1L);
        }
    }

    public void onShutDown() {
        mHelper.dispose();
    }

    public boolean handleInAppActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the activity result to the helper and returns its answer.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}

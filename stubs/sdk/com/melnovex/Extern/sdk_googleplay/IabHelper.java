/*
 * Plain stand-in for Google Play's in-app billing helper (a billing service, not rebuilt). A
 * purchase goes to Google Play's purchase screen and its answer comes back as the activity's
 * result through handleActivityResult; where that screen can't start, the answer is at once a
 * failed purchase. Nothing here answers paid by itself.
 */
package com.melnovex.Extern.sdk_googleplay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /** The extra of the purchase screen's result that holds one of the codes above. */
    public static final String RESPONSE_CODE = "RESPONSE_CODE";

    static final String VENDING_PACKAGE = "com.android.vending";
    static final String BILLING_SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(int response, String sku);
    }

    private int mRequestCode;
    private String mSku;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /** True when the device has Google Play's billing service. */
    public static boolean isBillingAvailable(Context context) {
        Intent intent = new Intent(BILLING_SERVICE_ACTION).setPackage(VENDING_PACKAGE);
        return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    }

    /**
     * The key is ignored here; Google's sample IabHelper verifies each purchase's signature with
     * it.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * No startSetup call is needed here, unlike Google's sample IabHelper, which throws
     * IllegalStateException before setup.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        mRequestCode = requestCode;
        mSku = sku;
        mPurchaseListener = listener;
        try {
            act.startActivityForResult(new Intent(PURCHASE_ACTION).setPackage(VENDING_PACKAGE)
                    .putExtra("ITEM_ID", sku), requestCode);
        } catch (ActivityNotFoundException e) {
            handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        }
    }

    /** True when it was the purchase's result, which then goes to the purchase's listener. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        int response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        if (resultCode == Activity.RESULT_OK && data != null) {
            response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(response, mSku);
        return true;
    }

    public void dispose() {
        mPurchaseListener = null;
    }
}

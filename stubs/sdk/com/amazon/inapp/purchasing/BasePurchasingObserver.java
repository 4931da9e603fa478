/*
 * Plain stand-in for Amazon's in-app purchasing SDK (a billing service, not rebuilt): the observer
 * that PurchasingManager answers.
 */
package com.amazon.inapp.purchasing;

import android.content.Context;

public class BasePurchasingObserver {
    public BasePurchasingObserver(Context context) {
    }

    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
    }

    public void onItemDataResponse(ItemDataResponse itemDataResponse) {
    }
}

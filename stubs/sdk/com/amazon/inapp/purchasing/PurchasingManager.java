/*
 * Plain stand-in for Amazon's in-app purchasing SDK (a billing service, not rebuilt). It answers
 * the registered observer later on the main thread, unpaid: a failed purchase, and item data
 * without the item. Only a test's own call to setPaidForTests changes that.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PurchasingManager {
    private static BasePurchasingObserver sObserver;
    private static boolean sPaid = false;

    public static void setPaidForTests(boolean paid) {
        sPaid = paid;
    }

    public static void registerObserver(BasePurchasingObserver observer) {
        sObserver = observer;
    }

    /**
     * This stub returns nothing, unlike Amazon's PurchasingManager, which returns the request id
     * that its answer carries.
     */
    public static void initiatePurchaseRequest(String sku) {
        final BasePurchasingObserver observer = sObserver;
        final PurchaseResponse response = new PurchaseResponse(sPaid
                ? PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL : PurchaseResponse.PurchaseRequestStatus.FAILED);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                observer.onPurchaseResponse(response);
            }
        });
    }

    public static void initiateItemDataRequest(Set<String> skus) {
        final BasePurchasingObserver observer = sObserver;
        final Map<String, Item> items = new HashMap<String, Item>();
        if (sPaid) {
            for (String sku : skus) {
                items.put(sku, new Item());
            }
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                observer.onItemDataResponse(new ItemDataResponse(items));
            }
        });
    }
}

/*
 * Plain stand-in for Amazon's in-app purchasing SDK: the answer to a purchase request.
 */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED }

    private final PurchaseRequestStatus mStatus;

    PurchaseResponse(PurchaseRequestStatus status) {
        mStatus = status;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return mStatus;
    }
}

/*
 * Bridges store purchase callbacks to native code. The constructor registers the object as the
 * purchasing observer. Each callback maps to event 13 with 0 on success, or 14 with 1 on failure.
 */
package com.melnovex.Extern.sdk_amazon;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.melnovex.JNILib;

public class AmazonInApp extends BasePurchasingObserver
{
	public AmazonInApp() 
	{
		// Uses the window context held by JNILib, so that window must exist before construction.
		super(JNILib.window.getContext());
		PurchasingManager.registerObserver(this);
	}
	
	@Override//Initiate Purchase callback
	public void onPurchaseResponse(PurchaseResponse purchaseResponse)
    {
        if (purchaseResponse.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL)
        {
        	JNILib.OnInternalEvent(13L, 0L);
        }
        else
        {
        	JNILib.OnInternalEvent(14L, 1L);
        }
    }
	@Override//Item data callback
	public void onItemDataResponse(ItemDataResponse itemDataResponse) 
	{
		// Success depends only on whether an item keyed "<package>.buyfull" is present in the
		// returned data.
		Item sku = itemDataResponse.getItemData().get(JNILib.getPackageName() + ".buyfull");
		if(sku == null)
	    {
			JNILib.OnInternalEvent(14L, 1L);//sku is null so failed
		}
		else
		{
			JNILib.OnInternalEvent(13L, 0L);
		}
    }
}

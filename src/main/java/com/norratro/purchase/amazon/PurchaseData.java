package com.norratro.purchase.amazon;

import android.content.Intent;

import com.amazon.inapp.purchasing.PurchaseResponse;

/**
 * Store the purchase data.
 * Kept so that sending it to the ggee server can be retried.
 */
public class PurchaseData {
	public PurchaseResponse purchaseResponse = null;
	/**
	 * paymentId at the time of purchase; matching it with the current one is what marks the
	 * current billing.
	 */
	public String paymentId;
	public Intent intent;
	
	/**
	 * The constructor method.
	 * @param purchaseresponse amazon purchase data
	 * @param paymentId payment id from Ggee.
	 * @param intent request data from user app
	 */
	public PurchaseData(PurchaseResponse purchaseresponse,String paymentId, Intent intent ) {
		this.purchaseResponse = purchaseresponse; 
		this.paymentId = paymentId;
		this.intent = intent;
	}

}

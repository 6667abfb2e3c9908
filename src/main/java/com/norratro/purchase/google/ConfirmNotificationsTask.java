/*
 * Sends a CONFIRM_NOTIFICATIONS request for a single notification id and, for a purchase in the
 * current billing flow, builds a Message with the outcome. The long constructor supplies the item
 * code, coin balance, current-billing flag and purchase state that decide whether a message is
 * built. The short constructor leaves currentBilling false, so no message is ever built. The
 * request is registered under the reply's REQUEST_ID in every case.
 */
package com.norratro.purchase.google;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.norratro.utils.android.Logger;
import com.android.vending.billing.IMarketBillingService;

public class ConfirmNotificationsTask extends BillingRequest {
	private boolean currentBilling = false;
	private final String notifyId;
	private PurchaseState purchaseState;

	private String itemCode;
	private String coinBalance;

	public ConfirmNotificationsTask(Context context, int requestCode, String notifyId) {
		super(context, requestCode);
		this.notifyId = notifyId;
	}

	public ConfirmNotificationsTask(Context context, int requestCode, String notifyId, String itemCode, String coinBalance, boolean currentBilling, PurchaseState purchaseState) {
		super(context, requestCode);
		this.notifyId = notifyId;
		this.itemCode = itemCode;
		this.coinBalance = coinBalance;
		this.currentBilling = currentBilling;
		this.purchaseState = purchaseState;
	}

	@Override
	protected Message executeRequest(IMarketBillingService billingService)
			throws RemoteException {
		Message msg = null;
		Logger.debug("run()");
		Bundle request = createRequestBundle("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", new String[] { notifyId });

		Bundle response = billingService.sendBillingRequest(request);
		InAppBillingResponseCode responseCode = getResponseCode(response);
		// The method returns null when currentBilling is false or the state is not PURCHASED, so
		// the caller has nothing to send.
		if(!currentBilling) {
			Logger.debug("mIsCurrentBilling=" + currentBilling);
		} else {
			if(PurchaseState.PURCHASED == purchaseState) {
				Logger.debug("Send result of the Web API.");
				// A code other than RESULT_OK clears the stored last notification id and sends the
				// raw reply in a message with what 8256.
				if(InAppBillingResponseCode.RESULT_OK != responseCode) {
					InAppBillingService.clearLastNotificationId();
					msg = Message.obtain(null, 8256);
					msg.setData(response);
				} else {
					// On RESULT_OK the message uses what 8196, and its data ends up holding the
					// itemCode and coinBalance passed to the constructor.
					msg = Message.obtain(null, 8196);
					msg.setData(response);

					Bundle bundle = new Bundle();
					bundle.putString("itemCode", itemCode);
					bundle.putString("coinBalance", coinBalance);
					msg.setData(bundle);
				}
			} else {
				Logger.debug("Do not send result of the Web API.");
			}
		}

		// Registration happens after every call, whatever its result, and uses -1 as the key when
		// the reply has no REQUEST_ID.
		RequestRegistry.register(getRequestId(response), this);
		return msg;
	}
}

package com.norratro.purchase.amazon;

import android.app.Activity;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.norratro.utils.android.Logger;

/**
 * Observes and responds to messages sent from Amazon.
 */
public class AmazonPurchaseObserver extends BasePurchasingObserver
{
	/**
	 * The purchase data not yet confirmed by the ggee server. Sending is retried once the user ID has been received.
	 */
	public static PurchaseData pendingPurchase = null;

	// userId request state
	private int userIdRequestState = 0;

	// userId
	String userId = null;
	
    private String purchaseRequestId = null;

	private AmazonInAppControl control;

    /**
     * Amazon Purchase class constructor.
     * Registers this observer with the PurchasingManager.
     * @param context activity requesting the purchase.
     */
    public AmazonPurchaseObserver(Activity context, AmazonInAppControl control)
    {
        // Each AmazonInAppControl built with an Activity creates and registers its own observer.
        super(context);
        this.control = control;
		PurchasingManager.registerObserver(this);
    }

    /**
     * Get userID from amazon.
     */
	public void requestUserId() {
		// State 1 means a request is in flight, so calls from onSdkAvailable and startPurchase do
		// not send a second one. 2 means received; 0 means none or failed.
		if (userId == null && userIdRequestState != 1) {
			PurchasingManager.initiateGetUserIdRequest();
			userIdRequestState = 1;
		}
	}

	/**
	 * Called when the Amazon SDK is available.
	 */
	@Override
	public void onSdkAvailable(final boolean isSandboxMode)
	{
	    // Asking early makes the user ID often known by the time startPurchase runs.
	    Logger.verbose("onSdkAvailable recieved: Response -" + isSandboxMode);

	    // request userId
	    requestUserId();
	}

	/**
	 * Receiving userID.
	 */
    @Override
    public void onGetUserIdResponse(final GetUserIdResponse response)
    {
		Logger.verbose( "onGetUserIdResponse recieved: Response -" + response);
		Logger.verbose( "RequestId:" + response.getRequestId());
		Logger.verbose( "IdRequestStatus:" + response.getUserIdRequestStatus() );

		if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
			userId = response.getUserId();
			userIdRequestState = 2;

			// When a pending purchase and a started purchase both exist, the retry runs and the
			// started purchase continues.
			if( pendingPurchase != null ) {

				// True here only selects the worker thread; CoinCharger decides retry versus
				// current billing by comparing paymentIds.
				control.runChargeCoin(pendingPurchase, true);

			}

			// continue purchase.
			switch (control.getPurchaseState()) {
			case 1:
                purchaseRequestId = PurchasingManager.initiatePurchaseRequest(control.productSku);
				break;
			default:
				break;
			}
		} else {
	    	Logger.verbose("onGetUserIdResponse: Unable to get user ID.");
	    	// Back to 0 so a later requestUserId can try again.
	    	userIdRequestState = 0;
	    	
			// With no purchase started, nothing is reported; with one started, the caller is told
			// the service is unavailable.
			switch (control.getPurchaseState()) {
			case 0:
				userId = null;
				break;
			case 1:
		    	control.sendResultCode(AmazonPurchaseResponseCode.RESULT_SERVICE_UNAVAILABLE.ordinal());
				break;
			default:
				break;
			}
    	}
    }

	/**
	 * Receiving the information of inApp item.(from Amazon,latest udpated)
	 */
    @Override
    public void onItemDataResponse(final ItemDataResponse itemDataResponse)
    {
        Logger.verbose("onItemDataResponse recieved");
        Logger.verbose( "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
        Logger.verbose( "ItemDataRequestId" + itemDataResponse.getRequestId());
    }

	/**
	 * Receiving the purchase information(from Amazon).
	 */
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
	{
		Logger.verbose("onPurchaseResponse recieved");
		Logger.verbose( "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());

		switch (purchaseResponse.getPurchaseRequestStatus()) {

		case SUCCESSFUL:
			// Only a successful purchase reaches the Ggee server. The other statuses report
			// straight to the handler and store no pending data.
			control.handlePurchaseResponse(purchaseResponse);
			break;
		case FAILED:
			Logger.verbose("Failed purchase for request" + this.userId);
			control.sendResultCode(AmazonPurchaseResponseCode.RESULT_ERROR.ordinal());
			break;
		case INVALID_SKU:
			Logger.verbose("Invalid Sku for request " + this.userId);
			control.sendResultCode(AmazonPurchaseResponseCode.RESULT_ITEM_UNAVAILABLE.ordinal());
			break;
		// Reported with the same code as INVALID_SKU.
		case ALREADY_ENTITLED:
			control.sendResultCode(AmazonPurchaseResponseCode.RESULT_ITEM_UNAVAILABLE.ordinal());
			break;
		}
	}

	/**
	 * Receiving the all of purchase data(from Amazon) (from first time purchase to latest purchase)
	 */
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse)
    {
        Logger.verbose("onPurchaseUpdatesRecived recieved: Response -" + purchaseUpdatesResponse );
        Logger.verbose("PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
        Logger.verbose("RequestID:" + purchaseUpdatesResponse.getRequestId());
    }


	/**
	 * Stores the ID of the current purchase request.
	 * @param purchaseRequestId
	 *            purchase request ID
	 */
    public void setPurchaseRequestId(String purchaseRequestId)
    {
        this.purchaseRequestId = purchaseRequestId;
    }
}

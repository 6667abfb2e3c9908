/*
 * Sends an item code and payment id with the access token, plus a hash flag when enabled; run()
 * checks both values, opens, then adds them in order.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.Logger;

public class PaymentRequest extends WebApiRequestBase
{
	private final String itemCode;

	private final String paymentId;

	private boolean hashEnabled;


	public PaymentRequest(Context context, String url, String accessToken,
			String itemCode, String paymentId)
	{
		super(context, url, accessToken);

		this.itemCode = itemCode;
		this.paymentId = paymentId;
	}

	public void setHashEnabled(boolean enabled)
	{
		hashEnabled = enabled;
	}

	public WebApiResultCode run()
	{
		Logger.debug("run()");

		// Both values must be non-null and non-empty, and the check runs before open().
		if ((null == itemCode) || (0 == itemCode.length()) || (null == paymentId)
				|| (0 == paymentId.length()))
		{
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode rc = open();
		if (WebApiResultCode.RESULT_OK != rc)
		{
			return rc;
		}


		addStringParam("itemCode", itemCode);

		addStringParam("paymentId", paymentId);

		// Sent only as true; when disabled no hash parameter is added.
		if (hashEnabled) {
			addStringParam("hash", Boolean.toString(true));
		}

		return execute();
	}

}

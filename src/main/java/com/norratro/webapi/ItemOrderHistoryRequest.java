/*
 * Asks for the order history of one item: run() requires an item code, opens with the access
 * token, then sends the code, an optional start date, the purchased-only flag and the hash flag.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.Logger;

public class ItemOrderHistoryRequest extends WebApiRequestBase
{
	private final String itemCode;

	private final boolean onlyPurchased;

	private String orderDateFrom;

	private boolean hashEnabled = false;

	public ItemOrderHistoryRequest(Context context, String url, String accessToken,
			String itemCode, String orderDateFrom, boolean onlyPurchased)
	{
		super(context, url, accessToken);

		this.itemCode = itemCode;
		this.onlyPurchased = onlyPurchased;
		this.orderDateFrom = orderDateFrom;
	}

	public void setHashEnabled(boolean enabled)
	{
		hashEnabled = enabled;
	}

	protected WebApiResultCode run()
	{
		Logger.debug("run()");

		if ((null == itemCode) || (0 == itemCode.length()))
		{
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode rc = open();
		if (WebApiResultCode.RESULT_OK != rc)
		{
			return rc;
		}


		addStringParam("itemCode", itemCode);

		// The start date is optional; a null or empty value omits the parameter entirely.
		if ((null != orderDateFrom) && (0 != orderDateFrom.length()))
		{
			addStringParam("orderDateFrom", orderDateFrom);
		}
		addStringParam("onlyPurchasedItem",Boolean.toString(onlyPurchased));

		// Unlike the other requests with a hash setter, hash is always sent here, as true or
		// false.
		addStringParam("hash", Boolean.toString(hashEnabled));

		return execute();

	}
}

/*
 * Sends an item code with the access token, an optional hash flag and a responseType of JSON;
 * run() validates the code, opens, then appends parameters in a fixed order.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.Logger;

public class ItemJsonRequest extends WebApiRequestBase
{
	private final String itemCode;

	private boolean hashEnabled;

	/**
	 * Starts true and has no setter in this class, so run() adds responseType=JSON on every call.
	 */
	private boolean jsonResponseType = true;

	public ItemJsonRequest(Context context, String url, String accessToken, String itemCode)
	{
		super(context, url, accessToken);

		this.itemCode = itemCode;
	}

	public void setHashEnabled(boolean enabled)
	{
		hashEnabled = enabled;
	}

	public WebApiResultCode run()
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

		// The hash parameter is sent only when enabled, as the string true; when disabled it is
		// left out rather than sent as false.
		if (hashEnabled) {
			addStringParam("hash", Boolean.toString(true));
		}

		if( jsonResponseType )
		{
			addStringParam("responseType", "JSON");
		}

		return execute();
	}
}

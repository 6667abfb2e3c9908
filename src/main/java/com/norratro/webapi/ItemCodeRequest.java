/*
 * Sends an item code with the access token: run() rejects a missing code before opening, then
 * open() adds the token and the code follows it as a second parameter.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.Logger;

public class ItemCodeRequest extends WebApiRequestBase
{
	private final String itemCode;

	public ItemCodeRequest(Context context, String url, String accessToken, String itemCode)
	{
		super(context, url, accessToken);

		this.itemCode = itemCode;
	}

	public WebApiResultCode run()
	{
		Logger.debug("run()");

		// Checked before open(), so a null or empty code fails with PARAMETER_ERROR without
		// creating a connection.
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

		return execute();
	}
}

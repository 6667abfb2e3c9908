/*
 * Sends an item code and a type string with the access token after checking both are non-empty;
 * the parameters follow the token as code, then type.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.Logger;

public class ItemTypeRequest extends WebApiRequestBase
{
	private final String itemCode;

	private final String type;


	public ItemTypeRequest(Context context, String url, String accessToken, String itemCode, String type)
	{
		super(context, url, accessToken);

		this.itemCode = itemCode;
		this.type = type;
	}

	public WebApiResultCode run()
	{
		Logger.debug("run()");

		// Both values are checked before open(), so either being null or empty returns
		// PARAMETER_ERROR with no connection made.
		if ((null == itemCode) || (0 == itemCode.length()) || (null == type)
				|| (0 == type.length()))
		{
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode rc = open();
		if (WebApiResultCode.RESULT_OK != rc)
		{
			return rc;
		}
		addStringParam("itemCode", itemCode);
		addStringParam("type", type);

		return execute();
	}
}

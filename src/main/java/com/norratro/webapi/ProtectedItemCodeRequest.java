/*
 * Sends an item code with the access token, as ItemCodeRequest does, but its run() is protected,
 * so only the package and subclasses can call it.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.Logger;

public class ProtectedItemCodeRequest extends WebApiRequestBase
{
	private final String itemCode;

	public ProtectedItemCodeRequest(Context context, String url, String accessToken, String itemCode)
	{
		super(context, url, accessToken);

		this.itemCode = itemCode;
	}

	protected WebApiResultCode run()
	{
		Logger.debug("run()");

		// A null or empty code returns PARAMETER_ERROR before any connection is opened.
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

/*
 * Runs a call carrying only the access token, with run() protected so only package code and
 * subclasses can start it.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.Logger;

public class ProtectedBasicRequest extends WebApiRequestBase
{
	public ProtectedBasicRequest(Context context, String url, String accessToken)
	{
		super(context, url, accessToken);
	}

	protected WebApiResultCode run()
	{
		Logger.debug("run()");

		WebApiResultCode rc = open();
		if (WebApiResultCode.RESULT_OK != rc)
		{
			return rc;
		}

		return execute();
	}
}

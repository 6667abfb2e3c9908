/*
 * Runs a call that carries only the access token; open() adds the token and execute() sends it,
 * with run() callable only from the package or subclasses.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.Logger;

public class ProtectedPlainRequest extends WebApiRequestBase
{
	public ProtectedPlainRequest (Context context, String url, final String accessToken)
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

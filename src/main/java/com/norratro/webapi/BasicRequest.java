/*
 * Runs a call that sends only the access token: open() adds the token parameter, then execute()
 * sends the request and stores the response body.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.Logger;

public class BasicRequest extends WebApiRequestBase
{
	public BasicRequest(Context context, String url, String accessToken)
	{
		super(context, url, accessToken);
	}

	public WebApiResultCode run()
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

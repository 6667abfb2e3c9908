/*
 * Reports a settlement result for a session: instead of an access token it sends an app id, coin
 * id, type, settlement number, result and signature, and passes the session key in a Cookie
 * header. It overrides open() so the connection is made with no access token check or token
 * parameter.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.Logger;
import com.norratro.utils.support.HttpConnection;

public class SessionSettlementRequest extends WebApiRequestBase
{
	private final String appId;

	private final int coinId;


	private final String type;

	private final String settlementNo;

	private final String sessionKey;

	private final String signature;

	private final String settlementResult;

	/**
	 * Kept here as well because the base class fields are private and the overriding open() needs
	 * the context and url.
	 */
	private final Context context;

	private final String url;





	public SessionSettlementRequest(final Context context, final String url, final String appId
			,final int coinId, final String type, final String settlementNo,final String settlementResult
			,final String signature ,final String sessionKey)
	{
		// An empty token is passed up; the overriding open() never reads it.
		super(context, url, "");
		this.context = context;
		this.url = url;
		this.appId = appId;
		this.coinId = coinId;
		this.type = type;
		this.settlementNo = settlementNo;
		this.settlementResult = settlementResult;
		this.signature = signature;
		this.sessionKey = sessionKey;

	}

	protected WebApiResultCode run()
	{
		Logger.debug("run()");

		WebApiResultCode rc = open();
		if (WebApiResultCode.RESULT_OK != rc)
		{
			return rc;
		}

		addStringParam("appId", appId);

		addIntParam("coinId", coinId);

		addStringParam("type", type);

		addStringParam("settlementNo", settlementNo);

		addStringParam("settlementResult", settlementResult);

			addStringParam("signature", signature);

		{
			Logger.debug("run() mSessionKey:***");
			// Added after every parameter; the log line prints a mask, not the key's value.
			addHeader("Cookie:"+sessionKey);
		}

		return execute();
	}

	@Override
	public WebApiResultCode open()
	{
		if ((null == url) || (0 == url.length()))
		{
			return WebApiResultCode.PARAMETER_ERROR;
		}

		HttpConnection connection = new HttpConnection(0);
		connection.setOption(-1);
		connection.setContext(context);
		connection.setTimeouts(5 * 1000, 10 * 1000);
		int ret = connection.open(url, 0, 2, 0);
		// A non-zero return from the connection is reported as PARAMETER_ERROR, the same code as a
		// missing URL.
		if (0 != ret)
		{
			return WebApiResultCode.PARAMETER_ERROR;
		}

		// Hands the connection to the base class, whose add methods and execute() use it; without
		// this call they would see null.
		setConnection(connection);

		return WebApiResultCode.RESULT_OK;
	}
}

/*
 * Holds the shared flow for every web API call: open() creates and opens an HTTP connection and
 * adds the access token, subclasses append name and value parameters, and execute() connects, maps
 * the status code to a WebApiResultCode and keeps the body as UTF-8 text. The connection field
 * ties these steps together, so parameters and headers can be added only between open() and
 * execute(). getResponseCode() and getResponseBody() report the last execute().
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.support.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public abstract class WebApiRequestBase
{
	private Context context;

	private final String url;

	private String accessToken;

	/**
	 * Null until open() or setConnection() sets it; every add method returns false while it is
	 * null.
	 */
	private HttpConnection connection;

	/**
	 * Stays empty unless execute() gets a 200 reply; non-200 replies leave it unchanged.
	 */
	private String responseBody = "";

	/**
	 * -1 until execute() has read a status code.
	 */
	private int responseCode = -1;

	/**
	 * Outcomes of open(), run() and execute(); subclasses also return PARAMETER_ERROR from their
	 * own input checks.
	 */
	public enum WebApiResultCode
	{
		RESULT_OK,
		HTTP_304_NOT_MODIFIED,
		HTTP_CLIENT_ERROR,
		HTTP_SERVER_ERROR,
		HTTP_OTHER_RESPONSE_CODE,
		PARAMETER_ERROR,
		ACCESS_TOKEN_ERROR,
		FILE_IO_ERROR,
		OTHER_ERROR
	}

	public WebApiRequestBase(Context context, final String url, final String accessToken)
	{
		this.context = context;
		this.url = url;
		this.accessToken = accessToken;
	}

	public WebApiResultCode open()
	{
		if ((null == url) || (0 == url.length()))
		{
			return WebApiResultCode.PARAMETER_ERROR;
		}

		connection = new HttpConnection(0);
		connection.setOption(-1);
		connection.setContext(context);
		connection.setTimeouts(5 * 1000, 10 * 1000);
		int ret = connection.open(url, 0, 2, 0);
		// Any non-zero return from the connection is reported as PARAMETER_ERROR.
		if (0 != ret)
		{
			return WebApiResultCode.PARAMETER_ERROR;
		}

		// The token is checked only after the connection is opened, so an empty token returns
		// ACCESS_TOKEN_ERROR with a connection already stored in the field.
		if ((null == accessToken) || (0 == accessToken.length()))
		{
			return WebApiResultCode.ACCESS_TOKEN_ERROR;
		}
		if (!addStringParam("accessToken", accessToken))
		{
			return WebApiResultCode.PARAMETER_ERROR;
		}

		return WebApiResultCode.RESULT_OK;
	}

	public boolean addHeader(final String header)
	{
		if (connection == null)
		{
			return false;
		}

		return (0 == connection.addHeader(header));
	}

	public boolean addIntParam(final String name, final int val)
	{
		if (connection == null)
		{
			return false;
		}

		// Name and value go in as two calls; if the name call fails the value is not added.
		if (0 != connection.addParamName(name))
		{
			return false;
		}

		return (0 == connection.addParamValue(Integer.toString(val)));
	}

	public boolean addStringParam(final String name, final String val)
	{
		if (connection == null)
		{
			return false;
		}

		if (0 != connection.addParamName(name))
		{
			return false;
		}

		return (0 == connection.addParamValue(val));
	}

	public String getResponseBody()
	{
		return responseBody;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	protected void setConnection(HttpConnection connection)
	{
		this.connection = connection;
	}

	/**
	 * Runs the call: open(), the call's own parameters, then execute(). Subclasses with
	 * parameters override it.
	 */
	protected WebApiResultCode run()
	{
		WebApiResultCode rc = open();
		if (WebApiResultCode.RESULT_OK != rc)
		{
			return rc;
		}

		return execute();
	}

	protected WebApiResultCode execute()
	{
		// Needs a successful open() or setConnection() first, since connection is used directly
		// here.
		connection.connect();
		responseCode = connection.getResponseCode();

		// Only 200 counts as success: 404 gives HTTP_CLIENT_ERROR, 503 gives HTTP_SERVER_ERROR,
		// and 204 or 304 gives HTTP_OTHER_RESPONSE_CODE, since no branch here returns
		// HTTP_304_NOT_MODIFIED.
		if (200 != responseCode)
		{
			if ((400 <= responseCode) && (499 >= responseCode))
			{
				return WebApiResultCode.HTTP_CLIENT_ERROR;
			}
			else if ((500 <= responseCode) && (599 >= responseCode))
			{
				return WebApiResultCode.HTTP_SERVER_ERROR;
			}
			else
			{
				return WebApiResultCode.HTTP_OTHER_RESPONSE_CODE;
			}
		}

		ByteArrayOutputStream bbuf = new ByteArrayOutputStream();

		// Reads chunk by chunk while data remains, moving to the next chunk after each write; a
		// read failure returns OTHER_ERROR and discards what was read.
		while (connection.available() > 0)
		{
			try
			{
				bbuf.write(connection.readChunk());
			}
			catch (IOException e)
			{
				return WebApiResultCode.OTHER_ERROR;
			}

			connection.nextChunk();
		}

		try
		{
			// Bytes are decoded once at the end, so a multi-byte character split across two chunks
			// is still decoded whole.
			responseBody = new String(bbuf.toByteArray(), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return WebApiResultCode.OTHER_ERROR;
		}

		return WebApiResultCode.RESULT_OK;
	}
}

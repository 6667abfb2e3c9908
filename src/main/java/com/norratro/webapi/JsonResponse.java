/*
 * Parses reply text into a JSONObject at construction, throwing on bad JSON; subclasses read
 * fields in parse(), which does nothing here.
 */
package com.norratro.webapi;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResponse
{
	protected final JSONObject json;

	public JsonResponse(final String json) throws JSONException
	{
		this.json = new JSONObject(json);
	}

	public void parse() throws JSONException
	{
	}

	/**
	 * True only when stat is exactly ok; a missing stat throws instead of returning false.
	 */
	public boolean isOk() throws JSONException
	{
		String stat = json.getString("stat");
		if ("ok".equals(stat))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public String getCode() throws JSONException
	{
		return json.getString("code");
	}
}

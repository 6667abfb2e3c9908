package com.norratro.webapi;

import org.json.JSONException;

/**
 * Adds no fields and relies on the base stat/code accessors.
 */
public class StatusResponse extends JsonResponse
{

	public StatusResponse(final String json) throws JSONException
	{
		super(json);
	}

}

package com.norratro.webapi;

import org.json.JSONException;

/**
 * Adds no fields and relies on the base stat/code accessors.
 */
public class VoidResponse extends JsonResponse
{
	public VoidResponse(final String json) throws JSONException
	{
		super(json);
	}
}

/*
 * Wraps a JSON reply without reading any fields beyond the inherited stat and code accessors.
 */
package com.norratro.webapi;

import org.json.JSONException;

public class EmptyResponse extends JsonResponse
{
	public EmptyResponse(final String json) throws JSONException
	{
		super(json);
	}
}

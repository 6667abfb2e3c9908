/*
 * Reads the integer coinStatus from a JSON reply; getCoinStatus() returns 0 before parse() runs,
 * and parse() throws if the value is missing or cannot be read as a number.
 */
package com.norratro.webapi;

import org.json.JSONException;

public class CoinStatusResponse extends JsonResponse
{

	private int coinStatus;

	public CoinStatusResponse(final String json) throws JSONException
	{
		super(json);
	}


	@Override
	public void parse() throws JSONException
	{
		coinStatus = json.getInt("coinStatus");
	}


	public int getCoinStatus()
	{
		return coinStatus;
	}

}

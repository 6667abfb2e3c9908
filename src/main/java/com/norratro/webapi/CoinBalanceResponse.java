/*
 * Reads the coinBalance string from a JSON reply; it stays null until parse() runs, and parse()
 * throws if the key is missing.
 */
package com.norratro.webapi;

import org.json.JSONException;

public class CoinBalanceResponse extends JsonResponse
{
	private String coinBalance;


	public CoinBalanceResponse(final String json) throws JSONException
	{
		super(json);
	}

	public String getCoinBalance()
	{
		return coinBalance;
	}

	@Override
	public void parse() throws JSONException
	{
		coinBalance = json.getString("coinBalance");
	}
}

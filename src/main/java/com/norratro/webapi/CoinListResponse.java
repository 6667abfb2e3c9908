/*
 * Turns the coins array of a JSON reply into PurchaseOption objects, each built from an entry's
 * integer id and string quantity, once parse() runs.
 */
package com.norratro.webapi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoinListResponse extends JsonResponse
{
	private ArrayList<PurchaseOption> coins;

	public CoinListResponse(final String json) throws JSONException
	{
		super(json);
	}

	public ArrayList<PurchaseOption> getCoins()
	{
		return coins;
	}

	@Override
	public void parse() throws JSONException
	{
		JSONArray aryCoins = json.getJSONArray("coins");
		int num = aryCoins.length();
		// An empty coins array leaves the list null rather than empty, so getCoins() can return
		// null; a missing key or entry field throws JSONException.
		if (num > 0)
		{
			coins = new ArrayList<PurchaseOption>();
			for (int i = 0; i < num; i++)
			{
				JSONObject coin = aryCoins.getJSONObject(i);
				int id = coin.getInt("id");
				String quantity = coin.getString("quantity");
				coins.add(new PurchaseOption(id, quantity));
			}
		}
	}
}

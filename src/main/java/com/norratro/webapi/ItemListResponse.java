/*
 * Parses a JSON reply holding a coin balance and an items array, turning each entry's id, code,
 * name, summary, coin quantity and five options into a CoinProduct.
 */
package com.norratro.webapi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListResponse extends JsonResponse
{

	private String coinBalance;

	/**
	 * Protected so the subclass that reads replies without a balance can fill the same list from
	 * its own parse().
	 */
	protected ArrayList<CoinProduct> items;

	public ItemListResponse(final String json) throws JSONException
	{
		super(json);
	}

	@Override
	public void parse() throws JSONException
	{
		coinBalance = json.getString("coinBalance");

		JSONArray itemsJson = json.getJSONArray("items");
		int num = itemsJson.length();

		// With zero entries items stays null, not an empty list; a missing key in any entry throws
		// JSONException and leaves the entries read so far in the list.
		if (num > 0)
		{
			items = new ArrayList<CoinProduct>();
			for (int i = 0; i < num; i++)
			{
				JSONObject itemJson = itemsJson.getJSONObject(i);

				int id = itemJson.getInt("id");
				String code = itemJson.getString("code");
				String name = itemJson.getString("name");
				String summary = itemJson.getString("summary");
				String coinQuantity = itemJson.getString("coinQuantity");
				String option1 = itemJson.getString("option1");
				String option2 = itemJson.getString("option2");
				String option3 = itemJson.getString("option3");
				String option4 = itemJson.getString("option4");
				String option5 = itemJson.getString("option5");

				items.add(new CoinProduct(
						id,
						code,
						name,
						summary,
						coinQuantity,
						option1,
						option2,
						option3,
						option4,
						option5));
			}
		}
	}

	public String getCoinBalance()
	{
		return coinBalance;
	}

	public ArrayList<CoinProduct> getItems()
	{
		return items;
	}
}

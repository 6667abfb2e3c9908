/*
 * Parses an items array like ItemListResponse but skips coinBalance, so getCoinBalance() stays
 * null, and reads only code, name, summary and coin quantity for each entry.
 */
package com.norratro.webapi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListWithoutBalanceResponse extends ItemListResponse
{
	public ItemListWithoutBalanceResponse(String json) throws JSONException
	{
		super(json);
	}

	@Override
	public void parse() throws JSONException
	{
			JSONArray itemsJson = json.getJSONArray("items");
			int num = itemsJson.length();

			if (num > 0)
			{
				items = new ArrayList<CoinProduct>();
				for (int i = 0; i < num; i++)
				{
					JSONObject itemJson = itemsJson.getJSONObject(i);

					String code = itemJson.getString("code");
					String name = itemJson.getString("name");
					String summary = itemJson.getString("summary");
					String coinQuantity = itemJson.getString("coinQuantity");
					// Fields this reply lacks are filled with placeholders, so code reading id or
					// the options from these products gets -1 and null.
					items.add(new CoinProduct(
							-1,
							code,
							name,
							summary,
							coinQuantity,
							null,
							null,
							null,
							null,
							null));

				}
			}
	}

}

/*
 * Reads the item object of a JSON reply into one ItemDetail, passing its ids, code, texts, coin
 * quantity and five option strings in constructor order.
 */
package com.norratro.webapi;

import org.json.JSONException;
import org.json.JSONObject;

public class ItemDetailResponse extends JsonResponse
{

	private ItemDetail item;

	public ItemDetailResponse(final String json) throws JSONException
	{
		super(json);
	}

	public ItemDetail getItem()
	{
		return item;
	}

	@Override
	public void parse() throws JSONException
	{
		// Each field is read with getInt or getString, which throw JSONException when a key is
		// absent, so a reply lacking any one of these twelve keys fails the whole parse and leaves
		// item null.
		JSONObject itemObject = json.getJSONObject("item");

		int itemId = itemObject.getInt("itemId");
		int appId = itemObject.getInt("appId");
		String code = itemObject.getString("code");
		String name = itemObject.getString("name");
		String summary = itemObject.getString("summary");
		String detail = itemObject.getString("detail");
		String coinQuantity = itemObject.getString("coinQuantity");
		String option1 = itemObject.getString("option1");
		String option2 = itemObject.getString("option2");
		String option3 = itemObject.getString("option3");
		String option4 = itemObject.getString("option4");
		String option5 = itemObject.getString("option5");

		item = new ItemDetail(itemId, appId, code, name, summary, detail,
				coinQuantity, option1, option2, option3, option4, option5);
	}
}

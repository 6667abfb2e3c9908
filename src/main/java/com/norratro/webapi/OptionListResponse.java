/*
 * Reads the options array of a JSON reply into ChargeItem objects built from each entry's type and
 * name strings.
 */
package com.norratro.webapi;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionListResponse extends JsonResponse
{
	private ArrayList<ChargeItem> options;

	public OptionListResponse(final String json) throws JSONException
	{
		super(json);
	}

	public ArrayList<ChargeItem> getOptions()
	{
		return options;
	}

	@Override
	public void parse() throws JSONException
	{
		JSONArray aryOptions = json.getJSONArray("options");
		int num = aryOptions.length();
		// An empty array leaves options null; a missing array or entry field throws JSONException.
		if (num > 0)
		{
			options = new ArrayList<ChargeItem>();
			for (int i = 0; i < num; i++)
			{
				JSONObject option = aryOptions.getJSONObject(i);
				String type = option.getString("type");
				String name = option.getString("name");
				options.add(new ChargeItem(type, name));
			}
		}
	}

}

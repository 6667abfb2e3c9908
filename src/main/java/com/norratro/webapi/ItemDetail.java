package com.norratro.webapi;

/**
 * The item of item.getInfo. option5 may hold the purchase limit as "KEY=VALUE,...".
 */
public class ItemDetail
{
	private final int itemId;

	private final int appId;

	private final String code;

	private final String name;

	private final String summary;

	private final String detail;

	private final String coinQuantity;

	private final String[] options;

	public ItemDetail(int itemId, int appId, String code, String name, String summary, String detail,
			String coinQuantity, String option1, String option2, String option3, String option4,
			String option5)
	{
		this.itemId = itemId;
		this.appId = appId;
		this.code = code;
		this.name = name;
		this.summary = summary;
		this.detail = detail;
		this.coinQuantity = coinQuantity;
		this.options = new String[] { option1, option2, option3, option4, option5 };
	}

	public String getItemCode()
	{
		return code;
	}

	public String getItemName()
	{
		return name;
	}

	public String getItemDetail()
	{
		return detail;
	}

	public String getPrice()
	{
		return coinQuantity;
	}

	public String getOption5()
	{
		return options[4];
	}
}

/*
 * Immutable item record. Of the constructor's arguments it keeps the code, name, detail, coin
 * quantity and option5, all returned as given. The price stays a String and option5 is not parsed
 * here.
 */
package com.norratro.webapi;

/**
 * The item of item.getInfo. option5 may hold the purchase limit as "KEY=VALUE,...".
 */
public class ItemDetail
{
	private final String code;

	private final String name;

	private final String detail;

	private final String coinQuantity;

	private final String option5;

	public ItemDetail(int itemId, int appId, String code, String name, String summary, String detail,
			String coinQuantity, String option1, String option2, String option3, String option4,
			String option5)
	{
		this.code = code;
		this.name = name;
		this.detail = detail;
		this.coinQuantity = coinQuantity;
		this.option5 = option5;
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

	/**
	 * Returned raw; it may be null or have no limit entry.
	 */
	public String getOption5()
	{
		return option5;
	}
}

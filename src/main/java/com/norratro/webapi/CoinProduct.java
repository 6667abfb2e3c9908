/*
 * Immutable item-list entry. Of the ten constructor arguments it keeps the code, the name and the
 * coin quantity. getPrice returns the quantity string as given, without parsing it.
 */
package com.norratro.webapi;

/**
 * One entry of the item list (item.getList). coinQuantity is the price in coins.
 */
public class CoinProduct
{
	private final String code;

	private final String name;

	private final String coinQuantity;

	public CoinProduct(int id, String code, String name, String summary, String coinQuantity,
			String option1, String option2, String option3, String option4, String option5)
	{
		this.code = code;
		this.name = name;
		this.coinQuantity = coinQuantity;
	}

	public String getItemCode()
	{
		return code;
	}

	public String getName()
	{
		return name;
	}

	public String getPrice()
	{
		return coinQuantity;
	}
}

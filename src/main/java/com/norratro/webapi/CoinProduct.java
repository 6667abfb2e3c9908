package com.norratro.webapi;

/**
 * One entry of the item list (item.getList). coinQuantity is the price in coins.
 */
public class CoinProduct
{
	private final int id;

	private final String code;

	private final String name;

	private final String summary;

	private final String coinQuantity;

	private final String[] options;

	public CoinProduct(int id, String code, String name, String summary, String coinQuantity,
			String option1, String option2, String option3, String option4, String option5)
	{
		this.id = id;
		this.code = code;
		this.name = name;
		this.summary = summary;
		this.coinQuantity = coinQuantity;
		this.options = new String[] { option1, option2, option3, option4, option5 };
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

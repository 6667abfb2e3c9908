/*
 * Immutable coin set: a numeric coin id and a quantity string.
 */
package com.norratro.webapi;

/**
 * A coin set of coin.getList: its coin id and the quantity shown on the button.
 */
public class PurchaseOption
{
	private final int id;

	private final String quantity;

	public PurchaseOption(int id, String quantity)
	{
		this.id = id;
		this.quantity = quantity;
	}

	public int getCoinId()
	{
		return id;
	}

	/**
	 * The label is the quantity string itself.
	 */
	public String getLabel()
	{
		return quantity;
	}
}

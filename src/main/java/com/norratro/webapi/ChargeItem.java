/*
 * Immutable pair of a settlement type code and a display name, returned exactly as given.
 */
package com.norratro.webapi;

/**
 * A payment method of purchase.getOptions: settlement type ("8" Google, "D" Amazon, others web)
 * and its name.
 */
public class ChargeItem
{
	private final String type;

	private final String name;

	public ChargeItem(String type, String name)
	{
		this.type = type;
		this.name = name;
	}

	/**
	 * Compare this code as a String; it is not parsed.
	 */
	public String getSettlementType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}
}

/*
 * Keeps an order's quantity and its purchased flag. The order number and date passed to the
 * constructor are not stored.
 */
package com.norratro.webapi;

/**
 * One order of item.getItemPaymentHistory. Only purchased orders count as valid.
 */
public class PurchasedItem
{
	private final int orderQuantity;

	private final boolean purchased;

	public PurchasedItem(String orderNo, String orderDate, int orderQuantity, boolean purchased)
	{
		this.orderQuantity = orderQuantity;
		this.purchased = purchased;
	}

	/**
	 * Validity is exactly the purchased flag.
	 */
	public boolean isValid()
	{
		return purchased;
	}

	public int getQuantity()
	{
		return orderQuantity;
	}
}

/*
 * Reads the paymentId string from a JSON reply; it stays null until parse() runs, and parse()
 * throws if the key is missing.
 */
package com.norratro.webapi;

import org.json.JSONException;

public class PaymentIdResponse extends JsonResponse
{
	private String paymentId;

	public PaymentIdResponse(final String json) throws JSONException
	{
		super(json);
	}


	@Override
	public void parse() throws JSONException
	{
		paymentId = json.getString("paymentId");
	}

	public String getPaymentId()
	{
		return paymentId;
	}

}

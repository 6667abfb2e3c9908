/*
 * Sends a settlement for an item bought with coins: run() validates the item code, coin id,
 * payment id, type and settlement number, opens with the access token, then adds them with
 * optional hash, delay and signature parameters. For some types a settlement result, given to
 * setSettlementResult() before run(), is required too.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.Logger;

public class SettlementRequest extends WebApiRequestBase
{
	private final String itemCode;

	private final int coinId;

	private final String paymentId;

	private final String type;

	private final String settlementNo;

	/**
	 * Set only by the second constructor; null or empty means no signature parameter is sent.
	 */
	private String signature = null;

	private String settlementResult;

	private boolean hashEnabled;

	private boolean delayEnabled = false;

	public SettlementRequest(Context context, String url, String accessToken
			, String itemCode, int coinId, String paymentId, String type, String settlementNo)
	{
		super(context, url, accessToken);

		this.itemCode = itemCode;
		this.coinId = coinId;
		this.paymentId = paymentId;
		this.type = type;
		this.settlementNo = settlementNo;
	}

    public SettlementRequest(final Context context, final String url, final String accessToken
            , final String itemCode, final int coinId, final String paymentId, final String type, final String settlementNo, final String signature)
    {
        super(context, url, accessToken);

        this.itemCode = itemCode;
        this.coinId = coinId;
        this.paymentId = paymentId;
        this.type = type;
        this.settlementNo = settlementNo;
        this.signature = signature;
    }

	public void setHashEnabled(boolean enabled)
	{
		hashEnabled = enabled;
	}

	public void setSettlementResult(String result)
	{
		settlementResult = result;
	}

	public void setDelayEnabled(boolean enabled)
	{
		delayEnabled = enabled;
	}

	public WebApiResultCode run()
	{
		Logger.debug("run()");

		// coinId may be zero but not negative; every string must be non-null and non-empty, and a
		// failure returns before open().
		if ((null == itemCode) || (0 == itemCode.length())
				|| (coinId < 0) || (null == paymentId)
				|| (0 == paymentId.length()) || (null == type)
				|| (0 == type.length()) || (null == settlementNo)
				|| (0 == settlementNo.length()))
		{
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode rc = open();
		if (WebApiResultCode.RESULT_OK != rc)
		{
			return rc;
		}

		// The test is true when the one-character literal ends with type; since an empty type was
		// already rejected, only 8 and D match, and type 18 gives false. This check runs after
		// open(), so a missing result returns PARAMETER_ERROR with the connection already made.
		if ("8".endsWith(type) || "D".endsWith(type))
		{
			if ((null == settlementResult) || (0 == settlementResult.length()))
			{
				return WebApiResultCode.PARAMETER_ERROR;
			}
			// For these types settlementResult is the first parameter after the access token,
			// ahead of itemCode.
			addStringParam("settlementResult", settlementResult);
		}


		addStringParam("itemCode", itemCode);

		addIntParam("coinId", coinId);

		addStringParam("paymentId", paymentId);

		if (hashEnabled) {
			addStringParam("hash", Boolean.toString(true));
		}

		addStringParam("type", type);

		addStringParam("settlementNo", settlementNo);

		// Like hash, delay is sent only as true and omitted when disabled.
		if (delayEnabled) {
			addStringParam("delay", Boolean.toString(true));
		}

		if (signature != null && signature.length() != 0)
		{
			addStringParam("signature", signature);
		}

		return execute();
	}
}

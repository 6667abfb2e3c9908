package com.ZalmeLix.UnrealEngine3;

import android.app.AlertDialog;

import com.norratro.Purchase;

/**
 * 購入情報管理webAPIを実行するAsyncTask.
 */
class PurchaseAsyncTask extends WrapperAsyncTask<Object, Void, Integer> {

	/*==================================================================
	 * Static member variables
	 *==================================================================*/

	/** 購入確認. */
	public static final int		REQUEST_IS_PURCHASE				= 1;
	/** 決済IDでの購入確認. */
	public static final int		REQUEST_IS_PURCHASE_PAYMENT_ID	= 2;
	/** 購入履歴取得. */
	public static final int		REQUEST_GET_HISTORY				= 3;


	/*==================================================================
	 * Variables
	 *==================================================================*/

	private OnCompleteListener	mListener;
	private AlertDialog			mDialog = null;
	private int					mRequest;
	private int					mResponse;
	private String				mResultStr;


	/*==================================================================
	 * Constructor
	 *==================================================================*/

	/**
	 * コンストラクタ.
	 */
	public PurchaseAsyncTask(
			final OnCompleteListener listener,
			final int Request,
			final int response)
	{
		mListener	= listener;
		mRequest	= Request;
		mResponse	= response;
	}


	/*==================================================================
	 * Encapsulation
	 *==================================================================*/

	/**
	 * ダイアログのセット.
	 */
	public PurchaseAsyncTask setDialog(final AlertDialog alertDialog)
	{
		mDialog = alertDialog;
		return this;
	}


	/*==================================================================
	 * AsyncTask virtual functions
	 *==================================================================*/

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mDialog != null) {
			mDialog.show();
		}
	}

    /**
     * params[0] must be the Purchase. The payment ID check also needs a String in params[1];
     * history needs a String key in params[1] and an Integer type in params[2]. A missing, null or
     * mistyped argument throws inside the try and yields -0x8000.
     */
    @Override
    protected Integer doInBackground(final Object... params)
    {
        int result = 0;

		try
		{
			mResultStr = "";

			Purchase   purchase = null ;

			// Purchase checks return 1 or 0. History returns 0 and puts its text in mResultStr. An
			// unknown request returns 0 with an empty string.
			switch (mRequest)
			{
				case REQUEST_IS_PURCHASE:
					// GG 購入確認.
					purchase = (Purchase) params[0];
					if (purchase.queryIsPurchasedItemCode()) {
						result = 1;
					} else {
						result = 0;
					}
					break;
				case REQUEST_IS_PURCHASE_PAYMENT_ID:
					// GG 決済IDでの購入確認.
					purchase = (Purchase) params[0];
					String paymentId = (String) params[1];
					if (purchase.queryIsPurchasedPaymentId(paymentId)) {
						result = 1;
					} else {
						result = 0;
					}
					break;
				case REQUEST_GET_HISTORY:
					// GG 購入履歴取得.
					purchase = (Purchase) params[0];
					String _continueKey  = (String) params[1];
					// A null Integer in params[2] throws on unboxing and is reported as -0x8000.
					int    _continueType = (Integer) params[2];
					mResultStr = purchase.queryHistoryString(_continueKey, _continueType);
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = -0x8000;
		}
        return result;
    }
    
	@Override
	protected void onPostExecute(final Integer result)
	{
		super.onPostExecute(result);

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		// This call has no null check, so a non-null listener is required at construction.
		mListener.onComplete(this, mRequest, mResponse, result, mResultStr);
	}


	/*==================================================================
	 * Interface
	 *==================================================================*/

	public interface OnCompleteListener
	{
		void onComplete(
				PurchaseAsyncTask sender,
				int request,
				int response,
				int result,
				String resultStr);
	}
}

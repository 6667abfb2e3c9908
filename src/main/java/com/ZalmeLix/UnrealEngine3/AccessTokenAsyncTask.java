package com.ZalmeLix.UnrealEngine3;

import android.app.AlertDialog;

import com.norratro.GgeeSdk;
import com.norratro.Network;

/**
 * アクセストークンを取得するAsyncTask.
 */
class AccessTokenAsyncTask extends WrapperAsyncTask<Object, Void, Integer> {

	/*==================================================================
	 * Static member variables
	 *==================================================================*/

	/** アクセストークンの取得. */
	public static final int		REQUEST_ACCESS_TOKEN		= 1;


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
	public AccessTokenAsyncTask(
			final OnCompleteListener listener,
			final int Request,
			final int response)
	{
		Logger.LogOut("[AccessTokenAsyncTask] new AccessTokenAsyncTask");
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
	public AccessTokenAsyncTask setDialog(final AlertDialog alertDialog)
	{
		Logger.LogOut("[AccessTokenAsyncTask] setDialog");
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
     * Runs on the background thread. Returns 0 on success or for an unknown request, -5 when the
     * application keys are missing, and -0x8000 (-32768) when the token comes back null or empty,
     * or when any other exception escapes.
     */
    @Override
    protected Integer doInBackground(final Object... params)
    {
        int result = 0;

		try
		{
			// Reset first so an unknown request passes an empty string rather than null; a null
			// token from the SDK is still passed on as null.
			mResultStr = "";

			switch (mRequest)
			{
				case REQUEST_ACCESS_TOKEN:
					try
					{
						mResultStr = Network.getAccessToken();
					}
					catch (IllegalArgumentException le)
					{
						result = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
					}

					if (result == 0 && (mResultStr == null || mResultStr.equals("")))
					{
						result = GgeeSdk.RESULT_ERROR_UNKNOWN;
					}
					break;
				default:
					result = 0;
					break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = GgeeSdk.RESULT_ERROR_UNKNOWN;
		}
        return result;
    }
    
	/**
	 * Runs on the UI thread. The dialog is dismissed before the listener runs, so it is gone when
	 * the listener is called. A null listener is allowed here.
	 */
	@Override
	protected void onPostExecute(final Integer result)
	{
		super.onPostExecute(result);

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		if (mListener != null) {
			mListener.onComplete(this, mRequest, mResponse, result, mResultStr);
		}
	}


	/*==================================================================
	 * Interface
	 *==================================================================*/

	public interface OnCompleteListener
	{
		void onComplete(
				AccessTokenAsyncTask sender,
				int request,
				int response,
				int result,
				String resultStr);
	}
}

package com.ZalmeLix.UnrealEngine3;

import android.util.Log;

/**
 * ログ管理.
 */
class Logger {

	/*==================================================================
	 * Static member variables
	 *==================================================================*/
	
	/** ログのタグ文字列. */
	private static final String TextTag = "UE3";
	
    /** ログを表示するかどうかのフラグ. */
    private static boolean bAllowLogging = true;
    
    /** 例外の報告を行うかの設定用フラグ. */
    private static boolean bAllowExceptionLogging = true;
	

	/*==================================================================
	 * Static member functions
	 *==================================================================*/
    
    /**
     * logging.
     * @param InLog		ログ出力する文字列.
     */
	public static void LogOut(final String InLog)
	{
        // Both flags start true and no code in this class changes them, so every call logs at
        // debug level under the "UE3" tag.
        if ( bAllowLogging )
        {
            Log.d(TextTag, InLog);
        }
	}
    
    
    /**
     * @brief       例外を報告する.
     *
     * @param InException           報告時に付与する文字列.
     * @param InActualError         発生した例外.
     */
    static public void ReportException(
    		final String InException,
            final Exception InActualError)
    {
        if ( bAllowExceptionLogging )
        {
            // InActualError must be non-null; a null message is printed as "null".
            Log.d(TextTag, "EXCEPTION: " + InException + " : " + InActualError.getMessage());
        }
    }

}

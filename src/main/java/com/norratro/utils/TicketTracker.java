/*
 * Holds static state for one tracking pass. start stores the context and redirect URL. track reads
 * three config values and starts a service component with them, plus fixed flags and the redirect.
 * end drops the context. The calls must come in the order start, track, end.
 */
package com.norratro.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.Logger;

public class TicketTracker {
	/**
	 * track needs this set by start; end sets it back to null.
	 */
	private static Context appContext = null;
	
	/**
	 * These values and the next three are sent on every track, and nothing in this class changes
	 * them.
	 */
	private static boolean mcWait = false;
	private static int nor = 1;
	private static boolean tks = true;
	private static String cpi = "1";
	/**
	 * end does not clear this, so the URL stays until the next start.
	 */
	private static String redirectUrl = "";
	
	/**
	 * トラッキング開始
	 */
	public static void start(Context context, String url) {
		appContext = context;
		redirectUrl = url;
        Logger.info("TicketLoaderTrack.start()");        
	}	
	
	/**
	 * トラッキング実行
	 */
	public static void track(String key, int configId) {
	    Logger.info("TicketLoaderTrack.doTrack()");        
		
		// key appears only in the log; the intent does not carry it.
		String appkey = SdkUtils.getMetaValue(appContext, configId, "CaAPPKEY");
		String cid = SdkUtils.getMetaValue(appContext, configId, "CaCID");
		String pid = SdkUtils.getMetaValue(appContext, configId, "CaPID");
        try{
            Logger.info("[CAReward_dotrack] '" + key + "'");
            Logger.info("[CAReward redirect] '" + redirectUrl + "'");             
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(appContext, "jp.co.CAReward_Ack.CARAck"));
            intent.putExtra("appkey", appkey);
            intent.putExtra("cid", cid);
            intent.putExtra("pid", pid);
            intent.putExtra("mcwait", mcWait);// true / false
            intent.putExtra("nor", nor);
            intent.putExtra("tks", tks);// true / false
            intent.putExtra("cpi", cpi);
            intent.putExtra("redirect", redirectUrl);
            appContext.startService(intent);
            Logger.info("[CAReward_dotrack] done.");        
        }catch(Throwable e){
            Logger.error("TicketLoaderTrack dotrack error: " + e.toString());
        }
	}
	
	/**
     * トラッキング完了
	 */
	public static void end() {
		appContext = null;
        Logger.info("TicketLoaderTrack.end()");  
	}
}

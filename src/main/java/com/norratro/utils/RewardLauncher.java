/*
 * Starts a reward flow, only for SERVICE_ID_JAPAN. If the config has a non-empty CaAPPKEY, it
 * sends an install event through TicketTracker by calling start, track and end in that order.
 * Otherwise it opens the reward page in a browser, at most once. Both branches use the URL from
 * buildRewardUrl.
 */
package com.norratro.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.norratro.GgeeSdk;
import com.norratro.core.AppConfig;
import com.norratro.utils.support.PhoneInfo;
import com.norratro.utils.android.AppDataCleaner;
import com.norratro.utils.android.Logger;

public class RewardLauncher {
	
    /**
     * Other serviceIds do nothing, and any exception is logged rather than passed on.
     */
    public static void launch(Context context, int serviceId, String appId, int configId) {
    	if (serviceId == GgeeSdk.SERVICE_ID_JAPAN) {
    	    try {
                if (isCaReward(context, configId)) {
                    Logger.info( "CA Reward start");
                    // start must come first because track reads the context and redirect URL that
                    // start stores; end then clears the context.
                    TicketTracker.start(context, buildRewardUrl(context, appId));
                    TicketTracker.track("install", configId);
                    TicketTracker.end();
                }else{
                    Logger.info( "DefaultReward start");
                    tryOpenTicketPage(context, appId);
                }
            } catch (Exception e) {
                Logger.info( "start error e:" + e.toString());
            }
    	}
    }    
    
    /**
     * The "ticket_reward" flag is stored as "true" before the page opens, so later calls find it
     * non-empty and return false. With no connection the flag stays empty and a later call tries
     * again. Returns true only when the activity was started; any exception gives false.
     */
    private static boolean tryOpenTicketPage(Context context, String appId){
        try {
            String ttpVal = AppDataCleaner.getValue(context, "ticket_reward", "PREFS_KEY_PLACEHOLDER");
            if(ttpVal.length() == 0){
                ConnectivityManager connManeger = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo currentNetworkInfo = connManeger.getActiveNetworkInfo();
                if(currentNetworkInfo.isConnected()){
                    AppDataCleaner.setValue(context,"ticket_reward", "true", "PREFS_KEY_PLACEHOLDER");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildRewardUrl(context, appId)));
                    // Needed because the given context may not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return true;
                }
            }
        }catch(Exception e) {}
        return false;
    }
    
    /**
     * Example: base B, appId "7" and id "x" give B + "view/ticket/reward.html?appId=7&id=x". An
     * empty id leaves out the id parameter. Values are appended without URL encoding.
     */
    private static String buildRewardUrl(Context context, String appId) {
        String id = PhoneInfo.getId(context);
        
        String url = AppConfig.getInstance().getWebBaseUrl() + "view/ticket/reward.html?appId=" + appId;
        
        if (id.length() != 0) {
            url += "&id=" + id;
        }
        
        Logger.info( "start reward page url:" + url);
        
        return url;
    }
    
    /**
     * Any non-empty CaAPPKEY value selects the tracker branch.
     */
    private static boolean isCaReward(Context context, int configId) {
        String data = SdkUtils.getMetaValue(context, configId, "CaAPPKEY");
        Logger.info("Reward isCaReward data:" + data);
        return data != null && data.length() != 0;   
    }
}

/*
 * Default TicketCallback whose lifecycle and UI hooks do nothing, apart from a working account
 * wipe and restart. resetAccount deletes the databases and cache directories, clears app data and
 * sets a flag. restartAfterDelete checks that flag before relaunching this app's launcher activity
 * and killing the process. deleteGame runs the two in that order.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.norratro.GgeeSdk;
import com.norratro.core.AppConfig;
import com.norratro.core.ClientInfo;
import com.norratro.ticket.GameDataListener.TicketEventListener;
import com.norratro.utils.FileUtils;
import com.norratro.utils.android.AppDataCleaner;
import com.norratro.utils.android.DialogHelper;
import com.norratro.utils.android.Logger;

import java.io.File;
import java.util.List;

public abstract class DefaultTicketCallback implements TicketCallback {
	private Context context;
    /**
     * Set by resetAccount; while false, restartAfterDelete does nothing.
     */
    private boolean accountReset = false;	

	public DefaultTicketCallback(Context context) {
		this.context = context;
	}

	protected Context getContext() {
		return context;
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void resetAccount(){
	    try {
	        Logger.debug("resetAccount start");
	        // Set before any deletion, so an exception later in the wipe still lets the restart
	        // proceed.
	        accountReset = true;
	        ApplicationInfo gameApp = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
	        // Builds dataDir/databases/; the cache path below follows the same pattern.
	        String dbPath = gameApp.dataDir.concat(File.separator).concat("databases").concat(File.separator);
	        FileUtils.delete(new File(dbPath));
	        
	        String cachePath = gameApp.dataDir.concat(File.separator).concat("cache").concat(File.separator);
	        FileUtils.delete(new File(cachePath));

	        AppDataCleaner.clear(context);
	        // The cast needs an Activity context; with any other context the exception is
	        // swallowed by the catch below and no dialog appears.
	        DialogHelper.showDialog((Activity)context,
	        		context,
                    context.getString(GgeeSdk.getInstance().getResourceId(
                                    "R.string.ggee_ticket_rpk_all_uninstall_complete")), true, null);
    	}catch (Exception e) {
    	}
    }	

    @Override
    public void checkVersion(){
    }

    @Override
    public void restartAfterDelete() {
        if (accountReset) {
            Logger.debug("all delete restart");
            Intent i = new Intent(Intent.ACTION_MAIN, null);
            i.addCategory(Intent.CATEGORY_LAUNCHER);

            PackageManager pm = getContext().getPackageManager();
            List<ResolveInfo> apps = pm.queryIntentActivities(i, 0);
            String activityName = null;
            // Later matches overwrite earlier ones, so the last launcher activity of this package
            // is the one used.
            for (int n = 0; n < apps.size(); n++) {
                ResolveInfo ri = apps.get(n);
                activityName = ri.activityInfo.packageName.equals(getContext().getPackageName()) ? ri.activityInfo.name
                        : activityName;
            }

            if (activityName != null) {
                i = new Intent(Intent.ACTION_MAIN);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                i.setClassName(getContext().getPackageName(), activityName);
                // The activity is started before the process is killed, so the launch request is
                // already sent; if no launcher activity is found, the process keeps running.
                getContext().startActivity(i);

                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }    

    /**
     * Removes the game data and caches, then starts the app again.
     */
    @Override
    public void deleteGame() {
        resetAccount();
        restartAfterDelete();
    }

    /**
     * Game data comes from install().
     */
    @Override
    public void downloadRpk() {
        install();
    }
    
    @Override
    public void setEventListener(TicketEventListener l) {
    }    
    
    @Override
    public void setMenuVisible(boolean v) {
    }
        
    @Override
    public boolean shouldShowUpdateError() {
        // With true, TicketLoaderWebView shows the update error dialog for load types 2 and 3
        // instead of an error page.
        return true;
    }

    @Override
    public boolean isPlayingTrial(){
       // With false, TicketLoaderWebView.loadMenu never triggers downloadRpk unless this is
       // overridden.
       return false;
    }

    @Override
    public int getTrialLimit(){
    	return 0;
    }    

    @Override
    public void setWaiting(boolean waiting) {
    }

    @Override
    public void reload() {
    }

    @Override
    public void onWebViewInitConfirmed() {
    }

    @Override
    public void onExit() {
    }

    @Override
    public int getRequiredVersion() {
        return 0;
    }

    @Override
    public int getServiceId() {
        return AppConfig.getInstance().getServiceId();
    }

    /**
     * The page the game menu opens with.
     */
    @Override
    public String getLaunchUrl() {
        return ClientInfo.getStartUrl();
    }

    @Override
    public String getInfo() {
        // For example, name Foo and version 1.2 give "Foo 1.2".
        return getAppName() + " " + getVersion();
    }
}

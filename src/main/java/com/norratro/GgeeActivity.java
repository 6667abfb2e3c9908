package com.norratro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.norratro.core.AppConfig;
import com.norratro.config.ConfigManager;
import com.norratro.ticket.AbstractGameLauncher;
import com.norratro.ticket.GameLauncher;
import com.norratro.ticket.TicketCallback;
import com.norratro.ticket.TicketGameMenu;
import com.norratro.ticket.TicketLoaderWebView;
import com.norratro.ticket.loader.TicketLoaderUtil;
import com.norratro.utils.RewardLauncher;
import com.norratro.utils.android.AboutDialog;
import com.norratro.utils.android.AppDataCleaner;
import com.norratro.utils.android.DialogHelper;
import com.norratro.utils.android.Logger;
import com.norratro.utils.support.DebugFlags;
import com.norratro.utils.support.ResourceExtractor;

import java.io.File;

/**
 * Entry activity of the SDK. It checks settings, prepares storage, shows the login web view or the
 * game menu, and finally starts the activity named by GgeeSdk.getClassName().
 */
public class GgeeActivity extends Activity {

	/** Activity context */
	private Context appContext = null;

	/** TicketCallback */
	private TicketCallback ticketLifecycle = null;

	/** class implement GameLauncher interface */
	private GameLauncher gameLauncher = null;

	/** Game launch menu */
	private TicketGameMenu gameMenu = null;

	/**
	 * Service type derived from the service ID (0, 1 or 2)
	 */
	private int serviceType;

	/** User token */
	private String userToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    Logger.debug("onCreate");
	    
		appContext = this;

		try
		{
			// Check prerequisite
			if (checkPrerequisites()==false)
			{
				return;
			}
			
			// Extract resource
			ResourceExtractor.init(this);

			// serviceType
			if (GgeeSdk.getInstance().getServerId() == GgeeSdk.SERVER_ID_SB) {
				ConfigManager.getInstance().configure(GgeeSdk.getInstance().getServerId(), 0);
				AppConfig.getInstance().setServiceId(GgeeSdk.SERVICE_ID_JAPAN);
				AppConfig.getInstance().setApplicationId(GgeeSdk.getInstance().getApplicationId());
			} else {
				ConfigManager.getInstance().configure(GgeeSdk.getInstance().getServerId(), serviceType);
				AppConfig.getInstance().setServiceId(GgeeSdk.getInstance().getServiceId());
				AppConfig.getInstance().setApplicationId(GgeeSdk.getInstance().getApplicationId());
			}

			// SNS version
			DebugFlags.init(this, GgeeSdk.getInstance().getSnsVersionCode());
			DebugFlags.record("dalvikVersion=" + GgeeSdk.getInstance().getSnsVersionName());
			
		    // Set callbacks
			ticketLifecycle = new TicketInstaller(this);
			gameLauncher = new TicketController(this);

			// It make "NO TITLE".
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    // Pan the window when the soft keyboard is shown.
		    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		    // It make "Portrait". 
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		    
		    // Getting token
			userToken = AppConfig.getInstance().getUserToken();
			
		    // Handle intent's flag.
			if (handleLaunchIntent() == true)
			{
				/* ---------------------------*
				 *  Prepare for launch program
				 * ---------------------------*/

				// Start reward
				if (GgeeSdk.getInstance().getServerId() == GgeeSdk.SERVER_ID_AP) {
					RewardLauncher.launch(this, GgeeSdk.getInstance().getServiceId(), GgeeSdk.getInstance().getApplicationId(), GgeeManager.getInstance().getServiceId());
				}
				
				// Check sdcard, and if we have good sdcard, make the data directory.
				if (prepareStorage() != true)
				{
					return; // Bad sdcard
				}

				// Start local auth
				if (TicketLoaderUtil.isLoggedIn(appContext, AppConfig.getInstance().getUserToken()) == false) {
					// Set view for ticketActivity
					setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_ticket"));
					
					// Initialize TicketLoaderWebView
					RelativeLayout wrap = this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ticket_webview"));
					TicketLoaderWebView webView = new TicketLoaderWebView(this);
					wrap.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
					ProgressBar refreshBar = this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar"));
					
					// Setup TicketLoaderWebView
					webView.setup(this.getIntent(), GgeeSdk.getInstance().getApplicationId(), refreshBar, ticketLifecycle, gameLauncher);
					
					// Load authpage
					webView.loadLogin();
				} else {
					gameLauncher.showLayout(true);				
				}
			}
		}
		catch (Exception ex)
		{
			// onCreate失敗時はアプリを再起動させる.
			Logger.error("onCreate error e:" + ex.toString());
			Logger.error("********************* setView error:" + ex.toString());
			try
			{
				// アプリを再起動する.
				Intent startIntent = this.getIntent();
				finish();
				startActivity(startIntent);
			}
			catch (Exception ignored){}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug("onPause");

		// Menu errors are muted while paused and turned back on in onResume.
		if (gameMenu != null) {
			gameMenu.setSuppressErrors(true);
		}

		if (ticketLifecycle != null) {
			ticketLifecycle.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("Resume");

		if (gameMenu != null) {
			gameMenu.setSuppressErrors(false);
		}

		if (ticketLifecycle != null) {
			ticketLifecycle.onResume();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Logger.debug("onKeyDown:" + keyCode + " " + event);
		// Back is passed to the menu, and the default handling still runs afterwards.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (gameMenu != null)
			{
				gameMenu.onBackKeyDown(event);
			}
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Logger.debug("onKeyUp:" + keyCode + " " + event);
		boolean ret = true;
		// Back always reports handled. With no menu the default handling runs, but its result is
		// discarded.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (gameMenu != null)
			{
				gameMenu.onBackKeyUp(event);
			}
			else
			{
				super.onKeyUp(keyCode, event);
			}
			return ret;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Subclass of AbstractGameLauncher
	 */
	public class TicketController extends AbstractGameLauncher {
		
		public TicketController(Context _context) {
			super(_context);
			Logger.debug("TicketController create");
		}

		@Override
		public void showLayout(boolean _isOverLappedLayout) {

			/* -------------------------------*
			 *  Program Launch!
			 * -------------------------------*/
			try {

				// Once a menu exists, later calls only launch the game through it.
				if (gameMenu != null) {
					gameMenu.launchGame(GgeeActivity.this);

				} else {

					int resourceId = 0;
					// User was logined in, set main view to game menu
					switch (GgeeSdk.getInstance().getServiceId()) {
					case GgeeSdk.SERVICE_ID_AMAZON:

					case GgeeSdk.SERVICE_ID_GLOBAL:
						GgeeActivity.this
								.setContentView(GgeeSdk.getInstance()
										.getResourceId(
												"R.layout.ggee_layout_game_menu_gg"));
						resourceId = GgeeSdk
								.getInstance()
								.getResourceId(
										"R.layout.ggee_layout_game_menu_gg");
						break;
					case GgeeSdk.SERVICE_ID_KOREA:
						// Change resource ID to KG
						GgeeActivity.this
								.setContentView(GgeeSdk.getInstance()
										.getResourceId(
												"R.layout.ggee_layout_game_menu_kg"));
						resourceId = GgeeSdk
								.getInstance()
								.getResourceId(
										"R.layout.ggee_layout_game_menu_kg");
						break;
					default:
						GgeeActivity.this.setContentView(GgeeSdk.getInstance()
								.getResourceId("R.layout.ggee_outer"));
						resourceId = GgeeSdk.getInstance().getResourceId(
								"R.layout.ggee_outer");
						break;

					}

					// Initialize game menu
					try {
						gameMenu = new TicketGameMenu();
						gameMenu.initialize(GgeeActivity.this, 
								GgeeSdk.getInstance().getApplicationId(),
								userToken,
								ticketLifecycle,
								gameLauncher,
								_isOverLappedLayout,
								GgeeSdk.getInstance().getApplicationIcon(),resourceId);
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
				Logger.error("********************* setView error:" + e.toString());
				// アプリを再起動する.
				try {
					// アプリを再起動する.
					Intent startIntent = GgeeActivity.this.getIntent();
					GgeeActivity.this.finish();
					GgeeActivity.this.startActivity(startIntent);
				} catch (Exception ignored) {
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}

		/**
		 * Finishes this activity even if starting the game fails.
		 */
		@Override
		public void playGame() {
			Logger.debug("playGame");
			
			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.setComponent(new ComponentName(GgeeActivity.this.getPackageName(), GgeeSdk.getInstance().getClassName()));
            try {
    			// Launch game
            	GgeeActivity.this.startActivity(launchIntent);
            } catch (Exception e) {
            }
            GgeeActivity.this.finish();
		}

	}

	/**
	 * Maps service ID to serviceType: 1 gives 0, 4 or 10 give 1, anything else gives 2. Only the
	 * first failing check, in this order, shows a dialog. These are a package name outside
	 * "com.norratro.", service 4, or an ID of -1.
	 */
	private boolean checkPrerequisites() {
		boolean checkResult = true; // 成否の判定用
		String message = "";
		String applicationId = "";
		int serviceId = -1;
		int serverId = -1;
		
		// SDKの設定を取得
		GgeeSdk ggeesdk = GgeeSdk.getInstance();
		serviceId = ggeesdk.getServiceId();
		serverId = ggeesdk.getServerId();
		applicationId = ggeesdk.getApplicationId();
		
		//サービスIDからServiceTypeの設定
		if(serviceId == GgeeSdk.SERVICE_ID_JAPAN)
			serviceType = 0;
		else if(serviceId == GgeeSdk.SERVICE_ID_GAMEBOX || serviceId == GgeeSdk.SERVICE_ID_KOREA)
			serviceType = 1;
		else
			serviceType = 2;

		message = getString(GgeeSdk.getInstance().getResourceId("R.string.ggeesdk_packagename_error"));
		
		// packageName
		if (!GgeeManager.getInstance().getContext().getPackageName().startsWith(PACKAGE_TOP)) {
			DialogHelper.showDialog(this, this, message, true, null);
			checkResult = false;
		// Or, unsupported service
		} else if (serviceId == GgeeSdk.SERVICE_ID_GAMEBOX) {
			DialogHelper.showDialog(this, 
					this, 
					getString(GgeeSdk.getInstance().getResourceId("R.string.not_supported")), 
					true, 
					null);
			checkResult = false;
		// Check Application ID (Simple Check)
		} else if (applicationId.equals(Integer.toString(GgeeSdk.INVALID_ID))
					|| serviceId == GgeeSdk.INVALID_ID
					|| serverId == GgeeSdk.INVALID_ID) {
			String error = "";
			if (applicationId.equals(Integer.toString(GgeeSdk.INVALID_ID))) {
				error = "Application ID is Invalid!!";
			} else if (serviceId == GgeeSdk.INVALID_ID) {
				error = "Service ID is Invalid!!";
			} else if (serverId == GgeeSdk.INVALID_ID) {
				error = "Server ID is Invalid!!";
			}
			DialogHelper.showDialog(this, this, error, true, null);
			checkResult = false;
		}
		
		return checkResult;
	}
	
	/**
	 * Returns true only when the launch should continue normally; the other two branches end this
	 * instance.
	 */
	private boolean handleLaunchIntent() {
		boolean retval = false;

		// Finish this activity when it was started with NEW_TASK outside the task root
		if (!getIntent().hasExtra("timeout") 
				&& isTaskRoot()==false
				&& (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK)!=0) {
			Logger.debug("intent finish");
			this.finish();
			
		} else if (!isTaskRoot() && getIntent().getFlags()==0 && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			Logger.debug("get back from browser");
			Intent launchIntent = getIntent();
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			AppDataCleaner.save(appContext, FIRST_DL, "", "PLACEHOLDER_KEY1");
			// 再度このアクティビティを表示させる
			this.startActivity(launchIntent);
			this.finish();
		// Otherwise it change to true and continue
		}else{
			retval = true;
		}

		return retval;
	}
	
	/**
	 * Only the SD card check decides the result; directory and .nomedia creation failures still
	 * return true.
	 */
	private boolean prepareStorage() {
		boolean retval = false;

		// Valid sdcard
		if (TicketLoaderUtil.checkSdCard(this, this)) {	
			
			// extract resource
			DebugFlags.load(this, "PLACEHOLDER_KEY2");
			if (AppConfig.getInstance().getAppIds() != null) {
				for (String appId : AppConfig.getInstance().getAppIds()) {
					ResourceExtractor.extract(userToken, appId);
				}
			}
			//SDカードにデータを置くディレクトリを作成
			String dataDir = TicketLoaderUtil.getCacheDir(appContext)+"/data";
			if(!new File(dataDir).isDirectory()){
				new File(dataDir).mkdirs();
			}

			//.nomediaファイルを作成
			File noMediaFile = new File (TicketLoaderUtil.getCacheDir(appContext)+"/.nomedia");
			if ( ! noMediaFile.isFile()) {
				try {
					Logger.debug("make nomedia file");
					noMediaFile.createNewFile();
				} catch (Exception e) {
				}
			}
			retval = true;
		}

		return retval;
	}

	/**
	 * Called when the options menu is created.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		// No menu exists until showLayout builds one, so no options menu is shown before login.
		if (gameMenu != null) {
			gameMenu.createOptionsMenu(appContext, menu, false, false);
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Called when an options menu item is selected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (gameMenu != null) {
			// Item 10 opens the About dialog; every other item goes to the menu. The method always
			// returns false.
			if (item.getItemId() == 10) {
				new AboutDialog(this).show(this.ticketLifecycle.getInfo(), GgeeSdk.getInstance().getSdkVersionName());
			} else {
				gameMenu.selectOptionsItem(appContext, item, GgeeSdk.getInstance().getApplicationName());
			}
		}
		return false;
	}

	// Constants
	private static final String FIRST_DL = "first_dl";
	private static final String PACKAGE_TOP = "com.norratro.";
}

package com.ZalmeLix.UnrealEngine3;

import android.app.Application;

import com.norratro.GgeeSdk;
import com.norratro.thegods.R;

/**
 * Applicationクラス.
 */
public class UE3JavaAppApplication extends Application {

    /*==================================================================
     * Overridden function
     *==================================================================*/

	@Override
	public void onCreate()
	{
		// Runs before any activity, so GgeeSdk.getInstance() is already set up when GgeeActivity
		// calls it.
		super.onCreate();

		// GGEESDK Initialize
		GgeeSdk.createInstance(
				this,
				R.xml.ggee_config,
				getString(R.string.app_name),
				R.drawable.ic_launcher,
				UE3JavaApp.class.getName(),
				GgeeSdk.SERVICE_ID_KOREA);
	}

}

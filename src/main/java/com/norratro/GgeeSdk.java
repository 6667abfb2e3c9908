package com.norratro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norratro.config.ConfigManager;
import com.norratro.core.ComponentNames;
import com.norratro.sns.JacketActivity;

/**
 * Entry point of the SDK. It keeps one process-wide instance that createInstance sets; getInstance
 * returns null until then.
 */
public class GgeeSdk {

    public static final int INVALID_ID = -1;

    /** service id: japan */
    public static final int SERVICE_ID_JAPAN = 1;
    /** service id: international */
    public static final int SERVICE_ID_GLOBAL = 2;
    /** service id: amazon */
    public static final int SERVICE_ID_AMAZON = 3;
    /** service id: gamebox */
    public static final int SERVICE_ID_GAMEBOX = 4;
    /** service id: samsung */
    public static final int SERVICE_ID_SAMSUNG = 5;
    /** service id: korea */
    public static final int SERVICE_ID_KOREA = 10;

    /** result id: success */
    public static final int RESULT_SUCCESS = 0;
    /** result id: unknown error */
    public static final int RESULT_ERROR_UNKNOWN = Short.MIN_VALUE;
    /** result id: system error */
    public static final int RESULT_ERROR_SYSTEM = -1;
    /** result id: not support */
    public static final int RESULT_ERROR_NOT_SUPPORT = -2;
    /** result id: out of memory */
    public static final int RESULT_ERROR_OUTOFMEMORY = -3;
    /** result id: file io */
    public static final int RESULT_ERROR_FILE_IO = -4;
    /** result id: bad argument */
    public static final int RESULT_ERROR_BAD_ARGUMENT = -5;
    /** result id: unable to connect to network */
    public static final int RESULT_ERROR_NETWORK = -6;
    /** result id: no membership */
    public static final int RESULT_ERROR_NO_MEMBERSHIP = -7;
    /** result id: no defined */
    public static final int RESULT_ERROR_NO_DEFINED = -8;
    /** result id: user cancelled */
    public static final int RESULT_ERROR_CANCEL = -9;

    /** server id: production */
    static final int SERVER_ID_AP = 0;
    /** server id: staging */
    static final int SERVER_ID_SB = 1;

    private static GgeeSdk instance;

    private String mAppName;
    private int mAppIconId;
    private String mClassName;
    /**
     * Holds "-1" (INVALID_ID as text) until the constructor replaces it with the configured
     * application id.
     */
    private String mAppId = Integer.toString(INVALID_ID);
    private int mServiceId = INVALID_ID;
    private int mServerId = INVALID_ID;
    /**
     * Fixed version values; the code 120806 is the name "12.08.06" with the dots removed.
     */
    private String mSdkVersion = "12.08.06";
    private int mVersionCode = 120806;
    private String mSnsVersion = "12.07.00";
    private int mSnsVersionCode = 90;

    /**
     * serviceId goes to GgeeManager and selects the keys and config, while idType is what
     * getServiceId returns, so the two can differ. init must run first because getApplicationId
     * and getServerId read the context and service id it stores.
     */
    private GgeeSdk(Context context, int serviceId, String appName, int appIconId, String className, int idType) {
        mAppName = appName;
        mAppIconId = appIconId;
        mClassName = className;
        ComponentNames.setLauncherClassName(className);
        mServiceId = idType;

        GgeeManager.getInstance().init(context, serviceId);
        mAppId = GgeeManager.getInstance().getApplicationId();
        mServerId = GgeeManager.getInstance().getServerId();
        GgeeManager.getInstance().initNotification();
    }

    /**
     * Get instance.
     *
     * @return instance.
     */
    public static GgeeSdk getInstance() {
        return instance;
    }

    /**
     * Create instance.
     *
     * @param context activity.
     * @param serviceId service id.
     * @param appName application name.
     * @param appIconId application icon resource id.
     * @param className class name.
     * @param idType id type(SERVICE_ID_GLOBAL or SERVICE_ID_JAPAN).
     */
    public static GgeeSdk createInstance(Context context, int serviceId, String appName, int appIconId, String className, int idType) {
        // Every call replaces the shared instance and re-runs GgeeManager.init. Callers still
        // holding the previous instance keep the old values.
        instance = new GgeeSdk(context, serviceId, appName, appIconId, className, idType);
        return instance;
    }

    /**
     * Get app ID.<br>
     *
     * @return App ID.
     */
    String getApplicationId() {
        return mAppId;
    }

    /**
     * Get SDK version name.
     *
     * @return SDK version name.
     */
    public String getSdkVersionName() {
        return mSdkVersion;
    }

    /**
     * Get SDK version code.
     *
     * @return SDK version code.
     */
    public int getSdkVersionCode() {
        return mVersionCode;
    }

    /**
     * Get service id.
     *
     * @return Service ID. Global service[2], Japan service[1]
     */
    int getServiceId() {
        return mServiceId;
    }

    /**
     * Get server id.
     *
     * @return Server ID. Production server[0],  Staging server[1]
     */
    int getServerId() {
        return mServerId;
    }

    /**
     * Get the resource ID from the resource name.
     *
     * @param name resource name.
     * @return resource ID
     */
    public int getResourceId(String name) {
        return GgeeManager.getInstance().getResourceId(name);
    }

    /**
     * Set current activity.<br>
     *
     * @param context Current activity.
     */
    public void setCurrentActivity(Activity context) {
        GgeeManager.getInstance().setCurrentActivity(context);
    }

    /**
     * Direct the purchase activity.<br>
     *
     * @param purchase Purchase data.
     * @param requestCode Code to return, to identify purchase.
     */
    public void startPurchaseActivityForResult(Purchase purchase, int requestCode) {
        GgeeManager.getInstance().startPurchase(purchase, requestCode);
    }

    /**
     * Do the processing on return from purchase activity.<br>
     * Write the return code and the return intent in onActivityResult of the corresponding activity.<br>
     *
     * @param requestCode Code to return(returned by startPurchaseActivityForResult ())
     * @param resultCode Result code
     * @param data Intent
     * @return Return true if processing is done, false otherwise.
     */
    public boolean onPurchaseActivityResult(int requestCode, int resultCode, Intent data) {
        return GgeeManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    String getApplicationName() {
        return mAppName;
    }

    String getClassName() {
        return mClassName;
    }

    int getApplicationIcon() {
        return mAppIconId;
    }

    /**
     * If setCurrentActivity has not run, activity is null and the call fails inside the try, so
     * nothing is started and no error reaches the caller.
     */
    private void startJacketActivity(String jacketAddPost) {
        try {
            Activity activity = GgeeManager.getInstance().getActivity();
            Intent intent = new Intent(activity, JacketActivity.class);
            intent.putExtra("appid", mAppId);

            // The cookie URL and title extras are added only when present. The receiver gets no
            // key at all rather than a null value.
            String cookieUrl = ConfigManager.getInstance().getCookieUrl(2);
            if (cookieUrl != null) {
                intent.putExtra("cookie_url", cookieUrl);
            }
            if (jacketAddPost != null) {
                intent.putExtra("jacket_add_post", jacketAddPost);
            }

            // Passes the current orientation of the calling activity along with the intent.
            intent.putExtra("orientation", activity.getResources().getConfiguration().orientation);
            if (mAppName != null) {
                intent.putExtra("title", mAppName);
            }

            activity.startActivity(intent);
        } catch (Exception e) {
            // do nothing.
        }
    }

    /**
     * Sends no jacket_add_post extra at all, unlike startSocialActivity(null), which sends the
     * MYPAGE target.
     */
    public void startSocialActivity() {
        startJacketActivity(null);
    }

    public void startSocialActivity(String nextUserNumber) {
        try {
            // A null number gives "targetPageCode=MYPAGE". "123" gives
            // "targetPageCode=USERPAGE&userNo=123". The number is inserted as given.
            startJacketActivity("targetPageCode=" + (nextUserNumber == null ? "MYPAGE" : "USERPAGE&userNo=" + nextUserNumber));
        } catch (Exception e) {
            // do nothing.
        }
    }

    String getSnsVersionName() {
        return mSnsVersion;
    }

    int getSnsVersionCode() {
        return mSnsVersionCode;
    }
}

/*
 * Keeps the process-wide application settings. setServiceId picks one of eight StoreConfig objects
 * by its type, and most getters delegate to that config for the sign-in, account, market,
 * ticket-scheme, game-centre and launch-parameter values. The server-dependent URL getters go
 * through ConfigManager instead, so they follow whatever configure selected. Several feature
 * switches and lists are fixed in code as false or null. The application id stays "-1" until
 * setApplicationId is called.
 */
package com.norratro.core;

import android.content.Context;
import android.content.Intent;

import com.norratro.config.ConfigManager;
import com.norratro.store.StoreConfig;
import com.norratro.store.config.AmAltStoreConfig;
import com.norratro.store.config.AmStoreConfig;
import com.norratro.store.config.AmazonStoreConfig;
import com.norratro.store.config.BasePlatformConfig;
import com.norratro.store.config.GlobalStoreConfig;
import com.norratro.store.config.KoreaStoreConfig;
import com.norratro.store.config.SamsungStoreConfig;
import com.norratro.store.config.WebConfig;

/**
 * Application settings: the service (store type) and application id that GgeeActivity sets, and
 * the store's URLs and rules for them.
 */
public class AppConfig {

    /**
     * Index 0 is the fallback. If two configs shared a type, setServiceId would keep the later one
     * in this array.
     */
    private static final StoreConfig[] STORE_CONFIGS = {
            new BasePlatformConfig(), new AmStoreConfig(), new GlobalStoreConfig(),
            new AmazonStoreConfig(), new WebConfig(), new SamsungStoreConfig(),
            new AmAltStoreConfig(), new KoreaStoreConfig() };

    /** After STORE_CONFIGS: the constructor reads it. */
    private static final AppConfig instance = new AppConfig();

    /**
     * Stays BasePlatformConfig until setServiceId is called.
     */
    private StoreConfig storeConfig = STORE_CONFIGS[0];

    private String applicationId = "-1";

    /**
     * The constant that getC2dmSenderId returns.
     */
    private static final String C2DM_SENDER_ID = "c2dm-sender@mail.example";

    public static AppConfig getInstance() {
        return instance;
    }

    private AppConfig() {
    }

    /** Selects the store config whose type is this service id (BasePlatformConfig if none). */
    public void setServiceId(int serviceId) {
        // Resetting first means an unknown id falls back to BasePlatformConfig instead of keeping
        // the previous selection.
        storeConfig = STORE_CONFIGS[0];
        for (StoreConfig config : STORE_CONFIGS) {
            if (config.getType() == serviceId) {
                storeConfig = config;
            }
        }
    }

    public int getServiceId() {
        return storeConfig.getType();
    }

    /**
     * Returns the same value as getServiceId: the client type is the selected store config's type.
     */
    public int getClientType() {
        return storeConfig.getType();
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getAppId() {
        return applicationId;
    }

    /** Web store base ("/"-terminated) serving view/ticket/*.html. */
    public String getWebBaseUrl() {
        // Ignores the store config. The web store host comes from ConfigManager and always uses
        // https.
        return ConfigManager.getInstance().getWebBaseUrl(2);
    }

    public String getLoginUrl() {
        return storeConfig.getSignInUrl();
    }

    public String getAccountSettingUrl() {
        return storeConfig.getAccountTopUrl();
    }

    public String getMarketUrl() {
        return storeConfig.getMarketUrlPrefix();
    }

    public String getUrlScheme() {
        return storeConfig.getTicketScheme();
    }

    public String getGamecenterActivity() {
        return storeConfig.getGameCenterComponent();
    }

    public String getGamecenterUrl(String packageName, String appId) {
        return storeConfig.getInstallUrl(packageName, appId);
    }

    public String getLaunchParams(Intent intent, String dataDir) {
        // Delegates to the selected store config, which builds the query from the intent and the
        // data directory.
        return storeConfig.buildIdentifiedQuery(intent, dataDir);
    }

    /** Nothing sets an application context here. */
    public Context getAppContext() {
        return null;
    }

    /** The URL whose login cookie identifies the user. */
    public String getUserToken() {
        // Returns a URL, not a token: the same https URL as ConfigManager.getCookieUrl(2), which
        // is the SNS host.
        return ConfigManager.getInstance().getCookieUrl(2);
    }

    /** Other applications whose data is extracted at start; none. */
    public String[] getAppIds() {
        return null;
    }

    public String getConfigName() {
        return "ggee_config";
    }

    public boolean useLauncherMenu() {
        return false;
    }

    public boolean isAutoDownloadEnabled() {
        return false;
    }

    public boolean isDeviceTokenEnabled() {
        return false;
    }

    /** The account that sends this app's C2DM messages (production). */
    public String getC2dmSenderId() {
        return C2DM_SENDER_ID;
    }

    /** True when the staging server was configured. */
    public static boolean isTestEnvironment(Context context) {
        // The context is not used. The answer reflects only the last configure call.
        return ConfigManager.getInstance().getServerId() == 1;
    }
}

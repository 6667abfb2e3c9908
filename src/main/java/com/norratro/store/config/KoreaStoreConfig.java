/*
 * Korean store settings: it keeps AmStoreConfig's flow flags, API URL and single-pair
 * buildIdentifiedQuery, and replaces type, store code, scheme, mail, install URL, game-center
 * component and allowed URL prefixes.
 */
package com.norratro.store.config;

import com.norratro.GgeeSdk;
import com.norratro.core.AppConfig;

/**
 * 韓国 GameStoreのConfigクラス
 */
public class KoreaStoreConfig  extends AmStoreConfig {
    @Override
    public int getType() {
        return GgeeSdk.SERVICE_ID_KOREA;
    }

    @Override
    public String getStoreCode() {
        return "kg";
    }
    @Override
    public String getGameCenterComponent() {
        // The package part is gamecenterkr, while the activity class sits under
        // com.norratro.gamecenteram.
        return "com.norratro.gamecenterkr com.norratro.gamecenteram.GGeeGamecenter";
    }

    /**
     * A fixed market search URL, whatever the arguments.
     */
    @Override
    public String getInstallUrl(String gameId, String serviceId) {
        return "market://search?q=Example+Studio%2C+inc.&c=apps";
    }


    @Override
    public String getTicketScheme() {
        return "ggee-ticket-kg";
    }

    /**
     * Allows the web base URL from AppConfig, whereas the parent allows its API URL.
     */
    @Override
    public String[] getAllowedUrlPrefixes() {
        return new String[] { AppConfig.getInstance().getWebBaseUrl() };
    }

    @Override
    public String getMailAddress() {
        return "notice@alpha.example";
    }
}

/*
 * Samsung store settings layered on GlobalStoreConfig: it turns off the standard flow and turns on
 * the Samsung flow, sends its own ticket type, and derives its market prefix, app page URL and
 * install URL from one search URL constant. Session and credential handling come from the parent's
 * buildIdentifiedQuery.
 */
package com.norratro.store.config;

import android.content.Context;

import com.norratro.GgeeSdk;

/**
 * Samsung Apps SDK用のConfigクラス
 */
public class SamsungStoreConfig extends GlobalStoreConfig {
    /**
     * getInstallUrl cuts the last four characters, so this value must keep ending in "?id=".
     */
    private static final String EXTERNAL_PARAMATER_SAMSUNG_SEARCH_URL = "http://alpha.example/gamehub/index.html?id=";

    @Override
    public int getType() {
        return GgeeSdk.SERVICE_ID_SAMSUNG;
    }

    @Override
    public String getTicketTypeParam() {
        return "ticket_type=samsung";
    }

    @Override
    public String getMarketUrlPrefix() {
        return EXTERNAL_PARAMATER_SAMSUNG_SEARCH_URL;
    }

    /**
     * Appends the packageName argument directly, whereas the parent uses the context's package
     * name.
     */
    @Override
    public String getAppPageUrl(Context context, String packageName) {
        return EXTERNAL_PARAMATER_SAMSUNG_SEARCH_URL + packageName;
    }

    @Override
    public String getMailAddress() {
        return "";
    }

    @Override
    public boolean usesStandardFlow() {
        return false;
    }

    @Override
    public boolean usesSamsungFlow() {
        return true;
    }

    @Override
    public String getStoreCode() {
        return "gs";
    }

    @Override
    public String getGameCenterComponent() {
        // The package part is gamecentergs, while the activity class sits under
        // com.norratro.gamecenteram.
        return "com.norratro.gamecentergs com.norratro.gamecenteram.GGeeGamecenter";
    }

    @Override
    public String getInstallUrl(String gameId, String serviceId) {
        // 検索URLから"?id="を除いたURL
        return EXTERNAL_PARAMATER_SAMSUNG_SEARCH_URL.substring(0, EXTERNAL_PARAMATER_SAMSUNG_SEARCH_URL.length()-4);
    }

    @Override
    public String getTicketScheme() {
        return "ggee-ticket-gs";
    }
}

/*
 * Amazon store settings layered on GlobalStoreConfig: it replaces the market prefix, app page,
 * install URL, store code, scheme and game-center component, and inherits the API URLs, the ticket
 * type parameter and buildIdentifiedQuery.
 */
package com.norratro.store.config;

import android.content.Context;

import com.norratro.GgeeSdk;

/**
 * ゲーム情報取得実装のAmazon用Configクラス
 */
public class AmazonStoreConfig extends GlobalStoreConfig {
    /* Amazon版ゲームセンターのパッケージ名 */
    private static final String STORE_GAMECENTER_AMAZON_PACKAGE_NAME = "com.norratro.gamecenteramazon";

    @Override
    public int getType() {
        return GgeeSdk.SERVICE_ID_AMAZON;
    }

    @Override
    public String getMarketUrlPrefix() {
        return "http://www.amazon.com/gp/mas/dl/android?p=";
    }

    /**
     * Same prefix as getMarketUrlPrefix, followed by the calling app's package name from the
     * context.
     */
    @Override
    public String getAppPageUrl(Context context, String packageName) {
        return "http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
    }

    @Override
    public String getMailAddress() {
        return "";
    }

    @Override
    public String getStoreCode() {
        return "ga";
    }

    /**
     * Gives the package name, a space, then the package name plus ".GGeeGamecenter".
     */
    @Override
    public String getGameCenterComponent() {
        return STORE_GAMECENTER_AMAZON_PACKAGE_NAME + " "
                + STORE_GAMECENTER_AMAZON_PACKAGE_NAME + ".GGeeGamecenter";
    }

    /**
     * Appends gameId and a showAll flag to the same prefix; for gameId "g1" the result is the
     * prefix plus "g1&showAll=1".
     */
    @Override
    public String getInstallUrl(String gameId, String serviceId) {
        return "http://www.amazon.com/gp/mas/dl/android?p=" + gameId + "&showAll=1";
    }

    @Override
    public String getTicketScheme() {
        return "ggee-ticket-ga";
    }
}

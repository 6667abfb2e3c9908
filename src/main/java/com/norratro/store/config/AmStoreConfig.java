/*
 * Supplies the Japanese Android-market store settings: type, store code, ticket scheme,
 * game-center component and the URLs a caller opens or calls. API and sign-in URLs are rebuilt on
 * each call from the ConfigManager and AppConfig singletons, so they follow whatever base URLs
 * those hold at that moment.
 */
package com.norratro.store.config;

import android.content.Context;
import android.content.Intent;

import com.norratro.GgeeSdk;
import com.norratro.config.ConfigManager;
import com.norratro.core.AppConfig;
import com.norratro.utils.support.QueryBuilder;

/**
 * ゲーム情報取得実装のAndroidMarket用Configクラス
 */
public class AmStoreConfig extends BaseStoreConfig {
    @Override
    public int getType() {
        return GgeeSdk.SERVICE_ID_JAPAN;
    }

    /**
     * Built from the calling app's own package name, taken from the context.
     */
    @Override
    public String getAppPageUrl(Context context, String packageName) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    @Override
    public String getMailAddress() {
        return "push@alpha.example";
    }

    @Override
    public boolean usesStandardFlow() {
        return true;
    }

    @Override
    public boolean usesSamsungFlow() {
        return false;
    }

    /**
     * Same string as the single entry of getAllowedUrlPrefixes, so API calls fall under the
     * allowed prefix; change both together.
     */
    @Override
    public String getApiUrl() {
        return ConfigManager.getInstance().getSecureBaseUrl(2) + "app/am/1.0.1/";
    }

    @Override
    public String getSignInUrl() {
        return AppConfig.getInstance().getWebBaseUrl() + "view/ticket/gateway.html";
    }

    @Override
    public String getAccountTopUrl() {
        return AppConfig.getInstance().getWebBaseUrl() + "view/ticket/accountTop.html";
    }

    @Override
    public String[] getAllowedUrlPrefixes() {
        return new String[] { ConfigManager.getInstance().getSecureBaseUrl(2) + "app/am/1.0.1/" };
    }

    @Override
    public String getStoreCode() {
        return "ticketloader";
    }

    /**
     * Parses resStr with QueryBuilder and returns at most one pair: sessionId when lsik is
     * non-empty, else email when that is non-empty, else an empty string. Example: lsik "abc" and
     * email "u" give "sessionId=abc"; lsik "" and email "u" give "email=u". The intent is not
     * read.
     */
    @Override
    public String buildIdentifiedQuery(Intent intent, String resStr) {
        String identifiedString = "";
        QueryBuilder codeQuery = new QueryBuilder(resStr);
        String lsik = codeQuery.getValue("lsik", codeQuery.getDefaultKey());
        String email = codeQuery.getValue("email", "uowi3ujlsadf43fj");

        if (lsik.length() > 0) {
            identifiedString = "sessionId=" + lsik;
        } else if (email.length() > 0) {
            identifiedString = "email=" + email;
        }
        return identifiedString;
    }

    /**
     * Package name and activity class joined by a single space.
     */
    @Override
    public String getGameCenterComponent() {
        return "com.norratro.gamecenteram com.norratro.gamecenteram.GGeeGamecenter";
    }

    @Override
    public String getInstallUrl(String gameId, String serviceId) {
        return "http://ap.beta.example/st/am/install/";
    }

    @Override
    public String getTicketScheme() {
        return "ggee-ticket";
    }

    @Override
    public boolean isGlobalStore() {
        return false;
    }
}

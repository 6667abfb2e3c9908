/*
 * Supplies the global store settings and is the parent of the Amazon and Samsung configs, which
 * inherit its API URLs, sign-in pages and buildIdentifiedQuery. Unlike AmStoreConfig it reports
 * itself as a global store, sends a ticket type parameter, and builds a query that can hold
 * several pairs: a session id plus either credentials from a VIEW intent's data URI or email and
 * member code read from the response string.
 */
package com.norratro.store.config;

import android.content.Context;
import android.content.Intent;

import com.norratro.GgeeSdk;
import com.norratro.config.ConfigManager;
import com.norratro.core.AppConfig;
import com.norratro.utils.support.QueryBuilder;

/**
 * GameStore(グローバル版）のConfigクラス
 */
public class GlobalStoreConfig extends BaseStoreConfig {

    @Override
    public int getType() {
        return GgeeSdk.SERVICE_ID_GLOBAL;
    }

    /**
     * Amazon inherits this value unchanged; Samsung overrides it.
     */
    @Override
    public String getTicketTypeParam() {
        return "ticket_type=am";
    }
    @Override
    public String getAppPageUrl(Context context, String packageName) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    @Override
    public String getMailAddress() {
        return "push.g@alpha.example";
    }

    @Override
    public boolean usesStandardFlow() {
        return true;
    }

    @Override
    public boolean usesSamsungFlow() {
        return false;
    }

    @Override
    public String getApiUrl() {
        return ConfigManager.getInstance().getSecureBaseUrl(2) + "app/gs/1.0.0/";
    }

    @Override
    public String getSignInUrl() {
        return AppConfig.getInstance().getWebBaseUrl() + "view/ticket/signIn.html";
    }

    @Override
    public String getAccountTopUrl() {
        return AppConfig.getInstance().getWebBaseUrl() + "view/ticket/accountTop.html";
    }

    /**
     * Matches getApiUrl, so API calls fall under the allowed prefix; keep the two in step.
     */
    @Override
    public String[] getAllowedUrlPrefixes() {
        return new String[] { ConfigManager.getInstance().getSecureBaseUrl(2) + "app/gs/1.0.0/" };
    }

    @Override
    public String getStoreCode() {
        return "gg";
    }

    /**
     * Starts with sessionId when lsik is non-empty, then appends further pairs; "&" is added only
     * when something is already present, so the result never starts with "&" and is empty when
     * nothing is found.
     */
    @Override
    public String buildIdentifiedQuery(Intent intent, String resStr) {
        String identifiedString = "";
        QueryBuilder codeQuery = new QueryBuilder(resStr);
        String lsik = codeQuery.getValue("lsik", codeQuery.getDefaultKey());
        if (lsik.length() > 0) {
            identifiedString = "sessionId=" + lsik;
        }

        // For a VIEW intent the data URI's raw query is copied with its keys renamed; otherwise
        // email and member_code come from resStr. Example: lsik "abc" and query "id=u&p=x" give
        // "sessionId=abc&email=u&password=x".
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String addAuth = intent.getData().getQuery();
            if (addAuth != null) {
                String replaceStr = addAuth.replaceAll("id=", "email=");
                replaceStr = replaceStr.replaceAll("p=", "password=");
                if (identifiedString.length() > 0) {
                    identifiedString += "&";
                }
                identifiedString += replaceStr;
            }
        } else {
            // Example: lsik "", email "a" and member_code "7" give "email=a&member_code=7".
            String email = codeQuery.getValue("email", "uowi3ujlsadf43fj");
            String code = codeQuery.getValue("member_code", "uowi3ujlsadf43fj");
            if (email.length() > 0) {
                if (identifiedString.length() > 0) {
                    identifiedString += "&";
                }
                identifiedString += "email=" + email;
            }
            if (code.length() > 0) {
                if (identifiedString.length() > 0) {
                    identifiedString += "&";
                }
                identifiedString += "member_code=" + code;
            }
        }

        return identifiedString;
    }
    
    @Override
    public String getGameCenterComponent() {
        return "com.norratro.gamecenterglobal com.norratro.gamecenterglobal.GGeeGamecenter";
    }

    @Override
    public String getInstallUrl(String gameId, String serviceId) {
        // 引数に関わらず静的URLを返す
        return "http://alpha.example/global/view/top/index.html";
    }

    @Override
    public String getTicketScheme() {
        return "ggee-ticket-gg";
    }

    /**
     * True here and in the Amazon and Samsung subclasses, which do not override it.
     */
    @Override
    public boolean isGlobalStore() {
        return true;
    }
}

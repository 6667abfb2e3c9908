/*
 * Describes one store type: the URLs, codes and scheme it uses, which of two purchase flows
 * applies, and helpers that build app-page and install URLs or an identified query.
 */
package com.norratro.store;

import android.content.Context;
import android.content.Intent;

/**
 * Rules of one store (market) type; getType() equals a GgeeSdk.SERVICE_ID_* value.
 */
public interface StoreConfig {
    int getType();

    String getMarketUrlPrefix();

    String getTicketTypeParam();

    String getAppPageUrl(Context context, String packageName);

    String getMailAddress();

    boolean usesStandardFlow();

    boolean usesSamsungFlow();

    String getApiUrl();

    String getSignInUrl();

    String getAccountTopUrl();

    String[] getAllowedUrlPrefixes();

    String getStoreCode();

    String buildIdentifiedQuery(Intent intent, String resStr);

    String getGameCenterComponent();

    String getInstallUrl(String gameId, String serviceId);

    String getTicketScheme();

    boolean isGlobalStore();
}

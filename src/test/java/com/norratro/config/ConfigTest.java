/*
 * Checks how configuration values are chosen. ConfigManager picks host URLs and the support
 * address from a server id and a service type. AppConfig maps a service id to a client type, login
 * URL and URL scheme. SdkUtils reads values and defaults from the config XML. ConfigManager and
 * AppConfig are shared instances, so each check sets its inputs before reading.
 */
package com.norratro.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.norratro.core.AppConfig;
import com.norratro.store.config.AmStoreConfig;
import com.norratro.thegods.R;
import com.norratro.utils.SdkUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigTest {

    @Test
    public void hostUrlsFollowServerAndRegion() {
        ConfigManager cm = ConfigManager.getInstance();
        // From these rows, the server id changes the secure base and SNS URLs. The service type
        // changes the game API host, SNS host and support address; the base URL depends only on
        // the server id.
        String[][] expected = {
                // serverId, serviceType, game API, base, SNS, support mail
                { "0", "0", "https://ap.beta.example/", "https://ap.beta.example/", "http://jacket.alpha.example/", "support@beta.example" },
                { "0", "1", "https://k-ap.alpha.example/", "https://ap.beta.example/", "http://k-jacket.alpha.example/", "contact-gb@alpha.example" },
                { "0", "2", "https://g-ap.alpha.example/", "https://ap.beta.example/", "http://g-jacket.alpha.example/", "support-am@alpha.example" },
                { "1", "0", "https://ap.beta.example/", "https://sb-ap.beta.example/", "http://sb-jacket.alpha.example/", "support@beta.example" },
        };
        for (String[] row : expected) {
            cm.configure(Integer.parseInt(row[0]), Integer.parseInt(row[1]));
            assertEquals(row[2], cm.getHostUrl(2));
            assertEquals(row[3], cm.getSecureBaseUrl(2));
            assertEquals(row[4], cm.getSnsUrl(1));
            assertEquals(row[5], cm.getSupportMailAddress());
        }
        // With server id 1, the cookie URL follows the SNS host, and the base URL stays the same
        // for every service type.
        cm.configure(1, 1);
        assertEquals("https://sb-jacket.alpha.example/", cm.getCookieUrl(2));
        cm.configure(1, 2);
        assertEquals("https://sb-ap.beta.example/", cm.getSecureBaseUrl(2));
    }

    @Test
    public void storeTypeSelectsStoreUrls() {
        ConfigManager.getInstance().configure(0, 1);
        AppConfig ac = AppConfig.getInstance();
        String gateway = "https://k-store.alpha.example/view/ticket/gateway.html";
        String signIn = "https://k-store.alpha.example/view/ticket/signIn.html";
        // Ids 0, 4 and any unknown id such as 99 all fall back to client type 0, with no login URL
        // and the default scheme.
        Object[][] expected = {
                // service id, selected type, login URL, ticket scheme
                { 0, 0, "", "gmogame" }, { 1, 1, gateway, "ggee-ticket" }, { 2, 2, signIn, "ggee-ticket-gg" },
                { 3, 3, signIn, "ggee-ticket-ga" }, { 4, 4, "", "gmogame" }, { 5, 5, signIn, "ggee-ticket-gs" },
                { 6, 6, gateway, "ggee-ticket" }, { 10, 10, gateway, "ggee-ticket-kg" }, { 99, 0, "", "gmogame" },
        };
        for (Object[] row : expected) {
            ac.setServiceId((Integer) row[0]);
            assertEquals(row[1], ac.getClientType());
            assertEquals(row[2], ac.getLoginUrl());
            assertEquals(row[3], ac.getUrlScheme());
        }
        // the store's own API URLs are among its allowed ones
        AmStoreConfig am = new AmStoreConfig();
        // The store's API URL must begin with its first allowed prefix.
        assertTrue(am.getApiUrl(), am.getApiUrl().startsWith(am.getAllowedUrlPrefixes()[0]));
    }

    @Test
    public void sdkUtilsReadsTheConfigXml() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("12345", SdkUtils.getApplicationId(context, R.xml.ggee_config));
        // Missing entries differ in their defaults: server type and meta value come back as "",
        // and the license key as null.
        assertEquals("", SdkUtils.getServerType(context, R.xml.ggee_config));
        assertEquals("thegods-consumer-key", SdkUtils.getConsumerKey(context, R.xml.ggee_config));
        assertEquals("thegods-consumer-secret", SdkUtils.getConsumerSecret(context, R.xml.ggee_config));
        assertNull(SdkUtils.getLicenseKey(context, R.xml.ggee_config));
        assertEquals("", SdkUtils.getMetaValue(context, R.xml.ggee_config, "CaAPPKEY"));
        // an XML without an application id
        assertEquals("-1", SdkUtils.getApplicationId(context, android.R.anim.fade_in));
    }
}

package com.ZalmeLix.UnrealEngine3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.norratro.WebCookies;
import com.norratro.config.ConfigManager;
import com.norratro.core.AppConfig;
import com.norratro.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;

/** Issue 4: the engine asks for an access token (AccessTokenAsyncTask REQUEST_ACCESS_TOKEN). */
@RunWith(RobolectricTestRunner.class)
public class AccessTokenJobTest {

    private static int await(UE3JavaApp game) throws Exception {
        for (int i = 0; i < 500 && game.lastResult == Integer.MIN_VALUE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return game.lastResult;
    }

    @Test
    public void tokenAfterLoginOnly() throws Exception {
        PlatformServer server = PlatformServer.start();
        ConfigManager.getInstance().configure(0, 1); // as GgeeActivity does for this app (service 10)
        UE3JavaApp game = Robolectric.buildActivity(UE3JavaApp.class).setup().get();

        game.requestAccessToken(1);
        assertEquals(-0x8000, await(game));
        assertEquals("", game.lastValue);

        // the login page, posted as the login WebView posts it; its session cookie kept
        String page = AppConfig.getInstance().getWebBaseUrl() + "view/ticket/gateway.html";
        HttpURLConnection login = (HttpURLConnection) new URL(page).openConnection();
        login.setDoOutput(true);
        login.getOutputStream().write("imei=&applicationId=12345&imsi=".getBytes("UTF-8"));
        assertEquals(200, login.getResponseCode());
        WebCookies.apply(page, login.getHeaderField("Set-Cookie"));

        game.lastResult = Integer.MIN_VALUE;
        game.requestAccessToken(1);
        assertEquals(0, await(game));
        String session = login.getHeaderField("Set-Cookie").split(";")[0].split("=")[1];
        assertSame(server.sessions.get(session), server.tokenUser(game.lastValue));
    }
}

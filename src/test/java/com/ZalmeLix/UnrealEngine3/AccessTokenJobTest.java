/*
 * Robolectric test of the token flow. With the PlatformServer and the launcher running, a token
 * request from the game activity fails before login. After the login page is played, the request
 * succeeds and the token resolves to the same user object as the session cookie.
 * Network.getAccessToken must also work on a plain background thread but throw RequestException on
 * the test thread. Finally, swapping the consumer secret must make the request fail again, and the
 * secret is restored in finally.
 */
package com.ZalmeLix.UnrealEngine3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.norratro.LauncherTest;
import com.norratro.Network;
import com.norratro.RequestException;
import com.norratro.core.ClientInfo;
import com.norratro.stub.LoginApi;
import com.norratro.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The engine asks for an access token (AccessTokenAsyncTask REQUEST_ACCESS_TOKEN). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PostingWebView.class)
public class AccessTokenJobTest {

    private static int requestToken(UE3JavaApp game) throws Exception {
        // MIN_VALUE marks "no result yet"; the game overwrites it when it answers.
        game.lastResult = Integer.MIN_VALUE;
        game.requestAccessToken(1);
        // Up to 500 rounds of running the main looper's posted work and sleeping 10 ms, about 5
        // seconds. It returns MIN_VALUE if no answer arrives.
        for (int i = 0; i < 500 && game.lastResult == Integer.MIN_VALUE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return game.lastResult;
    }

    @Test
    public void tokenAfterLoginWithTheAppsConsumerOnly() throws Exception {
        PlatformServer server = PlatformServer.start();
        Activity launcher = LauncherTest.start(); // not logged in: the login view
        UE3JavaApp game = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
        // The expected result before login.
        assertEquals(-0x8000, requestToken(game));

        WebView login = LauncherTest.loginView(launcher);
        LauncherTest.play(login, LauncherTest.fetch(login));
        assertEquals(0, requestToken(game));
        // The regex keeps what follows the session cookie's name up to the next ';'. For example,
        // "a=1; SID=xyz; b=2" gives "xyz" when the name is SID.
        String session = CookieManager.getInstance().getCookie(ClientInfo.getUserIdApiUrl())
                .replaceAll(".*" + PlatformServer.SESSION_COOKIE + "=([^;]*).*", "$1");
        // assertSame requires the very user object the server holds for this session, not merely
        // an equal one.
        assertSame(server.sessions.get(session), server.tokenUser(game.lastValue));
        // any thread but the main one may ask, also one at the default priority
        String[] token = new String[1];
        Thread plain = new Thread(() -> {
            try {
                token[0] = Network.getAccessToken();
            } catch (Exception e) {
                token[0] = e.toString();
            }
        });
        plain.start();
        // join makes the thread's write to token[0] visible before the assertion.
        plain.join();
        assertSame(server.sessions.get(session), server.tokenUser(token[0]));
        // The test itself runs on the main looper thread, where the call must throw.
        assertThrows(RequestException.class, Network::getAccessToken);
        // the stand-in holds another secret for the app's consumer key than ggee_config.xml
        String secret = LoginApi.CONSUMERS.put("thegods-consumer-key", "another-secret");
        try {
            assertEquals(-0x8000, requestToken(game));
        } finally {
            LoginApi.CONSUMERS.put("thegods-consumer-key", secret);
        }
    }
}

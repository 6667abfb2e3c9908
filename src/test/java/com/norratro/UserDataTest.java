package com.norratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.webkit.CookieManager;

import com.ZalmeLix.UnrealEngine3.UE3JavaApp;
import com.norratro.config.ConfigManager;
import com.norratro.core.AppConfig;
import com.norratro.core.ClientInfo;
import com.norratro.stub.PlatformServer;
import com.norratro.stub.UserApi;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Issue 9: the game (UE3JavaApp) reads user data and leaderboards with a token from a login. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    private static final int NONE = Integer.MIN_VALUE;
    private PlatformServer server;
    private UE3JavaApp game;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        ConfigManager.getInstance().configure(0, 1); // what GgeeActivity sets for service 10
        game = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
    }

    /** Logs in on the stand-in's login page as the WebView would, then asks for a token as the engine does. */
    private String login() throws Exception {
        String page = AppConfig.getInstance().getWebBaseUrl() + "view/ticket/gateway.html";
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        assertEquals(200, connection.getResponseCode());
        // the cookie's Domain covers the API host; Robolectric's CookieManager keeps cookies per URL
        for (String url : new String[] { page, ClientInfo.getUserIdApiUrl() }) {
            CookieManager.getInstance().setCookie(url, connection.getHeaderField("Set-Cookie"));
        }
        game.requestAccessToken(1);
        assertEquals(0, await());
        return game.lastValue;
    }

    /** Waits for the game's next callback and returns its result code (NONE if none came). */
    private int await() throws Exception {
        for (int i = 0; i < 300 && game.lastResult == NONE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        int result = game.lastResult;
        game.lastResult = NONE;
        return result;
    }

    @Test
    public void profileOfSelfAndOthers() throws Exception {
        String other = server.tokenUser(login()).userNo;
        String token = login();
        game.getUser(token, null);
        assertEquals(0, await());
        assertEquals(server.tokenUser(token).userNo, game.lastUsers[0].getUid());
        assertEquals(server.tokenUser(token).nickname, game.lastUsers[0].getNickname());
        game.getUser(token, other);
        assertEquals(0, await());
        assertEquals(other, game.lastUsers[0].getUid());
        game.getUser(token, "999999");
        assertEquals(GgeeSdk.RESULT_ERROR_BAD_ARGUMENT, await());
    }

    @Test
    public void friendsPage() throws Exception {
        PlatformServer.User a = server.tokenUser(login());
        PlatformServer.User b = server.tokenUser(login());
        String token = login();
        PlatformServer.User me = server.tokenUser(token);
        UserApi.befriend(me, a);
        UserApi.befriend(me, b);
        game.getUser(token, null);
        await();
        game.getFriends(game.lastUsers[0], token, 1, 5);
        assertEquals(0, await());
        assertEquals(1, game.lastUsers.length);
        assertEquals(b.userNo, game.lastUsers[0].getUid());
    }

    @Test
    public void profileImage() throws Exception {
        String token = login();
        game.getUser(token, null);
        await();
        GgeeUser me = game.lastUsers[0];
        game.getUserImage(me, GgeeUser.PictureType.PROFILE, GgeeUser.PictureSize.SMALL, GgeeUser.PictureFormat.PNG);
        assertEquals(0, await());
        URL url = new URL(ConfigManager.getInstance().getHostUrl(2) + "game/1.0.0/api/user.getImage?userNo=" + me.getUid()
                + "&type=profile&size=small&format=png");
        try (InputStream in = url.openStream()) {
            assertArrayEquals(in.readAllBytes(), game.lastImage);
        }
        assertEquals("PNG", new String(game.lastImage, 1, 3, "US-ASCII"));
        game.getUserImage(me, 99, GgeeUser.PictureSize.SMALL, GgeeUser.PictureFormat.PNG);
        assertEquals(NONE, await());
    }

    @Test
    public void storeAndReadScore() throws Exception {
        String token = login();
        game.storeScore(token, "stage1", 1200);
        assertEquals(0, await());
        game.getScore(token, "stage1");
        assertEquals(0, await());
        assertEquals("1200", game.lastValue);
        game.getScore("unknown-token", "stage1");
        assertEquals(GgeeSdk.RESULT_ERROR_NO_MEMBERSHIP, await());
    }

    /** Result codes: arguments the task refuses without a request (-5), and a failed HTTP request (-6). */
    @Test
    public void resultCodes() throws Exception {
        game.storeScore(null, "stage1", 1);
        assertEquals(GgeeSdk.RESULT_ERROR_BAD_ARGUMENT, await());
        game.getScore(login(), null);
        assertEquals(GgeeSdk.RESULT_ERROR_BAD_ARGUMENT, await());
        GgeeUser stranger = new GgeeUser();
        stranger.set("999999", null, null, null, null, null);
        game.getUserImage(stranger, GgeeUser.PictureType.PROFILE, GgeeUser.PictureSize.SMALL, GgeeUser.PictureFormat.PNG);
        assertEquals(GgeeSdk.RESULT_ERROR_NETWORK, await());
    }
}

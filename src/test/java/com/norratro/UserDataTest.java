/*
 * Checks the game activity's platform calls for token, profiles, friends, profile image and scores
 * after a launcher login. Each test starts the server, logs in through LauncherTest and builds
 * UE3JavaApp. The calls answer asynchronously: the game sets lastResult plus one of lastValue,
 * lastUsers or lastImage. await() polls until lastResult leaves NONE and then resets it, so each
 * call must be followed by one await before the next call.
 */
package com.norratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ZalmeLix.UnrealEngine3.UE3JavaApp;
import com.norratro.config.ConfigManager;
import com.norratro.stub.PlatformServer;
import com.norratro.stub.UserApi;

import java.io.InputStream;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The game (UE3JavaApp) reads user data and leaderboards with a token for the user who logged in at its start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PostingWebView.class)
public class UserDataTest {
    /**
     * await() treats NONE as "no callback yet" and writes it back after reading each result.
     */
    private static final int NONE = Integer.MIN_VALUE;
    private PlatformServer server;
    private UE3JavaApp game;

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        LauncherTest.login();
        game = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
    }

    /** The engine asks for a token of the user who logged in at the app's start. */
    private String token() throws Exception {
        game.requestAccessToken(1);
        assertEquals(0, await());
        return game.lastValue;
    }

    /** Waits for the game's next callback and returns its result code (NONE if none came). */
    private int await() throws Exception {
        // Polls up to 300 times at 10 ms, about three seconds, draining the main looper so
        // callbacks posted there can run.
        for (int i = 0; i < 300 && game.lastResult == NONE; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        int result = game.lastResult;
        // Resetting to NONE stops the next await from reading this result again.
        game.lastResult = NONE;
        return result;
    }

    @Test
    public void profileOfSelfAndOthers() throws Exception {
        // The second user is created first so there is a real number to look up. An unknown number
        // such as "999999" gets a bad-argument result.
        String other = server.createUser().userNo;
        String token = token();
        // A null user number asks for the token's own user.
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
        PlatformServer.User a = server.createUser();
        PlatformServer.User b = server.createUser();
        String token = token();
        PlatformServer.User me = server.tokenUser(token);
        UserApi.befriend(me, a);
        UserApi.befriend(me, b);
        game.getUser(token, null);
        await();
        // With friends added as a then b, a start of 1 and a count of 5 return one user, b.
        game.getFriends(game.lastUsers[0], token, 1, 5);
        assertEquals(0, await());
        assertEquals(1, game.lastUsers.length);
        assertEquals(b.userNo, game.lastUsers[0].getUid());
    }

    @Test
    public void profileImage() throws Exception {
        String token = token();
        game.getUser(token, null);
        await();
        GgeeUser me = game.lastUsers[0];
        game.getUserImage(me, GgeeUser.PictureType.PROFILE, GgeeUser.PictureSize.SMALL, GgeeUser.PictureFormat.PNG);
        assertEquals(0, await());
        // The same image is fetched straight from the server, and its bytes must equal what the
        // game received.
        URL url = new URL(ConfigManager.getInstance().getHostUrl(2) + "game/1.0.0/api/user.getImage?userNo=" + me.getUid()
                + "&type=profile&size=small&format=png");
        try (InputStream in = url.openStream()) {
            assertArrayEquals(in.readAllBytes(), game.lastImage);
        }
        // Bytes 1 to 3 of a PNG file's signature read "PNG".
        assertEquals("PNG", new String(game.lastImage, 1, 3, "US-ASCII"));
        // For an out-of-range picture type no callback arrives at all, so await gives up and
        // returns NONE.
        game.getUserImage(me, 99, GgeeUser.PictureSize.SMALL, GgeeUser.PictureFormat.PNG);
        assertEquals(NONE, await());
    }

    @Test
    public void storeAndReadScore() throws Exception {
        String token = token();
        game.storeScore(token, "stage1", 1200);
        assertEquals(0, await());
        game.getScore(token, "stage1");
        assertEquals(0, await());
        assertEquals("1200", game.lastValue);
        // A token the server does not know gives the no-membership code rather than a network
        // error.
        game.getScore("unknown-token", "stage1");
        assertEquals(GgeeSdk.RESULT_ERROR_NO_MEMBERSHIP, await());
    }

    /** Result codes: arguments the task refuses without a request (-5), and a failed HTTP request (-6). */
    @Test
    public void resultCodes() throws Exception {
        // A null token or a null score key is refused with bad-argument, without any request being
        // sent.
        game.storeScore(null, "stage1", 1);
        assertEquals(GgeeSdk.RESULT_ERROR_BAD_ARGUMENT, await());
        game.getScore(token(), null);
        assertEquals(GgeeSdk.RESULT_ERROR_BAD_ARGUMENT, await());
        GgeeUser stranger = new GgeeUser();
        stranger.set("999999", null, null, null, null, null);
        // The server has no image for this user number, so the request fails and the result is the
        // network error.
        game.getUserImage(stranger, GgeeUser.PictureType.PROFILE, GgeeUser.PictureSize.SMALL, GgeeUser.PictureFormat.PNG);
        assertEquals(GgeeSdk.RESULT_ERROR_NETWORK, await());
    }
}

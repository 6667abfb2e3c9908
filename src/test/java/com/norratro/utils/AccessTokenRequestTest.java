package com.norratro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;

import com.norratro.stub.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessTokenRequestTest {

    private static final String HOST = "https://k-ap.alpha.example/";
    private static final String API = HOST + "game/1.0.0/api/oAuth.getAccessToken";

    /** Posts the signed request the way Network does; the token, or the HTTP status as a string. */
    private static String requestToken(String userNo, String key, String secret) {
        AccessTokenRequest signer = new AccessTokenRequest();
        assertEquals(0, signer.requestNonce(API, HOST, userNo, key, secret));
        Context context = RuntimeEnvironment.getApplication();
        HttpRequest request = new HttpRequest(context, API, signer.getNonce(), null, "POST");
        int rc = request.execute(null);
        return rc == 0 ? request.getOAuthToken() : Integer.toString(rc);
    }

    @Test
    public void standInAcceptsOnlyTheRightKeyAndSecret() throws Exception {
        PlatformServer server = PlatformServer.start();
        PlatformServer.User user = server.createUser();

        String token = requestToken(user.userNo, "thegods-consumer-key", "thegods-consumer-secret");
        assertSame(user, server.tokenUser(token));

        assertEquals("401", requestToken(user.userNo, "thegods-consumer-key", "other-secret"));
        assertEquals("401", requestToken(user.userNo, "other-key", "thegods-consumer-secret"));
        assertEquals("401", requestToken("999", "thegods-consumer-key", "thegods-consumer-secret"));
    }
}

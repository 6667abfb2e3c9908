/*
 * Checks when GgeeManager reports a user number. Before any session it returns an empty string.
 * Once a session cookie is set on the user-id API URL, it returns that session's user number. When
 * the getUserNo route answers with stat "ng", it returns empty again, even though the same reply
 * still carries a valid userNo.
 */
package com.norratro;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.webkit.CookieManager;

import com.norratro.core.ClientInfo;
import com.norratro.stub.LoginApi;
import com.norratro.stub.PlatformServer;
import com.norratro.stub.PlatformServer.Response;
import com.norratro.thegods.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GgeeManagerUserNumberTest {

    @Test
    public void userNumberOnlyForStatOk() throws Exception {
        PlatformServer server = PlatformServer.start();
        GgeeManager manager = GgeeManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication(), R.xml.ggee_config);
        assertEquals("", manager.getUserNumber());

        PlatformServer.User user = server.createUser();
        server.sessions.put("s-test", user);
        // The manager finds the session through the cookie stored for this URL, so the cookie must
        // name a session already put in server.sessions.
        CookieManager.getInstance().setCookie(ClientInfo.getUserIdApiUrl(), PlatformServer.SESSION_COOKIE + "=s-test");
        assertEquals(user.userNo, manager.getUserNumber());

        String path = "/game/1.0.0/api/user.getUserNo";
        // The route still returns the real user's number, so only the "ng" stat can be what makes
        // the manager return an empty string.
        server.route(path, r -> Response.text(200, "application/json", "{\"stat\":\"ng\",\"userNo\":\"" + server.sessionUser(r).userNo + "\"}"));
        try {
            assertEquals("", manager.getUserNumber());
        } finally {
            // This runs in finally so the login routes are registered again even if the assertion
            // throws, and the "ng" route does not carry over to later requests.
            LoginApi.register(server);
        }
    }
}

package com.norratro;

import com.norratro.config.ConfigManager;
import com.norratro.utils.AccessTokenRequest;
import com.norratro.utils.HttpRequest;
import com.norratro.utils.SdkUtils;

import java.io.IOException;

public class Network {
    private static final String HOST_TYPE = "game";
    private static final String HOST_VERSION = "1.0.0";
    /**
     * Resolves to "game/1.0.0/api/oAuth.getAccessToken". It is appended to the host URL directly,
     * with no slash inserted.
     */
    private static final String OAUTH_URL_ADD = HOST_TYPE + "/" +
            HOST_VERSION + "/api/oAuth.getAccessToken";

    /**
     * Obtain an authentication token for OAuth.<br>
     * The processing of the network must be run in a thread other than the UI thread.
     *
     * @return Authentication token for OAuth. null on failure.
     * @throws IllegalArgumentException Application keys have not been set.
     * @throws IOException Unable to connect to network.
     * @throws LoginException User is not logged in.
     * @throws RequestException Called on the main thread.
     */
    public static String getAccessToken() throws IllegalArgumentException, IOException, LoginException, RequestException {
        String result = null;

        // Check the thread network request
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            throw new RequestException("You can't request through Main Thread");
        }

        // Host URL
        String hostUrl = ConfigManager.getInstance().getHostUrl(2);
        String apiPath = hostUrl + OAUTH_URL_ADD;

        // Application keys
        String consumerKey = SdkUtils.getConsumerKey(GgeeManager.getInstance().getContext(), GgeeManager.getInstance().getServiceId());
        String consumerSecret = SdkUtils.getConsumerSecret(GgeeManager.getInstance().getContext(), GgeeManager.getInstance().getServiceId());
        if (consumerKey == null || consumerSecret == null) {
            throw new IllegalArgumentException();
        }

        // Check if the user has logged in
        String userNumber = GgeeManager.getInstance().getUserNumber();
        // getUserNumber makes a blocking HTTP request and returns "" rather than null on every
        // failure. A network error here therefore surfaces as LoginException.
        if (userNumber.equals("")) {
            throw new LoginException("not logged");
        }

        // Sign the request
        AccessTokenRequest token = new AccessTokenRequest();
        int signResult = token.signRequest(apiPath, hostUrl, userNumber, consumerKey, consumerSecret);
        // The token is requested with that header. A non-zero result at either step returns null
        // instead of throwing.
        if (signResult == 0) {
            String authorization = token.getAuthorization();
            // Obtain an authentication token for OAuth
            HttpRequest request = new HttpRequest(GgeeManager.getInstance().getContext(), apiPath, authorization, null, "POST");
            int apiResult = request.execute(null);
            if (apiResult == 0) {
                result = request.getOAuthToken();
            }
        }
        return result;
    }

}

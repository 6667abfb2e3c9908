/*
 * Builds a signed OAuth 1.0 Authorization header for a POST without a token. signRequest collects
 * the oauth parameters in key order, percent-encodes them into a signature base string, and signs
 * it with HMAC-SHA1 under the consumer secret. It then stores the header for getAuthorization.
 * That getter returns null until a signRequest call succeeds.
 */
package com.norratro.utils;

import android.util.Base64;

import com.norratro.utils.android.Logger;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Authorization value for the access-token request: a 2-legged OAuth 1.0 header signed with
 * HMAC-SHA1, computed locally.
 */
public class AccessTokenRequest {

    /**
     * Replaced only by a successful signRequest. A failed call leaves the previous value, or null.
     */
    private String authorization;

    /**
     * Signs a POST to apiUrl on behalf of userNumber (xoauth_requestor_id).
     *
     * @return 0, or -1 when the signature can't be computed
     */
    public int signRequest(String apiUrl, String hostUrl, String userNumber, String consumerKey, String consumerSecret) {
        try {
            // TreeMap keeps the keys sorted, which gives the parameter order that the base string
            // needs and the order the header lists them in.
            Map<String, String> params = new TreeMap<String, String>();
            params.put("oauth_consumer_key", consumerKey);
            // The nonce is a random long in hex. A negative long prints as its 16-digit
            // two's-complement form.
            params.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()));
            params.put("oauth_signature_method", "HMAC-SHA1");
            // Seconds since the epoch, not milliseconds.
            params.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
            params.put("oauth_version", "1.0");
            params.put("xoauth_requestor_id", userNumber);
            StringBuilder normalized = new StringBuilder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                normalized.append(normalized.length() == 0 ? "" : "&").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
            // Method, URL and parameter string are each encoded and joined with "&". The parameter
            // string is therefore encoded twice in total: "a=b c" becomes "a%3Db%2520c".
            String base = "POST&" + encode(apiUrl) + "&" + encode(normalized.toString());
            Mac mac = Mac.getInstance("HmacSHA1");
            // The key is the encoded secret plus "&" with nothing after it, because no token
            // secret is used.
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&").getBytes("UTF-8"), "HmacSHA1"));
            // The signature is added after signing, so it is not part of its own base string. In
            // the header it falls in key order, between oauth_nonce and oauth_signature_method.
            params.put("oauth_signature", Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP));
            // hostUrl goes into the realm unencoded; every parameter value is encoded.
            StringBuilder header = new StringBuilder("OAuth realm=\"" + hostUrl + "\"");
            for (Map.Entry<String, String> e : params.entrySet()) {
                header.append(", ").append(e.getKey()).append("=\"").append(encode(e.getValue())).append('"');
            }
            authorization = header.toString();
            return 0;
        } catch (Exception e) {
            Logger.error("signature error: " + e);
            return -1;
        }
    }

    /** The whole Authorization header value. */
    public String getAuthorization() {
        return authorization;
    }

    /** RFC 3986 percent-encoding, as OAuth requires. */
    private static String encode(String s) throws Exception {
        // URLEncoder does form encoding, so three characters are fixed afterwards. For example, "a
        // b*~" encodes to "a+b*%7E", then becomes "a%20b%2A~".
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}

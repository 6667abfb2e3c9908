/*
 * Stores a Set-Cookie value for the page's URL. If the value has a Domain attribute, it also
 * stores the value on every host in stubs/hosts that equals or lies under that domain.
 */
package com.norratro;

import android.webkit.CookieManager;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Keeps a page's Set-Cookie as a WebView would. Robolectric's CookieManager ignores the Domain
 * attribute, so a domain cookie is also set on each stand-in host (stubs/hosts) that it covers.
 */
public class WebCookies {

    public static void apply(String pageUrl, String setCookie) throws Exception {
        CookieManager.getInstance().setCookie(pageUrl, setCookie);
        for (String attr : setCookie.split(";")) {
            if (attr.trim().toLowerCase().startsWith("domain=")) {
                // substring(7) drops "domain=" and a leading dot is removed, so
                // "Domain=.a.example" becomes "a.example".
                String domain = attr.trim().substring(7).replaceFirst("^\\.", "");
                for (String line : Files.readAllLines(Paths.get("stubs/hosts"))) {
                    // The host name is the second whitespace-separated field of each line.
                    String host = line.trim().split("\\s+")[1];
                    // The page's own host is skipped because it already has the cookie.
                    if (!host.equals(new URL(pageUrl).getHost()) && (host.equals(domain) || host.endsWith("." + domain))) {
                        CookieManager.getInstance().setCookie("https://" + host + "/", setCookie);
                    }
                }
            }
        }
    }
}

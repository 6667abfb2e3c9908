/*
 * Exercises HttpConnection and HttpRequest end to end against an in-process PlatformServer route
 * that echoes what it receives, so each assertion reads the request back out of the response body.
 * The echo has the form method|body|X-Test header|Cookie header|padding. The status and the
 * padding length come from query parameters, and every answer carries Set-Cookie echo=<method>.
 * The open helper builds every connection the same way and requires open to succeed before
 * connect. Bodies are then read whole with getResponseBody or piece by piece with the
 * available/readChunk/nextChunk loop.
 */
package com.norratro.utils.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.webkit.CookieManager;

import com.norratro.stub.PlatformServer;
import com.norratro.utils.HttpRequest;
import com.norratro.stub.PlatformServer.Response;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpConnectionTest {

    private static final String ECHO = "https://k-ap.alpha.example/test/echo";

    /** Echoes method, body, X-Test header and cookies; answers ?status=N and ?pad=N more bytes; sets cookie "echo". */
    @BeforeClass
    public static void startServer() throws Exception {
        // getOrDefault falls back to status 200 and no padding; a missing header is concatenated
        // as the text null, which the POST assertion expects.
        PlatformServer.start().route("/test/echo", r -> Response.text(Integer.parseInt(r.params.getOrDefault("status", "200")), "text/plain",
                r.method + "|" + new String(r.body, StandardCharsets.UTF_8) + "|" + r.header("X-Test") + "|" + r.header("Cookie") + "|"
                        + "x".repeat(Integer.parseInt(r.params.getOrDefault("pad", "0"))))
                .header("Set-Cookie", "echo=" + r.method));
    }

    private static HttpConnection open(String url, boolean withContext) {
        HttpConnection c = new HttpConnection(0);
        c.setOption(-1);
        // Only a connection given a context uses CookieManager: the GET sends sid=abc and stores
        // the reply's cookie, while the POST sends no Cookie header and stores nothing.
        if (withContext) {
            c.setContext(RuntimeEnvironment.getApplication());
        }
        c.setTimeouts(5000, 10000);
        // A non-zero return from open fails the test here, before any connect.
        assertEquals(0, c.open(url, 0, 2, 0));
        return c;
    }

    @Test
    public void getAndPostCarryHeadersCookiesAndBodies() throws Exception {
        CookieManager cookies = CookieManager.getInstance();
        // Seeds a stored cookie so the GET can show that stored cookies are sent.
        cookies.setCookie(ECHO, "sid=abc");

        HttpConnection get = open(ECHO + "?pad=3", true);
        assertEquals(0, get.addHeader("X-Test: one"));
        get.connect();
        assertEquals(200, get.getResponseCode());
        // The empty field between the first two bars shows that a GET sends no body; pad=3 adds
        // xxx.
        assertEquals("GET||one|sid=abc|xxx", new String(get.getResponseBody(), "UTF-8"));
        // The server's Set-Cookie echo=GET was stored because this connection was given a context.
        assertTrue(cookies.getCookie(ECHO).contains("echo=GET"));

        // a form POST, its body read in chunks
        HttpConnection post = open(ECHO + "?pad=20000", false);
        post.addParamName("a");
        // The value comes back as x+y%26z: form encoding turns a space into + and & into %26, so
        // the & cannot split the pair.
        post.addParamValue("x y&z");
        post.addParamName("n");
        post.addParamValue("1");
        post.connect();
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        // Reads until available reports no bytes left, calling nextChunk after each readChunk to
        // move on; 20000 padding bytes give the loop a long body.
        while (post.available() > 0) {
            whole.write(post.readChunk());
            post.nextChunk();
        }
        assertEquals("POST|a=x+y%26z&n=1|null|null|" + "x".repeat(20000), whole.toString("UTF-8"));
        // Still echo=GET: the POST had no context, so its echo=POST cookie was never stored.
        assertTrue(cookies.getCookie(ECHO).contains("echo=GET"));

    }

    @Test
    public void httpRequestReadsBytesForAnyBufferTypeString() throws Exception {
        HttpRequest request = new HttpRequest(RuntimeEnvironment.getApplication(), ECHO + "?pad=2", null, null, "GET");
        // A new String object equal to BUFFER checks that the buffer type is matched by content,
        // not by identity.
        assertEquals(0, request.execute(new String("BUFFER")));
        // pad=2 makes the body end with |xx.
        assertTrue(new String(request.getResponseBytes(), "UTF-8").endsWith("|xx"));
    }

    @Test
    public void statusCodesAndNoServer() throws Exception {
        HttpConnection notFound = open(ECHO + "?status=404", false);
        notFound.connect();
        assertEquals(404, notFound.getResponseCode());
        // A 404 still delivers its body, which starts with the echoed method.
        assertTrue(new String(notFound.getResponseBody(), "UTF-8").startsWith("GET|"));
        // The header is looked up with a lowercase name and still found.
        assertEquals("text/plain; charset=UTF-8", notFound.getHeader("content-type"));

        // No server is expected on port 9 of the local host, so the response code is -1 and
        // nothing is available to read.
        HttpConnection nobody = open("http://127.0.0.1:9/", false);
        nobody.connect();
        assertEquals(-1, nobody.getResponseCode());
        assertEquals(0, nobody.available());
    }
}

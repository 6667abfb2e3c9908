/*
 * Tests the game menu's footer bar: the download of its zip from the local PlatformServer, its
 * cache with ETag and expiry, the fallback to the zip in the assets, its visibility by URL
 * pattern, and its highlight and taps. Every test goes through reset() first, so each one starts
 * with a fresh FooterManager and a fresh SnsApi log, max-age and zip. SnsApi.footerRequests logs
 * one string per footer request that reaches the route: empty when no ETag was sent, the quoted
 * ETag otherwise. The static helpers (menu, awaitFooter, tap, posted) are also used by the other
 * sns tests.
 */
package com.norratro.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norratro.LauncherTest;
import com.norratro.config.ConfigManager;
import com.norratro.stub.PlatformServer;
import com.norratro.stub.SnsApi;
import com.norratro.thegods.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java.util.concurrent.TimeUnit;

/** The footer of the game menu, its zip and its cache. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PostingWebView.class)
public class FooterTest {

    /**
     * Base of every served element URL and of the URLs the tests expect a footer tap to post.
     */
    static final String SNS = "https://k-jacket.alpha.example/sns/";

    /**
     * Runs before each test, so the footer state of one test does not carry over into the next.
     */
    @Before
    public void reset() throws Exception {
        PlatformServer.start();
        Field instance = FooterManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so null is passed as the object; the next start then builds a new
        // FooterManager.
        instance.set(null, null);
        SnsApi.footerRequests.clear();
        SnsApi.footerMaxAge = 3600;
        SnsApi.footerZip = null;
    }

    /** Gives the window focus, as the window manager does, then waits for the footer's thread and posts. */
    static void awaitFooter(Activity a) throws Exception {
        a.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        FooterButton first = (FooterButton) a.findViewById(R.id.ggee_footer_button01);
        // Polls up to 100 times at 50 ms (about 5 s), running the main looper each round because
        // the image arrives as a post from the footer's thread; the button is looked up again
        // because it may not exist yet.
        for (int i = 0; i < 100 && (first == null || first.getDrawable() == null); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            first = (FooterButton) a.findViewById(R.id.ggee_footer_button01);
        }
        assertNotNull(first.getDrawable());
    }

    /** Starts the app and, when the login page shows, plays it: the game menu. */
    static Activity menu() throws Exception {
        PlatformServer.start();
        Activity a = LauncherTest.start();
        // The login view only exists while there is no session; playing the fetched login page
        // leaves the activity on the game menu.
        if (a.findViewById(R.id.ggee_ticket_webview) != null) {
            LauncherTest.play(LauncherTest.loginView(a), LauncherTest.fetch(LauncherTest.loginView(a)));
        }
        return a;
    }

    static WebView gameMenuView(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(R.id.ggee_game_menu_web_view2)).getChildAt(0);
    }

    static String posted(WebView web) {
        // The URL the PostingWebView shadow last recorded for this view, which the tests compare
        // against the URL they expect.
        return ((LauncherTest.PostingWebView) Shadow.extract(web)).postedUrl;
    }

    /** Taps (down, up) at x, y of the view, then lets the 500 ms tap lock pass. */
    static void tap(View v, float x, float y) throws Exception {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The real sleep lets wall-clock time pass, and the 600 ms of looper time is longer than
        // the 500 ms tap lock, so the next tap is not dropped.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    static void tapFooter(Activity a, int index) throws Exception {
        View area = a.findViewById(R.id.ggee_footer_button_area);
        // The area is split into five equal columns and the tap lands in the middle of one: with a
        // width of 500, index 1 gives x = 100 * 1.5 = 150.
        tap(area, area.getWidth() / 5f * (index + 0.5f), area.getHeight() / 2f);
    }

    @Test
    public void footerLoadsCachesAndNavigates() throws Exception {
        // An Expires in the past makes every start in this test ask the server again.
        SnsApi.footerMaxAge = EXPIRED;
        Activity a = menu();
        awaitFooter(a);
        // The first request carries no ETag, so it is logged as an empty string.
        assertEquals("", SnsApi.footerRequests.get(0));

        // the page finishes loading: its URL is a footer one, so the bar slides in
        WebView web = gameMenuView(a);
        // The client's callback is called directly; the URL starts with SNS, which is one of the
        // footer's visible patterns.
        shadowOf(web).getWebViewClient().onPageFinished(web, SNS + "start");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ggee_footer).getVisibility());
        int[] buttons = { R.id.ggee_footer_button01, R.id.ggee_footer_button02, R.id.ggee_footer_button03,
                R.id.ggee_footer_button04, R.id.ggee_footer_button05 };
        for (int id : buttons) {
            assertTrue(a.findViewById(id).isShown());
            assertNotNull(((FooterButton) a.findViewById(id)).getDrawable());
        }

        // the page highlights the button of its URL; a tap on another moves the highlight there
        FooterButton games = (FooterButton) a.findViewById(R.id.ggee_footer_button03);
        LauncherTest.play(web, "vividruntime.footerHighlight(\"" + SNS + "games\")");
        assertTrue(games.isStateHighlight());
        // Index 1 is the second button: it posts its circle URL and takes the highlight from
        // button 3.
        tapFooter(a, 1);
        assertEquals(SNS + "circle", posted(web));
        assertTrue(((FooterButton) a.findViewById(R.id.ggee_footer_button02)).isStateHighlight());
        assertFalse(games.isStateHighlight());

        // The menu panel is the parent of its header; the fifth button opens it on one tap and
        // closes it on the next.
        View menu = (View) a.findViewById(R.id.ggee_footer_menu_header).getParent();
        tapFooter(a, 4);
        assertTrue(menu.isShown());
        tapFooter(a, 4);
        assertTrue(!menu.isShown());

        tapFooter(a, 4);
        FooterButton cell = (FooterButton) a.findViewById(R.id.ggee_footer_menu_button);
        // y is the header's bottom plus 0.9 of a cell height, so the tap lands low in the first
        // row under the title; x is one and a half cell widths.
        tap(menu, cell.getWidth() * 1.5f, a.findViewById(R.id.ggee_footer_menu_header).getBottom() + cell.getHeight() * 0.9f); // low in the first row, under the title
        assertEquals(SNS + "ranking", posted(web));
        assertTrue(!menu.isShown());

        // the bar hides on a page no pattern matches, and shows on the social game site (the default)
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/ggee/jacket/en/view/error.html");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, a.findViewById(R.id.ggee_footer).getVisibility());
        // A URL under this configured address shows the bar again without any pattern in the
        // served footer.
        shadowOf(web).getWebViewClient().onPageFinished(web, ConfigManager.getInstance().getUrl(2) + "event");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ggee_footer).getVisibility());
        a.finish();

        // a later start: the zip has expired, so it asks with its ETag and reuses its copy on 304
        Activity b = menu();
        awaitFooter(b);
        assertEquals(2, SnsApi.footerRequests.size());
        // The second request sends the quoted ETag from the first response.
        assertTrue(SnsApi.footerRequests.get(1).startsWith("\""));
        b.finish();

        // the stand-in fails: the zip in the assets is used
        PlatformServer server = PlatformServer.start();
        // The footer route now answers 503, and this route logs nothing in SnsApi.footerRequests.
        server.route("/client/android/footer", r -> PlatformServer.Response.text(503, "text/plain", "down"));
        try {
            Activity c = menu();
            awaitFooter(c);
            // Still two requests: the failed one was not logged, and the footer comes from the
            // assets zip.
            assertEquals(2, SnsApi.footerRequests.size());
        } finally {
            // Puts the SnsApi routes back even when an assertion above fails.
            SnsApi.register(server);
        }
    }

    /** Served Expires a day in the past: every start finds the zip expired, whatever the clock does. */
    static final int EXPIRED = -86400;

    /** The served footer: elements listed from 4 down to 1, and its own first button (80 px wide). */
    static final String SERVED = "{\"footer_elements\":["
            + "{\"position\":\"footer\",\"index\":4,\"url\":\"" + SNS + "p4\"},"
            + "{\"position\":\"footer\",\"index\":3,\"url\":\"" + SNS + "p3\"},"
            + "{\"position\":\"footer\",\"index\":2,\"url\":\"" + SNS + "p2\"},"
            + "{\"position\":\"footer\",\"index\":1,\"url\":\"" + SNS + "p1\"},"
            + "{\"position\":\"menu\",\"index\":1,\"url\":\"" + SNS + "m\"}],"
            + "\"visible_url_patterns\":[\"" + SNS + "\"]}";

    /** The asset's zip with another footer.json, and the menu's 80x56 image as button 1's images. */
    static byte[] zipWith(String json) throws Exception {
        // Copies every entry of the assets zip into memory, replacing footer.json with the given
        // text and every footer_1_ image with the menu's 80 px image.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipFile in = new ZipFile("src/main/assets/ggee/footer/footer.zip");
                ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                out.putNextEntry(new ZipEntry(entry.getName()));
                // The new footer.json is written as UTF-8; all other entries are copied byte for
                // byte unless they are button 1's images.
                out.write(entry.getName().equals("footer.json") ? json.getBytes("UTF-8")
                        : in.getInputStream(entry.getName().startsWith("images/footer/footer_1_")
                                ? in.getEntry("images/menu/menu_default.png") : entry).readAllBytes());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * One start to the game menu's footer: asserts whether it asked the stand-in for the zip, and
     * whether its footer is the served one (own image, p1 on button 1) or the asset's.
     */
    static void footerStart(boolean asks, boolean served) throws Exception {
        // The request log grows over every start in a test, so only the requests of this start are
        // counted.
        int before = SnsApi.footerRequests.size();
        Activity a = menu();
        awaitFooter(a);
        assertEquals(before + (asks ? 1 : 0), SnsApi.footerRequests.size());
        FooterButton first = (FooterButton) a.findViewById(R.id.ggee_footer_button01);
        // The served image is 80 px wide and the asset's is 64 px, so the width tells which footer
        // loaded.
        assertEquals(served ? 80 : 64, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
        tapFooter(a, 0);
        // SERVED lists index 1 last, yet button 1 posts p1, so elements are placed by index, not
        // by order.
        assertEquals(SNS + (served ? "p1" : "mypage"), posted(gameMenuView(a)));
        a.finish();
    }

    @Test
    public void footerCacheKeepsItsEtagAndExpiryAndTakesElementsInAnyOrder() throws Exception {
        SnsApi.footerMaxAge = EXPIRED;
        // footerZip is the body the footer route serves in place of the default.
        SnsApi.footerZip = zipWith(SERVED);
        footerStart(true, true);
        assertEquals("", SnsApi.footerRequests.get(0));

        // after a 304 the ETag is kept: every later expired start asks with it
        footerStart(true, true);
        footerStart(true, true);
        // Requests 1 and 2 must carry the same quoted ETag: after a 304 the ETag stays in the
        // cache.
        String etag = SnsApi.footerRequests.get(1);
        assertTrue(etag.startsWith("\""));
        assertEquals(etag, SnsApi.footerRequests.get(2));

        // a 304 with a later Expires makes the next start use the cache without asking
        SnsApi.footerMaxAge = 3600;
        // This start gets a 304 with an Expires an hour ahead, so the next start reads its cache
        // and sends no request.
        footerStart(true, true);
        footerStart(false, true);
    }

    @Test
    public void failedStartShowsAssetThenServedFooterReturns() throws Exception {
        SnsApi.footerMaxAge = EXPIRED;
        byte[] served = zipWith(SERVED);
        SnsApi.footerZip = served;
        footerStart(true, true);

        // a served zip that does not load: the footer loaded before stays
        SnsApi.footerZip = zipWith("{}");
        // Asked and still served: the "{}" zip does not load, so the footer cached before stays.
        footerStart(true, true);

        // the stand-in fails (its failing route records no request): the asset's footer shows
        PlatformServer server = PlatformServer.start();
        server.route("/client/android/footer", r -> PlatformServer.Response.text(503, "text/plain", "down"));
        try {
            // No request is logged, since the failing route logs nothing, and the asset's 64 px
            // footer shows.
            footerStart(false, false);
        } finally {
            SnsApi.register(server);
        }

        // the same zip as before is served again: the next start downloads it without the old ETag
        SnsApi.footerZip = served;
        footerStart(true, true);
        // Log index 2 is the start after the failure, and it sent no ETag.
        assertEquals("", SnsApi.footerRequests.get(2));
    }
}

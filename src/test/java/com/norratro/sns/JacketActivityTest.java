/*
 * Tests JacketActivity, the social screen that UE3JavaApp opens through showSocial, together with
 * its drawer. The social() helper logs in through FooterTest.menu, builds the engine activity,
 * reads the intent it tried to start and builds JacketActivity from that intent, as Robolectric
 * starts nothing by itself. The first test checks the start page, the user page's posted form and
 * that the page's bridge calls finish the activity. The second checks that ExtSlidingDrawer closes
 * on a swipe, opens on the page's local menu call, survives one page start and closes on the next,
 * and that the start button finishes the screen.
 */
package com.norratro.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ZalmeLix.UnrealEngine3.UE3JavaApp;
import com.norratro.LauncherTest;
import com.norratro.core.ClientInfo;
import com.norratro.thegods.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** The social screen that the engine opens, and its drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PostingWebView.class)
public class JacketActivityTest {

    /** After a login, the engine's activity opens the social screen (userNo null: no user page). */
    static JacketActivity social(String userNo) throws Exception {
        // The login leaves a session behind; the menu activity is then finished, as only the
        // engine's activity is needed.
        FooterTest.menu().finish();
        UE3JavaApp game = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
        game.showSocial(userNo);
        // Robolectric only records the started intent, so its target is checked and the activity
        // is built from it by hand.
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(JacketActivity.class.getName(), intent.getComponent().getClassName());
        JacketActivity jacket = Robolectric.buildActivity(JacketActivity.class, intent).setup().get();
        // Three seconds of looper time let the page load and the drawer animation settle before
        // the tests look at them.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return jacket;
    }

    static WebView menuView(Activity a) {
        return (WebView) ((ViewGroup) a.findViewById(R.id.ggee_game_menu_web_view)).getChildAt(0);
    }

    @Test
    public void socialScreenOpensPagesAndCloses() throws Exception {
        JacketActivity jacket = social(null);
        WebView web = menuView(jacket);
        // With no userNo the social screen posts the client's start URL.
        assertEquals(ClientInfo.getStartUrl(), FooterTest.posted(web));
        String page = LauncherTest.fetch(web);
        assertTrue(page, page.contains("My page of user"));
        // Replays the page's own jacket_viewRemove call, which must finish the screen.
        SnsViewTest.call(web, page, "jacket_viewRemove");
        assertTrue(jacket.isFinishing());

        JacketActivity user = social("123");
        web = menuView(user);
        // The posted form body, decoded as UTF-8, starts with the application id and ends with the
        // target page code and the user number.
        String body = new String(((LauncherTest.PostingWebView) Shadow.extract(web)).postedData, StandardCharsets.UTF_8);
        assertTrue(body, body.startsWith("applicationId=12345&") && body.endsWith("&targetPageCode=USERPAGE&userNo=123"));
        page = LauncherTest.fetch(web);
        assertTrue(page, page.contains("User 123"));
        SnsViewTest.call(web, page, "jacket_launchGameByID");
        assertTrue(user.isFinishing());
    }

    @Test
    public void drawerOpensClosesAndStartsTheGame() throws Exception {
        JacketActivity jacket = social("123");
        ExtSlidingDrawer drawer = (ExtSlidingDrawer) jacket.findViewById(R.id.ggee_menu_main);
        // The drawer starts out open.
        assertTrue(drawer.isOpened());

        View content = jacket.findViewById(R.id.ggee_content);
        long t = SystemClock.uptimeMillis();
        // A swipe of 200 px upward over 40 ms, from y 300 to 100, on the content closes the open
        // drawer.
        content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 200, 0));
        content.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 100, 0));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertFalse(drawer.isOpened());

        // the page opens its local menu: the drawer opens and stays open over the next page start,
        // and a later page start closes it
        WebView web = menuView(jacket);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, ClientInfo.getStartUrl());
        ((JacketView.JI) shadowOf(web).getJavascriptInterface("vividruntime")).ticket_openLocalMenu(true);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(drawer.isOpened());
        // The first page start after the local menu opened keeps the drawer open (true); the
        // second closes it (false).
        for (boolean open : new boolean[] { true, false }) {
            client.onPageStarted(web, ClientInfo.getStartUrl(), null);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertEquals(open, drawer.isOpened());
        }

        // The start button finishes the social screen.
        jacket.findViewById(R.id.ggee_menu_main_btn_start).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(jacket.isFinishing());
    }
}

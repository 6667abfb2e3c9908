/*
 * Tests the game menu's header buttons, the slide between the SNS view and the social game view,
 * the URL routing of the menu's WebViewClient and the tutorial overlay. The routing is driven by
 * calling shouldOverrideUrlLoading directly: true means the app took the URL (slid to the social
 * game view, launched another app or opened it outside), false means it stays in the menu view.
 * Page script calls are not run by the WebView: call() finds the page's call in the fetched HTML
 * and plays it on a view through LauncherTest.
 */
package com.norratro.sns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norratro.LauncherTest;
import com.norratro.config.ConfigManager;
import com.norratro.core.ClientInfo;
import com.norratro.thegods.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The header of the game menu, its slide, the social game view and the tutorial overlay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PostingWebView.class)
public class SnsViewTest {

    /** Plays the one call of the page to the vividruntime method named. */
    static void call(WebView web, String html, String method) throws Exception {
        // Matches the method name followed by its argument list up to the first closing
        // parenthesis, so vividruntime.openTransparentView('x') is found whole; the match is
        // played as script on the given view.
        Matcher m = Pattern.compile("vividruntime\\." + method + "\\([^)]*\\)").matcher(html);
        assertTrue(html, m.find());
        LauncherTest.play(web, m.group());
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // 600 ms of looper time lets the header's slide animation finish before visibility is
        // checked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    @Test
    public void headerSlidesAndLoadsPages() throws Exception {
        Activity a = FooterTest.menu();
        WebView menu = FooterTest.gameMenuView(a);
        View sns = a.findViewById(R.id.ggee_sns_view);
        WebView social = (WebView) a.findViewById(R.id.ggee_social_game_web_view);

        // a link of the page to this app's social game slides the SNS view out; the social game view loads it
        String game = ClientInfo.getSocialGameAddress() + "?from=menu";
        // True: the client took the link, sliding the SNS view out and loading the link in the
        // social game view.
        assertTrue(shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, game));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, sns.getVisibility());
        assertTrue(social.isShown());
        assertEquals(game, FooterTest.posted(social));
        // The fetched page shows this app's own social game id.
        assertTrue(LauncherTest.fetch(social).contains("Social game 12345"));

        click(a, R.id.ggee_my_page_button);
        assertTrue(sns.isShown());
        assertEquals(View.GONE, social.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.ggee_transparent_view).getVisibility()); // no tutorial was opened
        assertEquals(ClientInfo.getMyPageUrl(), FooterTest.posted(menu));
        assertTrue(LauncherTest.fetch(menu).contains("My page of user"));

        // a social game of another app goes to the social game view, which launches that app with its URL
        String other = ConfigManager.getInstance().getSocialGameUrl(2) + "67890?from=12345";
        assertTrue(shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, other));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(social.isShown());
        Intent launch = shadowOf(a).getNextStartedActivity();
        // The launch intent names the other app's id from the URL path and passes the full URL as
        // the first argument.
        assertTrue(launch.getDataString(), launch.getDataString().endsWith("://launch/67890/"));
        assertEquals(other, launch.getStringArrayExtra("arguments")[0]);

        // pages of the app's own hosts stay in the view with the vividruntime bridge; a page of
        // another host opens outside it
        assertFalse(shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, ConfigManager.getInstance().getSnsUrl(1) + "news"));
        assertTrue(shadowOf(menu).getWebViewClient().shouldOverrideUrlLoading(menu, "http://news.example/"));
        assertEquals("http://news.example/", shadowOf(a).getNextStartedActivity().getDataString());

        // The circle button slides the SNS view back and posts the circle URL to the menu view.
        click(a, R.id.ggee_circle_button);
        assertTrue(sns.isShown());
        assertEquals(ClientInfo.getCircleUrl(), FooterTest.posted(menu));
        assertTrue(LauncherTest.fetch(menu).contains("Circle of user"));
    }

    @Test
    public void tutorialOverlayOpensAndCloses() throws Exception {
        Activity a = FooterTest.menu();
        WebView menu = FooterTest.gameMenuView(a);
        String page = LauncherTest.fetch(menu);
        ViewGroup overlay = (ViewGroup) a.findViewById(R.id.ggee_transparent_view);
        call(menu, page, "openTransparentView");
        assertTrue(overlay.isShown());
        WebView tutorial = (WebView) overlay.getChildAt(0);
        // The overlay's first child is the tutorial WebView, which loads the tutorial page under
        // the SNS base.
        assertEquals("https://k-jacket.alpha.example/sns/tutorial", shadowOf(tutorial).getLastLoadedUrl());

        // The close call is found in the menu page's HTML but played on the tutorial view, and it
        // hides the overlay.
        call(tutorial, page, "closeTransparentView");
        assertEquals(View.GONE, overlay.getVisibility());
    }
}

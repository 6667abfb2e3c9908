/*
 * Drives the social game's purchase flow from end to end under Robolectric, from a login through
 * billing to the close of the purchase view. The social game view's vividruntime bridge opens the
 * purchase activity, whose page is fetched and whose own script calls are replayed against the
 * purchase bridge. The billing activity started from there is awaited until it finishes, and its
 * result is handed back to the purchase activity by hand. Last, the page's close call is replayed,
 * and the purchase activity must finish with RESULT_OK and the same return URL. BillingFlow links
 * the steps: each next() takes the activity that the one given to it started.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norratro.GgeeActivity;
import com.norratro.LauncherTest;
import com.norratro.sns.SocialGameWebView;
import com.norratro.thegods.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The social game page's purchase view, paying with Google in-app billing. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PostingWebView.class)
public class SocialPurchaseTest {

    /**
     * Returns capture group 1 of the first match in the page, so the regex must hold one group;
     * when nothing matches, the test fails with the whole page as its message.
     */
    private static String find(String regex, String html) {
        Matcher m = Pattern.compile(regex).matcher(html);
        assertTrue(html, m.find());
        return m.group(1);
    }

    @Test
    public void purchaseViewStartsBillingAndClosesWithTheReturnUrl() throws Exception {
        BillingFlow flow = new BillingFlow();
        flow.bindServices();
        GgeeActivity menu = LauncherTest.login();
        // the social game page opens the purchase view for a payment of its own
        WebView game = menu.findViewById(R.id.ggee_social_game_web_view);
        ((SocialGameWebView.SocialGameJI) shadowOf(game).getJavascriptInterface("vividruntime"))
                .openPurchaseView("social-1", "12345");
        SocialWebPurchaseActivity social = flow.next(menu, SocialWebPurchaseActivity.class);
        // The WebView sits two levels below the content frame: the first child of the activity's
        // root view, then that child's first child.
        WebView view = (WebView) ((ViewGroup) ((ViewGroup) social.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        String page = LauncherTest.fetch(view); // served only with the session cookie
        SocialPurchaseWebView.SocialPurchaseJI js =
                (SocialPurchaseWebView.SocialPurchaseJI) shadowOf(view).getJavascriptInterface("vividruntime");

        // The purchase id is not fixed in the test: it is read from the page's own call, so
        // purchaseStart(7) in the page sends 7.
        js.purchaseStart(Integer.parseInt(find("purchaseStart\\((\\d+)\\)", page)));
        SocialInAppBillingActivity billing = flow.next(social, SocialInAppBillingActivity.class);
        flow.await(billing::isFinishing);
        assertEquals(102, shadowOf(billing).getResultCode());
        // Robolectric does not route activity results between activities, so the finished billing
        // activity's result is passed back to the purchase activity here.
        flow.returnResult(social, billing);
        BillingFlow.errorCode();

        // The return URL is whatever the page passes in single quotes to closePurchaseView; the
        // same string must come back in the result intent's returnUrl extra.
        String back = find("closePurchaseView\\('([^']*)'\\)", page);
        js.closePurchaseView(back);
        flow.await(social::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(social).getResultCode());
        assertEquals(back, shadowOf(social).getResultIntent().getStringExtra("returnUrl"));
    }
}

/*
 * Drives the coin shop screens end to end from the game activity against a started PlatformServer.
 * setUp logs in and builds UE3JavaApp. Each test then asks for a token, calls game.buy or
 * game.queryPurchase, and plays the user: it creates each activity the previous one started
 * (next), clicks its views and hands results back up (back). until idles the main looper while
 * waiting. await reads and resets the game's callback result, so each await consumes exactly one
 * callback. Checks compare screen texts, the server user's coin count and the values the game's
 * listener receives.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ZalmeLix.UnrealEngine3.UE3JavaApp;
import com.norratro.GgeeSdk;
import com.norratro.LauncherTest;
import com.norratro.config.ConfigManager;
import com.norratro.stub.PlatformServer;
import com.norratro.thegods.R;
import com.norratro.utils.android.ForegroundService;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The game (UE3JavaApp) opens the coin shop after a login; the test plays the user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PostingWebView.class)
public class ShopTest {
    static final int NONE = Integer.MIN_VALUE;
    PlatformServer server;
    UE3JavaApp game;
    /**
     * Every activity built by next, so that tearDown can destroy those not already returned
     * through back.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = PlatformServer.start();
        LauncherTest.login(); // the app's start: the launcher and its login page
        game = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
        // Cleared so that a test's peek at started services sees only those the shop starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices(); // the game's own start services
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : controllers.values()) {
            // Destroys the activities still open when a test ends or fails midway.
            c.pause().stop().destroy();
        }
    }

    /** The engine asks for a token of the user who logged in at the app's start. */
    String token() throws Exception {
        game.requestAccessToken(1);
        // Null when the token request did not report 0.
        return await() == 0 ? game.lastValue : null;
    }

    /** Waits for the game's next callback and returns its result code. */
    int await() {
        until(() -> game.lastResult != NONE);
        int result = game.lastResult;
        // Reset so that the next await waits for a fresh callback instead of returning this one
        // again.
        game.lastResult = NONE;
        return result;
    }

    static void until(BooleanSupplier condition) {
        // At most 1000 rounds of 20 ms looper time plus a 10 ms sleep; unlike BillingFlow.await,
        // started services are not delivered here.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // lets the screens' delayed posts run
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs what the last round posted before the condition is checked.
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Creates the activity that parent started for a result, as the system would. */
    <T extends Activity> T next(Activity parent, Class<T> type) {
        until(() -> shadowOf(parent).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        shadowOf(controller.get()).setCallingActivity(parent.getComponentName());
        T activity = controller.setup().get();
        controllers.put(activity, controller);
        return activity;
    }

    /** Waits until child finishes, then hands its result to parent. */
    void back(Activity child, Activity parent) {
        until(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Removing the child from controllers keeps tearDown from destroying it a second time.
        controllers.remove(child).pause().stop().destroy();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a view of the screen's next layout and clicks it. */
    static void click(Activity activity, int id) {
        // Waits until the view exists and is enabled, so a click never lands on a button that is
        // still disabled.
        until(() -> activity.findViewById(id) != null && activity.findViewById(id).isEnabled());
        activity.findViewById(id).performClick();
    }

    static ItemListActivity open(ItemListActivity list, int position) {
        until(() -> list.findViewById(R.id.ggee_list_view) != null);
        ListView view = list.findViewById(R.id.ggee_list_view);
        // The row view comes from the adapter, and the position serves as both position and id.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        return list;
    }

    /** Waits for the shop's error dialog (the launcher's shortcut offer came before it). */
    static Dialog errorDialog() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ggee_error_message) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Fetches a page from the stand-in as the WebView would load it. */
    static String fetch(String url) throws Exception {
        // Reads the whole response body and decodes it as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Buys itemCode through the shop with the coins the user has: info screen, Buy, success. */
    String buyDirect(String token, String itemCode) {
        game.buy(token, itemCode, null, "icons");
        ItemInfoActivity info = next(game, ItemInfoActivity.class);
        click(info, R.id.ggee_button_buy);
        click(info, R.id.ggee_button_succeeded);
        back(info, game);
        assertEquals(0, await());
        // lastValue is "itemCode,paymentId"; for example, "potion01,p3" returns "p3".
        return game.lastValue.split(",")[1];
    }

    @Test
    public void shopWithoutCoinsCancelsOnThePaymentPage() throws Exception {
        String token = token();
        // With no item code, the game opens the item list instead of one item.
        game.buy(token, null, null, "icons");
        ItemListActivity list = next(game, ItemListActivity.class);
        until(() -> list.findViewById(R.id.ggee_balance) != null);
        assertEquals("Coins: 0", text(list, R.id.ggee_balance));
        // The list holds three items.
        assertEquals(3, ((ListView) list.findViewById(R.id.ggee_list_view)).getCount());

        // Row 1 is the Bronze Sword, as the following assertions show.
        ItemInfoActivity info = next(open(list, 1), ItemInfoActivity.class);
        until(() -> info.findViewById(R.id.ggee_item_detail) != null);
        assertEquals("Bronze Sword", text(info, R.id.ggee_item_name));
        assertEquals("100 coins", text(info, R.id.ggee_item_coin_quantity));
        click(info, R.id.ggee_button_buy);

        ChargeCoinActivity charge = next(info, ChargeCoinActivity.class);
        until(() -> charge.findViewById(R.id.ggee_charge_message_04) != null);
        // Zero coins against a 100-coin item, so the charge screen asks the user to buy coins
        // first.
        assertEquals("Not enough coins for Bronze Sword. Buy coins first.", text(charge, R.id.ggee_charge_message_04));
        assertEquals("Credit card", text(charge, R.id.ggee_button_purchase_options));
        assertEquals("100", text(charge, R.id.ggee_button_coin_quantity));
        click(charge, R.id.ggee_button_buy);

        // The default "Credit card" type opens WebPurchaseActivity.
        WebPurchaseActivity web = next(charge, WebPurchaseActivity.class);
        WebView webView = web.findViewById(R.id.ggee_web_view);
        // the page that the activity posted (URL and form), fetched as the WebView would
        assertEquals(ConfigManager.getInstance().getHostUrl(2) + "game/1.0.0/view/coin/purchaseTop.html",
                ((LauncherTest.PostingWebView) Shadow.extract(webView)).postedUrl);
        // The page must offer the chosen coin set and payment type and end by calling result('2').
        String page = LauncherTest.fetch(webView);
        assertTrue(page, page.contains("100 coins by Credit card") && page.contains("vividruntime.result('2')"));
        ((WebPurchaseActivity.JsObj) shadowOf(webView).getJavascriptInterface("vividruntime")).result("2");

        // From here the test walks back screen by screen: return on charge, return on info, cancel
        // on the list.
        back(web, charge);
        click(charge, R.id.ggee_button_return);
        back(charge, info);
        click(info, R.id.ggee_button_return);
        back(info, list);
        click(list, R.id.ggee_cancel_button);
        back(list, game);
        // Cancelling from the list reports RESULT_ERROR_CANCEL to the game.
        assertEquals(GgeeSdk.RESULT_ERROR_CANCEL, await());
        // The abandoned payment credited nothing.
        assertEquals(0, server.tokenUser(token).coins);
    }

    /** Opens the choice dialog of the button, picks the choice at position and returns every choice. */
    static List<Object> choose(Activity activity, int button, int position) {
        click(activity, button);
        // The latest dialog is the chooser that the button just opened.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Object> all = new ArrayList<>();
        for (int i = 0; i < choices.getCount(); i++) {
            // The labels are collected before the click, so the whole offer is returned, not just
            // the choice.
            all.add(choices.getItemAtPosition(i));
        }
        choices.performItemClick(choices.getAdapter().getView(position, null, choices), position, position);
        // Runs the choice's handler so the button text updates before the caller reads it.
        ShadowLooper.idleMainLooper();
        return all;
    }

    @Test
    public void coinSetsFollowThePaymentType() throws Exception {
        game.buy(token(), "sword01", null, "icons");
        ItemInfoActivity info = next(game, ItemInfoActivity.class);
        click(info, R.id.ggee_button_buy);
        ChargeCoinActivity charge = next(info, ChargeCoinActivity.class);
        // the bank transfer sells no coin set, so it is not offered
        assertEquals(List.of("100", "500", "1000"), choose(charge, R.id.ggee_button_coin_quantity, 2));
        // Position 1 switches the type to "Google Play".
        assertEquals(List.of("Credit card", "Google Play", "Amazon Appstore"), choose(charge, R.id.ggee_button_purchase_options, 1));
        // Google Play sells no 1000 set, so the quantity falls back to "100".
        assertEquals("100", text(charge, R.id.ggee_button_coin_quantity));
        // Only two sets are offered for Google Play; position 1 picks "500".
        assertEquals(List.of("100", "500"), choose(charge, R.id.ggee_button_coin_quantity, 1));
        assertEquals("500", text(charge, R.id.ggee_button_coin_quantity));

        click(charge, R.id.ggee_button_return);
        back(charge, info);
        click(info, R.id.ggee_button_return);
        back(info, game);
        assertEquals(GgeeSdk.RESULT_ERROR_CANCEL, await());
    }

    @Test
    public void shopWithEnoughCoinsBuysAndReportsThePayment() throws Exception {
        String token = token();
        PlatformServer.User user = server.tokenUser(token);
        // Set directly on the server's user object; the 100-coin sword leaves 150 - 100 = 50.
        user.coins = 150;
        game.buy(token, null, null, "icons");
        ItemListActivity list = next(game, ItemListActivity.class);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // peek leaves the service in the queue.
        assertEquals(ForegroundService.class.getName(), app.peekNextStartedService().getComponent().getClassName());
        // Kept so that the end of the test can check this same connection was unbound.
        ServiceConnection foreground = app.getBoundServiceConnections().get(0); // bound while the purchase is open

        ItemInfoActivity info = next(open(list, 1), ItemInfoActivity.class);
        click(info, R.id.ggee_button_buy);
        until(() -> info.findViewById(R.id.ggee_item_purchased) != null);
        assertEquals("You bought Bronze Sword.", text(info, R.id.ggee_item_purchased));
        assertEquals("Coins: 50", text(info, R.id.ggee_balance));
        click(info, R.id.ggee_button_succeeded);
        back(info, list);
        back(list, game);
        assertEquals(0, await());
        // The value is the item code and a payment id starting with "p".
        assertTrue(game.lastValue, game.lastValue.matches("sword01,p\\w+"));
        assertEquals(50, user.coins);
        // Closing the shop unbinds the foreground service connection.
        assertTrue(app.getUnboundServiceConnections().contains(foreground));
    }

    @Test
    public void oneItemByCodeOrTheGamesOwnList() throws Exception {
        String token = token();
        // Exactly the potion's price, so the purchase leaves 30 - 30 = 0.
        server.tokenUser(token).coins = 30;
        String paymentId = buyDirect(token, "potion01");
        assertEquals("potion01," + paymentId, game.lastValue);
        assertEquals(0, server.tokenUser(token).coins);

        // The third argument is the game's own item list as JSON; the shop shows that list, with
        // the game's name and price.
        game.buy(token, null, "{\"items\":[{\"code\":\"sword01\",\"name\":\"Sword of the game\",\"summary\":\"\","
                + "\"coinQuantity\":\"90\"}]}", "icons");
        ItemListActivity list = next(game, ItemListActivity.class);
        until(() -> list.findViewById(R.id.ggee_list_view) != null);
        ListView view = list.findViewById(R.id.ggee_list_view);
        assertEquals(1, view.getCount());
        View row = view.getAdapter().getView(0, null, view);
        assertEquals("Sword of the game", ((TextView) row.findViewById(R.id.ggee_item_name)).getText().toString());
        assertEquals("90 coins", ((TextView) row.findViewById(R.id.ggee_item_coin_quantity)).getText().toString());
        // The balance reflects the potion purchase above.
        assertEquals("Coins: 0", text(list, R.id.ggee_balance));
        click(list, R.id.ggee_cancel_button);
        back(list, game);
        assertEquals(GgeeSdk.RESULT_ERROR_CANCEL, await());
    }

    @Test
    public void termsPageAndErrorDialogWithContactMail() throws Exception {
        String token = token();
        game.buy(token, "potion01", null, "icons");
        ItemInfoActivity info = next(game, ItemInfoActivity.class);
        click(info, R.id.ggee_terms);
        TermsActivity terms = next(info, TermsActivity.class);
        WebView webView = terms.findViewById(R.id.ggee_web_view);
        String url = shadowOf(webView).getLastLoadedUrl();
        // The terms URL carries serviceId=10 followed by further parameters.
        assertTrue(url, url.startsWith(ConfigManager.getInstance().getHostUrl(2) + "game/1.0.0/view/coin/redirectToTos.html?serviceId=10&"));
        String page = fetch(url);
        assertTrue(page, page.contains("Terms of purchase (service 10)") && page.contains("vividruntime.close()"));
        ((TermsActivity.JsObj) shadowOf(webView).getJavascriptInterface("vividruntime")).close();
        back(terms, info);
        click(info, R.id.ggee_button_return);
        back(info, game);
        assertEquals(GgeeSdk.RESULT_ERROR_CANCEL, await());

        game.buy(token, "nosuch", null, "icons"); // item.getInfo answers stat ng, code P63
        // The info screen still opens, then shows the error dialog.
        ItemInfoActivity error = next(game, ItemInfoActivity.class);
        Dialog dialog = errorDialog();
        assertEquals("An error occurred in the coin shop.", ((TextView) dialog.findViewById(R.id.ggee_error_message)).getText().toString());
        assertEquals("Error code: 7fe2003f", ((TextView) dialog.findViewById(R.id.ggee_error_code)).getText().toString());
        dialog.findViewById(R.id.ggee_contact_button).performClick();
        // The contact button starts a SENDTO Intent from the info screen.
        Intent mail = shadowOf(error).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + ConfigManager.getInstance().getSupportMailAddress(), mail.getDataString());
        // The mail body ends with the same code line the dialog shows.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Error code: 7fe2003f"));
        dialog.findViewById(R.id.ggee_ok_button).performClick();
        back(error, game);
        // OK on the error dialog ends the shop with RESULT_ERROR_UNKNOWN.
        assertEquals(GgeeSdk.RESULT_ERROR_UNKNOWN, await());
    }

    @Test
    public void purchaseQueriesBeforeAndAfterAPurchase() throws Exception {
        final int isPurchase = 1, isPurchasePaymentId = 2, getHistory = 3; // PurchaseAsyncTask.REQUEST_*
        String token = token();
        server.tokenUser(token).coins = 100;
        // Both values of the ggee flag must give the same answers.
        for (boolean ggee : new boolean[] { false, true }) {
            // Before any purchase, the query reports 0, and so does one by the unknown payment id
            // "p0".
            game.queryPurchase(ggee, isPurchase, token, "sword01");
            assertEquals(0, await());
            game.queryPurchase(ggee, isPurchasePaymentId, token, "sword01", "p0");
            assertEquals(0, await());
        }
        // 100 coins buy sword01 exactly.
        String paymentId = buyDirect(token, "sword01");
        for (boolean ggee : new boolean[] { false, true }) {
            game.queryPurchase(ggee, isPurchase, token, "sword01");
            // After the purchase, both queries report 1.
            assertEquals(1, await());
            game.queryPurchase(ggee, isPurchasePaymentId, token, "sword01", paymentId);
            assertEquals(1, await());
            // The history query reports 0, and lastValue holds the XML with the new order first.
            game.queryPurchase(ggee, getHistory, token, "sword01", null, 1);
            assertEquals(0, await());
            assertTrue(game.lastValue, game.lastValue.contains("<itemOrdersCount>1</itemOrdersCount><ItemOrders><ItemOrder><orderNo>"
                    + paymentId + "</orderNo>"));
            game.queryPurchase(ggee, isPurchase, "not-logged-in", "sword01");
            // A token the server does not know yields -0x8000 on both paths.
            assertEquals(-0x8000, await());
        }
    }

    @Test
    public void purchaseLimitOfAnItem() throws Exception {
        String token = token();
        // Two tickets leave 100 coins (see the end of the test), so each costs 50.
        server.tokenUser(token).coins = 200;
        buyDirect(token, "ticket01"); // option5 GGEE_QUANTITATIVE_RESTRICTIONS=2
        buyDirect(token, "ticket01");
        game.buy(token, "ticket01", null, "icons");
        ItemInfoActivity info = next(game, ItemInfoActivity.class);
        // The third Buy is refused with the limit dialog.
        click(info, R.id.ggee_button_buy);
        Dialog dialog = errorDialog();
        assertEquals("You have reached the purchase limit of this item.",
                ((TextView) dialog.findViewById(R.id.ggee_error_message)).getText().toString());
        dialog.findViewById(R.id.ggee_ok_button).performClick();
        back(info, game);
        assertEquals(GgeeSdk.RESULT_ERROR_UNKNOWN, await());
        // The refused purchase charged nothing: still 200 - 2 × 50 = 100.
        assertEquals(100, server.tokenUser(token).coins);
    }
}

/*
 * Shared driver for the billing tests, holding the state of one walk: the started PlatformServer,
 * the game activity, the ItemInfoActivity opened from it and, once bound, the app's
 * InAppBillingService. Tests call it in order: the constructor, bindServices if the walk uses
 * Google billing, login, chargeCoins, then next and returnResult down and up the activity chain,
 * and errorCode or closeShop at the end. await is the one pump. Every wait idles the main looper
 * and feeds InAppBillingService the Intents started for it, so any step that relies on posted work
 * or service commands must go through it.
 */
package com.norratro.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ZalmeLix.UnrealEngine3.UE3JavaApp;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.MarketBillingService;
import com.norratro.GgeeSdk;
import com.norratro.LauncherTest;
import com.norratro.purchase.google.InAppBillingService;
import com.norratro.stub.PlatformServer;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The billing tests' walk: the game (UE3JavaApp) logs in on the stand-in and opens one item of the
 * shop; Buy with no coins leads to ChargeCoinActivity, where a payment type is chosen and bought.
 * Robolectric records started activities and services without running them, so this plays the
 * system's part: it starts each recorded activity, returns results to the parent, and hands the
 * billing service what is started or bound for it (the store's MarketBillingService stand-in).
 */
class BillingFlow {
    /**
     * Marks "no callback yet" in game.lastResult. Each wait compares against it, so it must be
     * restored after a result is consumed.
     */
    static final int NONE = Integer.MIN_VALUE;
    /**
     * Started in the constructor, one per flow.
     */
    final PlatformServer server;
    final Application app = RuntimeEnvironment.getApplication();
    UE3JavaApp game;
    ItemInfoActivity info;
    /**
     * Null until bindServices; while null, await drops the started service Intents instead of
     * delivering them.
     */
    private InAppBillingService billing;
    /**
     * Incremented before each delivery, so start ids run 1, 2, 3 and so on within a flow.
     */
    private int startId;

    BillingFlow() throws Exception {
        server = PlatformServer.start();
        // the stores' defaults (unpaid, FAILED), whatever an earlier test set
        MarketBillingService.setBillingSupported(false);
        PurchasingManager.answerNextPurchase(null);
    }

    /** The app's start (launcher and login page), then the game asks for a token as the engine does. */
    String login() throws Exception {
        LauncherTest.login();
        game = Robolectric.buildActivity(UE3JavaApp.class).setup().get();
        // The token arrives through the game's callback, not as a return value, hence the wait.
        game.requestAccessToken(1);
        await(() -> game.lastResult != NONE);
        assertEquals(0, game.lastResult);
        // Reset so that the next wait on lastResult does not see the login's result.
        game.lastResult = NONE;
        // After a successful request, lastValue holds the token.
        return game.lastValue;
    }

    /** The app's own InAppBillingService, and the store's billing service it binds. */
    void bindServices() {
        // The app's service is created directly, and its onBind binder is registered so that a
        // bindService with this Intent connects without a real system.
        billing = Robolectric.buildService(InAppBillingService.class).create().get();
        MarketBillingService store = Robolectric.buildService(MarketBillingService.class).create().get();
        ShadowApplication system = shadowOf(app);
        Intent own = new Intent(app, InAppBillingService.class);
        system.setComponentNameAndServiceForBindServiceForIntent(own, own.getComponent(), billing.onBind(own));
        // The store's binder is registered under the action and package that the app binds with,
        // so that bind reaches this MarketBillingService.
        system.setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", MarketBillingService.class.getName()), store.onBind(null));
    }

    /** Runs the main looper (and the billing service's started intents) until done. */
    void await(BooleanSupplier done) throws Exception {
        // At most 1000 rounds; each advances the looper clock by 20 ms and sleeps 10 ms of real
        // time for background threads, after which the final assert fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // lets the screens' delayed posts run
            Intent started;
            // Drains every recorded service start. Those that lack an action or component, or are
            // not for InAppBillingService, are discarded, and so is everything while billing is
            // null.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (billing != null && started.getAction() != null && started.getComponent() != null
                        && InAppBillingService.class.getName().equals(started.getComponent().getClassName())) {
                    // Delivered on the test thread, as the system would call the service.
                    billing.onStartCommand(started, 0, ++startId);
                }
            }
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the activity that parent started for a result, as the system would. */
    <T extends Activity> T next(Activity parent, Class<T> type) throws Exception {
        // The start may come from posted work, so the method waits for it before taking it.
        await(() -> shadowOf(parent).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(parent).getNextStartedActivityForResult().intent;
        // A wrong screen fails here rather than later on a missing view.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Set before setup, so the child already has parent as its caller during its creation.
        shadowOf(controller.get()).setCallingActivity(parent.getComponentName());
        return controller.setup().get();
    }

    /** Hands a finished child's result back to its parent. */
    void returnResult(Activity parent, Activity child) throws Exception {
        await(child::isFinishing);
        // The child's own Intent stands as the request, together with the code and data that it
        // finished with.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Runs whatever the parent posted while handling the result.
        ShadowLooper.idleMainLooper();
    }

    View view(Activity a, String id) throws Exception {
        // View ids are resolved by name through GgeeSdk, so the id string must match a resource
        // name.
        int res = GgeeSdk.getInstance().getResourceId("R.id." + id);
        await(() -> a.findViewById(res) != null);
        return a.findViewById(res);
    }

    /** Opens the item from the game, buys it with no coins and chooses the payment type by name. */
    ChargeCoinActivity chargeCoins(String token, String itemCode, String paymentName) throws Exception {
        // With an item code, the game opens ItemInfoActivity directly rather than the list.
        game.buy(token, itemCode, null, "icons");
        info = next(game, ItemInfoActivity.class);
        // With too few coins, Buy starts ChargeCoinActivity.
        view(info, "ggee_button_buy").performClick();
        ChargeCoinActivity charge = next(info, ChargeCoinActivity.class);
        view(charge, "ggee_button_purchase_options").performClick();
        ShadowLooper.idleMainLooper();
        // The latest dialog is the payment type chooser that the options button just opened.
        ListView types = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks each row whose label equals paymentName; if no row matches, the screen's default
        // type stays chosen.
        for (int i = 0; i < types.getCount(); i++) {
            if (paymentName.equals(types.getItemAtPosition(i))) {
                types.performItemClick(types.getAdapter().getView(i, null, types), i, i);
            }
        }
        ShadowLooper.idleMainLooper();
        // Starts the payment activity; callers pick it up with next.
        view(charge, "ggee_button_buy").performClick();
        return charge;
    }

    /** OK on ChargeCoinActivity's error dialog ends the shop; returns what the game's listener gets. */
    int closeShop(ChargeCoinActivity charge) throws Exception {
        // Requires the error dialog to be the latest dialog.
        dialogOk();
        returnResult(info, charge);
        returnResult(game, info);
        // lastResult is not reset here, because the flow ends with this call.
        await(() -> game.lastResult != NONE);
        return game.lastResult;
    }

    /** Presses OK on the error dialog. */
    static void dialogOk() {
        ShadowDialog.getLatestDialog().findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_ok_button")).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The error dialog's code text, after checking it shows PurchaseErrorCode's last code. */
    static String errorCode() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String shown = ((TextView) dialog.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_error_code"))).getText().toString();
        // The dialog text is compared in lower case against the hex of the last code; for example,
        // a code of 255 must appear as "ff".
        assertTrue(shown, shown.toLowerCase().contains(Integer.toHexString(PurchaseErrorCode.getLastErrorCode())));
        return shown;
    }
}

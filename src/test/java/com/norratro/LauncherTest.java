/*
 * Drives GgeeActivity from its first start against PlatformServer under Robolectric. start()
 * mounts the SD card and builds the activity, and loginView() finds its login WebView. fetch()
 * sends the POST that the PostingWebView shadow recorded and keeps the cookies from the reply.
 * play() replays the vividruntime bridge calls found in an HTML string, in the order they appear.
 * login() chains start, fetch and play so other tests and classes begin at the game menu. The
 * dialog helpers act on the latest AlertDialog and then drain the main looper so its effects are
 * visible.
 */
package com.norratro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.ZalmeLix.UnrealEngine3.UE3JavaApp;
import com.norratro.core.AppConfig;
import com.norratro.stub.PlatformServer;
import com.norratro.thegods.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The launcher's jobs, each from the app's start with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PostingWebView.class)
public class LauncherTest {

    /** Keeps what a WebView POSTs, which Robolectric's WebView does not load. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * This is the last URL passed to postUrl; it stays null until the activity posts
         * something.
         */
        public String postedUrl;
        /**
         * These are the raw form bytes of the last post, which fetch sends again unchanged.
         */
        public byte[] postedData;

        /**
         * Overrides WebView.postUrl so the call is only recorded; each new post overwrites both
         * fields.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        PlatformServer.start();
    }

    /** Fetches what the web view posted, as the WebView would, and keeps the page's cookies. */
    public static String fetch(WebView web) throws Exception {
        // This works only because PostingWebView is registered as the WebView shadow in each test
        // class's @Config.
        PostingWebView posted = Shadow.extract(web);
        HttpURLConnection c = (HttpURLConnection) new URL(posted.postedUrl).openConnection();
        // Copies the WebView's own user agent so the server sees the same request headers a real
        // WebView would send.
        c.setRequestProperty("User-Agent", web.getSettings().getUserAgentString());
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // getCookie returns null when nothing is stored for the URL, and in that case no Cookie
        // header is sent.
        String cookie = CookieManager.getInstance().getCookie(posted.postedUrl);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        // setDoOutput turns the request into a POST, and the recorded bytes become its
        // form-encoded body.
        c.setDoOutput(true);
        c.getOutputStream().write(posted.postedData);
        // The headers are read before the body. Each Set-Cookie value goes through
        // WebCookies.apply, so a domain cookie also reaches the other hosts it covers.
        for (Map.Entry<String, List<String>> header : c.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String setCookie : header.getValue()) {
                    WebCookies.apply(posted.postedUrl, setCookie);
                }
            }
        }
        // The body is decoded as UTF-8 and is normally passed straight to play().
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Calls, in order, the vividruntime methods that the page's script calls, on the WebView's own bridge thread. */
    public static void play(WebView web, String html) throws Exception {
        // This is the object the activity registered under the name "vividruntime"; its public
        // methods are the bridge.
        Object js = shadowOf(web).getJavascriptInterface("vividruntime");
        // Group 1 is the method name and group 2 is everything up to the first ")". For example,
        // vividruntime.jacket_launchGameByID("999") gives "jacket_launchGameByID" and "\"999\"".
        Matcher m = Pattern.compile("vividruntime\\.(\\w+)\\(([^)]*)\\)").matcher(html);
        while (m.find()) {
            // Quotes are stripped and the text is split on commas, so "p=1" becomes {"p=1"} and an
            // empty group becomes no arguments. Every argument is passed as a String, and spaces
            // after a comma are kept.
            Object[] args = m.group(2).isEmpty() ? new Object[0] : m.group(2).replace("\"", "").split(",");
            for (Method method : js.getClass().getMethods()) {
                // Methods are matched by name and argument count, so every overload with that
                // count is invoked.
                if (method.getName().equals(m.group(1)) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    Throwable[] failure = new Throwable[1];
                    Thread bridge = new Thread(() -> {
                        try {
                            method.invoke(js, args);
                        } catch (Throwable t) {
                            failure[0] = t;
                        }
                    }, "JavaBridge");
                    bridge.start();
                    // join() waits for the call to finish, so each call completes before the next
                    // one starts.
                    bridge.join();
                    if (failure[0] != null) {
                        // Any failure, including the InvocationTargetException from invoke, is
                        // rethrown so the test fails with it as the cause.
                        throw new AssertionError(failure[0]);
                    }
                }
            }
            // Runs the main-looper tasks the call posted before the next call is matched, keeping
            // the page's order of effects.
            ShadowLooper.idleMainLooper();
        }
    }

    public static GgeeActivity start() {
        // the device has its SD card in
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the activity through create, start and resume, so its launch checks have
        // already run when it returns.
        return Robolectric.buildActivity(GgeeActivity.class).setup().get();
    }

    public static WebView loginView(Activity a) {
        // The login WebView is the first child of the ggee_ticket_webview container.
        return (WebView) ((ViewGroup) a.findViewById(R.id.ggee_ticket_webview)).getChildAt(0);
    }

    /** First start: the login page runs; returns the activity, now on the game menu. */
    public static GgeeActivity login() throws Exception {
        GgeeActivity a = start();
        WebView web = loginView(a);
        play(web, fetch(web));
        return a;
    }

    static AlertDialog clickOk(int button) {
        // Clicks the given button of the most recent alert dialog, then runs what the click
        // posted; the dialog is returned for further checks.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        return d;
    }

    static void assertGameMenu(Activity a) {
        // On the game menu the login container has been removed and the splash layout, title and
        // ticket bar are shown.
        assertNull(a.findViewById(R.id.ggee_ticket_webview));
        assertNotNull(a.findViewById(R.id.ggee_game_menu_layout_splash));
        assertEquals("The Gods", ((TextView) a.findViewById(R.id.ggee_ticket_title)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ggee_ticket_bar).getVisibility());
    }

    /** The launcher shows message, goes no further, and its OK finishes the launcher. */
    static void assertStopped(GgeeActivity a, String message) {
        // With neither the login container nor the ticket bar present, the activity did not get
        // past its checks.
        assertEquals(message, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(a.findViewById(R.id.ggee_ticket_webview));
        assertNull(a.findViewById(R.id.ggee_ticket_bar));
        clickOk(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void badSettingShowsErrorAndStops() {
        // (A package outside com.norratro. would need a second manifest.)
        Application app = RuntimeEnvironment.getApplication();
        // For example, the layout row has no application id and yields the invalid-ID text. The
        // real config with service 4 yields the not_supported string.
        Object[][] settings = { // config XML (a layout has no ApplicationId), service, message
                { R.layout.ggee_ticket, 10, "Application ID is Invalid!!" },
                { R.xml.ggee_config, 4, app.getString(R.string.not_supported) } };
        for (Object[] bad : settings) {
            // createInstance comes before each start() so the activity launches with this row's
            // config and service.
            GgeeSdk.createInstance(app, (Integer) bad[0], "The Gods", R.drawable.ic_launcher,
                    UE3JavaApp.class.getName(), (Integer) bad[1]);
            assertStopped(start(), (String) bad[2]);
        }
    }

    @Test
    public void sdCardSharedOrMissingShowsErrorAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        // The activity is built directly here because start() would mark the card as mounted.
        // MEDIA_SHARED gives the busy message and MEDIA_REMOVED gives the no-card message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
        assertStopped(Robolectric.buildActivity(GgeeActivity.class).setup().get(), app.getString(R.string.ggee_Main_sdcard_busy_dlg_msg));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertStopped(Robolectric.buildActivity(GgeeActivity.class).setup().get(), app.getString(R.string.ggee_Main_no_sdcard_dlg_msg));
    }

    @Test
    public void firstStartLogsInAndShowsGameMenu() throws Exception {
        GgeeActivity a = start();
        WebView web = loginView(a);
        PostingWebView posted = Shadow.extract(web);
        // Right after start the activity has already posted to the login gateway, before any page
        // has run.
        assertEquals("https://k-store.alpha.example/view/ticket/gateway.html", posted.postedUrl); // service 10: Korea
        String body = new String(posted.postedData, StandardCharsets.UTF_8);
        // The application id comes from the config XML and sits between the imei and imsi fields.
        assertTrue(body, body.contains("&imei=") && body.contains("&applicationId=12345&imsi="));
        // No session cookie exists yet under the user-token URL.
        assertNull(CookieManager.getInstance().getCookie(AppConfig.getInstance().getUserToken()));

        // Running the login page stores the server's session cookie under the user-token URL.
        play(web, fetch(web));

        String cookie = CookieManager.getInstance().getCookie(AppConfig.getInstance().getUserToken());
        assertTrue(cookie, cookie.contains(PlatformServer.SESSION_COOKIE + "="));
        assertGameMenu(a);

        // the session the page handed over goes with the next login
        CookieManager.getInstance().removeAllCookies(null);
        // After the cookies are cleared, a fresh start still ends its post with the old session
        // id, so the id is kept apart from the cookie store.
        body = new String(((PostingWebView) Shadow.extract(loginView(start()))).postedData, StandardCharsets.UTF_8);
        // The replaceAll keeps only the session cookie's value. With SESSION_COOKIE named S, "a=1;
        // S=abc; b=2" becomes "abc".
        assertTrue(body, body.endsWith("&sessionId=" + cookie.replaceAll(".*" + PlatformServer.SESSION_COOKIE + "=([^;]*).*", "$1")));
    }

    @Test
    public void laterStartShowsGameMenuAtOnce() throws Exception {
        // Once a login has happened, a new activity shows the menu without loading the login page.
        login().finish();
        assertGameMenu(start());
    }

    @Test
    public void startShareAndBackOnTheMenu() throws Exception {
        login().finish();

        GgeeActivity a = start();
        // The share button starts a chooser that wraps an ACTION_SEND intent whose text carries
        // the game's name.
        a.findViewById(R.id.ggee_ticket_share_button).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("The Gods"));

        // Both key down and key up are sent. The exit dialog appears, and the activity keeps
        // running until its positive button is clicked.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The Gods", shadowOf(exit).getTitle().toString());
        assertEquals("Close the menu?", shadowOf(exit).getMessage().toString());
        assertFalse(a.isFinishing());
        clickOk(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        GgeeActivity b = start();
        b.findViewById(R.id.ggee_ticket_start_button).performClick();
        // The game is launched through a posted task, so the looper must be drained before the
        // started activity can be seen.
        ShadowLooper.idleMainLooper();
        assertEquals(UE3JavaApp.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
        assertTrue(b.isFinishing());
    }

    @Test
    public void gameMenuPageLaunchesGamesAndStorePages() throws Exception {
        GgeeActivity a = login();
        // The game-menu WebView is the first child of the ggee_game_menu_web_view2 container.
        WebView menu = (WebView) ((ViewGroup) a.findViewById(R.id.ggee_game_menu_web_view2)).getChildAt(0);
        // another game with the page's launch parameter: its runtime; then this game's store page
        play(menu, "vividruntime.jacket_setLaunchParameter(\"p=1\") vividruntime.jacket_launchGameByID(\"999\") "
                + "vividruntime.jacket_storeLaunch(\"12345\")");
        Intent store = shadowOf(a).getNextStartedActivity(); // the latest first
        assertEquals("market://details?id=com.norratro.thegods", store.getDataString());
        // The store intent carries no "arguments" extra. The runtime intent has the game id in its
        // URI and, as its arguments, the launch parameter set just before it.
        assertNull(store.getStringArrayExtra("arguments"));
        Intent runtime = shadowOf(a).getNextStartedActivity();
        assertEquals("ggee-ticket-kg://launch/999/", runtime.getDataString());
        assertArrayEquals(new String[] {"p=1"}, runtime.getStringArrayExtra("arguments"));
        assertFalse(a.isFinishing());
        // this game: it starts
        play(menu, "vividruntime.jacket_launchGameByID(\"12345\")");
        assertEquals(UE3JavaApp.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void optionsMenuShowsAbout() throws Exception {
        GgeeActivity a = login();
        RoboMenu menu = new RoboMenu(a);
        assertTrue(a.onCreateOptionsMenu(menu));
        // The About item has id 10 in the submenu of the first top-level item.
        MenuItem about = menu.getItem(0).getSubMenu().findItem(10);
        assertEquals("About / version", about.getTitle().toString());
        a.onOptionsItemSelected(about);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The message starts with the game's name followed by a space and ends with the version
        // string.
        assertTrue(message, message.startsWith("The Gods ") && message.endsWith("12.08.06"));
    }

    @Test
    public void installShowsSpinnerThenMenu() throws Exception {
        GgeeActivity a = start();
        WebView web = loginView(a);
        // No page is fetched: the download call is made directly, as the page's script would make
        // it.
        play(web, "vividruntime.ticket_downloadRpk()");
        // the installer's thread posts the spinner, and its end 500 ms later
        ProgressDialog spinner = null;
        // Polls up to 50 times at 20 ms, about one second in all, draining the looper each time so
        // the installer's posted spinner gets shown. The last ProgressDialog shown is kept.
        for (int i = 0; i < 50 && spinner == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                spinner = d instanceof ProgressDialog ? (ProgressDialog) d : spinner;
            }
        }
        assertEquals("Installing. Please wait.", shadowOf(spinner).getMessage().toString());
        // Advancing the main looper's clock by 500 ms runs the delayed dismissal and the post of
        // the menu page.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertFalse(spinner.isShowing());
        // postedUrl now holds the bundled menu page under the app's assets, because it is the
        // latest post.
        String menu = ((PostingWebView) Shadow.extract(web)).postedUrl;
        assertTrue(menu, menu.startsWith("file:///android_asset/ggee/webview/") && menu.endsWith("/view/menu.html"));
    }

    @Test
    public void shortcutOfferedOncePerInstall() throws Exception {
        GgeeActivity a = login();
        // After login, the most recent dialog is the offer to create a shortcut.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Create a shortcut on the home screen?", shadowOf(offer).getMessage().toString());
        clickOk(DialogInterface.BUTTON_POSITIVE);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The most recent broadcast is the install-shortcut intent, named after the game.
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("The Gods", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        a.finish();

        start();
        // A second start opens no new dialog, so the latest dialog is still the same object, which
        // shows the offer is made only once.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == offer);
    }

    @Test
    public void deleteGameRemovesDataAndRestarts() throws Exception {
        GgeeActivity a = start();
        // A cache file and a database file are created so the delete action has data to remove.
        File cached = new File(a.getCacheDir(), "game.dat");
        assertTrue(cached.createNewFile());
        File db = a.getDatabasePath("game.db");
        db.getParentFile().mkdirs();
        assertTrue(db.createNewFile());

        // Calling ticket_deleteGame first asks for confirmation; nothing is deleted until its
        // positive button is clicked.
        play(loginView(a), "vividruntime.ticket_deleteGame()");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete the game data?", shadowOf(confirm).getMessage().toString());
        clickOk(DialogInterface.BUTTON_POSITIVE);

        assertFalse(cached.exists());
        assertFalse(db.exists());
        // After deleting, the launcher starts itself again and reports that all data was deleted.
        Intent restart = shadowOf(a).getNextStartedActivity();
        assertEquals(GgeeActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("All data has been deleted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

/*
 * Checks, under Robolectric with a bare Application, what the SDK's helper classes promise their
 * callers. Stored values read back only with the third argument they were written with, and they
 * are gone after clear. A one-shot signal works whether it arrives before or after the wait. A
 * task started through executeTask is not queued behind a blocked serial task. Localized asset
 * URLs resolve to files that exist in both the English and the Japanese configuration, operator
 * codes come out with at least six digits, and malformed Base64 is refused.
 */
package com.norratro.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.norratro.utils.android.AppDataCleaner;
import com.norratro.utils.android.AsyncTaskBase;
import com.norratro.utils.android.WaitSignal;
import com.norratro.utils.support.DebugFlags;
import com.norratro.utils.support.PhoneInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilsTest {

    @Test
    public void appDataCleanerKeepsValuesPerKeyAndReturnsEmptyWhenAbsent() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("", AppDataCleaner.getShareData(app, "make_shortcut", "uowi3ujlsadf43fj"));
        AppDataCleaner.setShareData(app, "make_shortcut", "1", "uowi3ujlsadf43fj");
        AppDataCleaner.setValue(app, "ticket_reward", "true", "PREFS_KEY_PLACEHOLDER");
        assertEquals("1", AppDataCleaner.getShareData(app, "make_shortcut", "uowi3ujlsadf43fj"));
        assertEquals("true", AppDataCleaner.getValue(app, "ticket_reward", "PREFS_KEY_PLACEHOLDER"));
        // Reading the same name with a different third argument gives "", so a stored value is
        // tied to the argument it was written with and not to the name alone.
        assertEquals("", AppDataCleaner.getValue(app, "ticket_reward", "another key"));
        // clear removes what setShareData wrote, as the next read shows.
        AppDataCleaner.clear(app);
        assertEquals("", AppDataCleaner.getShareData(app, "make_shortcut", "uowi3ujlsadf43fj"));
    }

    @Test
    public void waitSignalKeepsAnEarlySignalAndWakesALateOne() throws Exception {
        // A signal sent before anyone waits is kept, so the later wait returns its value at once
        // instead of blocking.
        WaitSignal early = new WaitSignal();
        early.signal(true);
        assertTrue(early.waitSignal());

        // Here the waiter blocks first and the thread signals later, so the wait must both wake
        // and return the false it was given.
        final WaitSignal late = new WaitSignal();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Gives the main thread time to enter waitSignal before the signal arrives; an
                    // interruption only shortens that delay, which the test can tolerate.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                late.signal(false);
            }
        }).start();
        assertEquals(false, late.waitSignal());
    }

    @Test
    public void asyncTaskBasePassesItsArrayAndRunsWhileASerialTaskBlocks() throws Exception {
        // release lets the blocker finish, and ran records that the second task's body executed.
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch ran = new CountDownLatch(1);
        final Object[] received = new Object[1];
        // Blocks the serial executor, as GgeeManager's purchase task does while a purchase screen is up.
        AsyncTaskBase blocker = new AsyncTaskBase() {
            protected Object doInBackground(Object[] params) {
                try {
                    // Occupies a worker for up to 10 s so the serial executor stays busy; the
                    // timeout keeps a failed test from hanging forever.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return null;
            }
        };
        // Plain AsyncTask.execute queues on the serial executor, so any later task put on that
        // executor would wait behind this one.
        blocker.execute(new Void[0]);
        String[] args = new String[] {"{\"items\":[]}"};
        new AsyncTaskBase() {
            protected Object doInBackground(Object[] params) {
                // Keeps the array object itself so that assertSame can check executeTask hands
                // over the caller's array and not a copy.
                received[0] = params;
                ran.countDown();
                return null;
            }
        }.executeTask(args);
        // If executeTask had queued behind the blocker, this wait would time out after 5 s with
        // done false, because release is still closed at this point.
        boolean done = ran.await(5, TimeUnit.SECONDS);
        // Released before the asserts so the blocker ends even when an assert fails.
        release.countDown();
        assertTrue("task waited behind the blocked one", done);
        assertSame(args, received[0]);
        // The blocker is still RUNNING, which proves the second task ran alongside it rather than
        // after it.
        assertEquals(AsyncTask.Status.RUNNING, blocker.getStatus());
    }

    @Test
    public void localizedAssetPathsNameExistingAssets() throws Exception {
        String[] urls = {
                "file:///android_asset/ggee/webview/%locale%/view/error.html",
                "file:///android_asset/ggee/webview/%locale%/view/menu.html",
                "file:///android_asset/ggee/webview/%locale%/view/download_cancel.html",
                "file:///android_asset/ggee/jacket/%locale%/view/error.html",
                "file:///android_asset/ggee/jacket/%locale%/view/error_social.html",
                "file:///android_asset/ggee/jacket/%locale%/view/error_social2.html",
                "file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html" };
        // Each qualifier string switches the configuration's locale, and the same URL list must
        // resolve under both.
        for (String qualifiers : new String[] {"en-rUS", "ja-rJP"}) {
            RuntimeEnvironment.setQualifiers(qualifiers);
            Application app = RuntimeEnvironment.getApplication();
            for (String url : urls) {
                // The assert message is the path itself, so a failure names the URL that resolved
                // outside ggee/.
                String path = DebugFlags.resolveLocalePath(app, url);
                assertTrue(path, path.startsWith("file:///android_asset/ggee/"));
                // AssetManager.open throws IOException when the file is missing, which fails the
                // test; the stream is closed at once because only the file's existence matters.
                app.getAssets().open(path.substring("file:///android_asset/".length())).close();
            }
        }
    }

    @Test
    public void operatorCodeHasAtLeastSixDigits() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // With no SIM operator set, the result is six zeros.
        assertEquals("000000", PhoneInfo.getOperatorCode(tm)); // no SIM
        shadowOf(tm).setSimOperator("44010");
        // A five-digit code, a 3-digit country part 440 and a 2-digit network part 10, becomes
        // 440010: the 0 is inserted before the network part, not at either end.
        assertEquals("440010", PhoneInfo.getOperatorCode(tm));
        shadowOf(tm).setSimOperator("310260");
        // A code that already has six digits passes through unchanged.
        assertEquals("310260", PhoneInfo.getOperatorCode(tm));
    }

    @Test
    public void base64CoderDecodesAndRejectsBadInput() {
        // The input contains '/', so the standard Base64 alphabet must be accepted.
        assertArrayEquals("hello?".getBytes(), new Base64Coder().decode("aGVsbG8/"));
        try {
            // One character cannot form a complete 4-character group, so decode must reject it
            // with IllegalArgumentException.
            new Base64Coder().decode("a");
            fail("no error for bad Base64");
        } catch (IllegalArgumentException expected) {
        }
    }
}

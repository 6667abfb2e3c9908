/*
 * Checks C2DM handling and the expansion-file check. c2dm() sends a broadcast as the C2DM host
 * would, then runs the C2DMReceiverService that the receiver starts and waits for its wake lock to
 * be released. registrationId() reads the stored id back from preferences. The game-start test
 * goes through the launcher to start UE3JavaApp and inspects which services it starts, with and
 * without the expansion file. The alarm test fires UE3JavaAlarmReceiver the same way.
 */
package com.norratro.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.ZalmeLix.UnrealEngine3.UE3JavaAlarmReceiver;
import com.ZalmeLix.UnrealEngine3.UE3JavaApp;
import com.ZalmeLix.UnrealEngine3.UE3JavaDownloaderService;
import com.norratro.GgeeActivity;
import com.norratro.LauncherTest;
import com.norratro.stub.PlatformServer;
import com.norratro.thegods.R;
import com.norratro.utils.android.AppDataCleaner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** C2DM registration and broadcasts as the C2DM host sends them, and the expansion-file check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LauncherTest.PostingWebView.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends a C2DM broadcast to the app and runs the service it starts, as the platform would. */
    private void c2dm(String action, String extra, String value) throws Exception {
        // The test app is given the C2DM host's sending permission, so a receiver that requires
        // the sender to hold it accepts the broadcast.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        // The category is the app's package name, as C2DM broadcasts name the target app.
        Intent intent = new Intent(action).addCategory(app.getPackageName()).putExtra(extra, value);
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        // Robolectric only records started services, so the receiver's service is taken from that
        // record and run by hand below.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(C2DMReceiverService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(C2DMReceiverService.class, started).create().startCommand(0, 1);
        // Waits up to about three seconds for the service to release the static wake lock, which
        // marks the end of its work.
        for (int i = 0; i < 300 && C2DMReceiverService.wakeLock.isHeld(); i++) {
            Thread.sleep(10);
        }
        assertEquals(false, C2DMReceiverService.wakeLock.isHeld());
    }

    private String registrationId() {
        return AppDataCleaner.getValue(app, C2DMRegistration.PREFERENCE_KEY, C2DMRegistration.CRYPT_KEY);
    }

    @Test
    public void registration() throws Exception {
        // A registration_id is stored, an error clears it to "" and is logged, and an unregistered
        // callback clears it again.
        c2dm(C2DMRegistration.REGISTRATION_CALLBACK_INTENT, "registration_id", "reg-42");
        assertEquals("reg-42", registrationId());
        c2dm(C2DMRegistration.REGISTRATION_CALLBACK_INTENT, "error", "SERVICE_NOT_AVAILABLE");
        assertEquals("", registrationId());
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= item.type == Log.ERROR && item.msg.equals("C2DM registration error: SERVICE_NOT_AVAILABLE");
        }
        assertEquals(true, logged);
        c2dm(C2DMRegistration.REGISTRATION_CALLBACK_INTENT, "registration_id", "reg-43");
        c2dm(C2DMRegistration.REGISTRATION_CALLBACK_INTENT, "unregistered", app.getPackageName());
        assertEquals("", registrationId());
    }

    @Test
    public void messageNotificationOpensTheApp() throws Exception {
        // The message becomes a notification titled with the app name and showing the text; its
        // content intent opens GgeeActivity.
        c2dm(C2DMRegistration.C2DM_INTENT, "message", "A new quest awaits");
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals(app.getString(com.norratro.thegods.R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("A new quest awaits", shadowOf(notification).getContentText());
        notification.contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(GgeeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gameStartRegistersForPushAndChecksExpansionFile() throws Exception {
        PlatformServer.start();
        LauncherTest.login().finish();
        GgeeActivity menu = LauncherTest.start();
        menu.findViewById(R.id.ggee_ticket_start_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent game = shadowOf(menu).getNextStartedActivity();
        // Services started during login are cleared, so only those started by the game are seen
        // below.
        shadowOf(app).clearStartedServices();

        Robolectric.buildActivity(UE3JavaApp.class, game).setup();
        // The REGISTER request goes to the gsf package with the sender address and an immutable
        // PendingIntent created by this app.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());
        assertEquals("c2dm-sender@mail.example", register.getStringExtra("sender"));
        PendingIntent sender = register.getParcelableExtra("app");
        assertEquals(app.getPackageName(), sender.getCreatorPackage());
        assertEquals(app.getPackageName(), shadowOf(sender).getSavedIntent().getPackage());
        assertTrue(shadowOf(sender).isImmutable());
        // Without the expansion file, the downloader service is started next.
        assertEquals(UE3JavaDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        c2dm(C2DMRegistration.REGISTRATION_CALLBACK_INTENT, "registration_id", "reg-7");
        assertEquals("reg-7", registrationId());

        // The main expansion file lives under the obb directory as main.1.<package>.obb.
        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.norratro.thegods/main.1.com.norratro.thegods.obb");
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        Robolectric.buildActivity(UE3JavaApp.class, game).setup();
        assertEquals("com.google.android.c2dm.intent.REGISTER", shadowOf(app).getNextStartedService().getAction());
        // With the file present, a second game start only registers for push, and no downloader
        // follows.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void alarmStartsDownloaderOnlyWithoutExpansionFile() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarms);
        // The alarm is a broadcast to UE3JavaAlarmReceiver. Firing it starts the downloader only
        // while the expansion file is missing.
        PendingIntent alarm = PendingIntent.getBroadcast(app, 0, new Intent(app, UE3JavaAlarmReceiver.class), 0);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), alarm);
        shadow.fireAlarm(shadow.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertEquals(UE3JavaDownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        File obb = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.norratro.thegods/main.1.com.norratro.thegods.obb");
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), alarm);
        shadow.fireAlarm(shadow.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
    }
}

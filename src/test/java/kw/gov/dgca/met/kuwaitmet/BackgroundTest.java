/*
 * Checks two background paths under Robolectric: the push-message service turning a data message
 * into a notification, and MyWorker run through WorkManager. setUp calls MetHost.start and keeps
 * the Robolectric application, which the tests use to grant permissions and look up system
 * services. Each message test builds a fresh service with Robolectric.buildService, passes it a
 * data-only RemoteMessage made by dataMessage, and then reads the shadow NotificationManager. The
 * tests expect the notification id to equal the message's id key. The permission cases differ only
 * in whether POST_NOTIFICATIONS is granted or the SDK level is lowered below Android 13.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static kw.gov.dgca.met.kuwaitmet.MetHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push messages and the background worker. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        MetHost.start();
        // The application Robolectric built for this test is kept so each test can grant
        // permissions on it and fetch the notification manager from it.
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * The message carries only data keys and no notification part; the tests expect the service to
     * take the notification id from id and the shown text from body.
     */
    private static RemoteMessage dataMessage(String id, String body) {
        Bundle data = new Bundle();
        data.putString("id", id);
        data.putString("body", body);
        return new RemoteMessage(data);
    }

    @Test
    public void dataMessageBecomesANotificationThatOpensTheApp() throws Exception {
        // The permission must be granted before the message arrives; the next test shows that
        // without it nothing is posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(dataMessage("7", "Dust expected tonight"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Dust expected tonight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification must be posted on the KuwaitMet channel.
        assertEquals("KuwaitMet", notification.getChannelId());
        // The tap target is read back through the PendingIntent's saved intent, whose component
        // must be MainActivity.
        assertEquals(new ComponentName(app, MainActivity.class),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void messageWithoutTheNotificationPermissionIsDropped() {
        // No permission is granted here, so at the SDK level this test runs on, the notification
        // with id 8 must be absent.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(dataMessage("8", "Rain"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(8));
    }

    @Test
    public void messageIsShownBeforeAndroid13WhereTheNotificationPermissionDoesNotExist() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to S_V2, API 32, where POST_NOTIFICATIONS does not exist, so the message
        // must be shown without any permission granted.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        try {
            MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
            service.onMessageReceived(dataMessage("9", "Fog"));
        } finally {
            // SDK_INT is a static field shared by everything in the process, so the finally block
            // puts the real level back even if the service throws.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The check runs after the level is restored, because the notification was already posted
        // while the lowered level was in force.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Fog", shadowOf(manager).getNotification(9).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void workerRunByWorkManagerSucceeds() throws Exception {
        // WorkManager must be initialized explicitly before getInstance can be used; a default
        // Configuration is enough.
        WorkManager.initialize(app, new Configuration.Builder().build());
        OneTimeWorkRequest request = OneTimeWorkRequest.from(MyWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        // The work runs asynchronously, so the state is polled until SUCCEEDED; a failure to read
        // the WorkInfo ends the test as an AssertionError instead of polling on.
        waitUntil(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState() == WorkInfo.State.SUCCEEDED;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The first log entry under the MyWorker tag must be the line the worker writes when it
        // runs.
        assertEquals("Performing long running task in scheduled job", ShadowLog.getLogsForTag("MyWorker").get(0).msg);
    }
}

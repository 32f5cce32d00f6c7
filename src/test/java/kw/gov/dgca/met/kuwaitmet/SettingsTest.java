/*
 * Tests the settings page. Switches store "on" or "off" in the MY_PREFS_NAME preferences, and the
 * notification switches also queue Firebase topic operations, which MetHost.topicOperations reads.
 * The location spinners store a position and its coordinates, and Observations uses those to pick
 * the nearest station. Notifications are turned off through Robolectric's NotificationManager
 * shadow so that the page's message appears and can open the system notification settings. Calling
 * open again rebuilds the page, so it shows what was saved.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static kw.gov.dgca.met.kuwaitmet.MetHost.launch;
import static kw.gov.dgca.met.kuwaitmet.MetHost.open;
import static kw.gov.dgca.met.kuwaitmet.MetHost.text;
import static kw.gov.dgca.met.kuwaitmet.MetHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings: the switches, the two location spinners and the notifications-off message. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        MetHost.start();
    }

    @Test
    public void switchesSaveOnOffAndTheNotificationSwitchesChangeTheirTopics() {
        MainActivity activity = launch();
        open(activity, R.id.nav_settings);
        SharedPreferences prefs = activity.getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE);
        Switch morning = activity.findViewById(R.id.morning_notif_switch);
        Switch refresh = activity.findViewById(R.id.auto_refresh_switch);
        Switch prayer24h = activity.findViewById(R.id.prayer_24h_time_switch);
        // With fresh preferences all three switches start checked.
        assertTrue(morning.isChecked() && refresh.isChecked() && prayer24h.isChecked());

        morning.performClick();
        refresh.performClick();
        prayer24h.performClick();
        // The preferences are read right after the clicks with no wait, so each click is expected
        // to store "off" at once.
        assertEquals("off", prefs.getString(MainActivity.MORNING_NOTIFICATION_SETTINGS, ""));
        assertEquals("off", prefs.getString(MainActivity.AUTO_REFRESH_SETTINGS, ""));
        assertEquals("off", prefs.getString(MainActivity.PRAYER_24H_TIME_SETTINGS, ""));
        ((Switch) activity.findViewById(R.id.night_notif_switch)).performClick();
        ((Switch) activity.findViewById(R.id.night_notif_switch)).performClick();
        // Two clicks leave the night switch "on". Launch may already have queued topic operations,
        // so only the tail is checked: unsubscribe morning, unsubscribe night, then subscribe
        // night, in click order. waitUntil polls because the queue can be written later.
        assertEquals("on", prefs.getString(MainActivity.NIGHT_NOTIFICATION_SETTINGS, ""));
        waitUntil(() -> MetHost.topicOperations().endsWith(",U!user_morning_notif,U!user_night_notif,S!user_night_notif"));

        // The rebuilt page reads the saved values back into the switches.
        open(activity, R.id.nav_settings);
        assertFalse(((Switch) activity.findViewById(R.id.morning_notif_switch)).isChecked());
        assertTrue(((Switch) activity.findViewById(R.id.night_notif_switch)).isChecked());
    }

    @Test
    public void locationSpinnersSavePositionAndPointWhichObservationsUses() {
        MainActivity activity = launch();
        open(activity, R.id.nav_settings);
        ((Spinner) activity.findViewById(R.id.nearest_loc_spn)).setSelection(7);
        ((Spinner) activity.findViewById(R.id.widget_loc_spn)).setSelection(18);
        // Idling runs the spinners' selection callbacks, which are posted to the main looper;
        // without it the preferences would not hold the new values yet.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = activity.getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE);
        // Position 7 stores the coordinates that settingsNearestLocationChoosesTheStation uses, so
        // Observations is expected to show Island.
        assertEquals("7", prefs.getString(MainActivity.NEAREST_LOCATION_POSITION, ""));
        assertEquals("48.33279", prefs.getString(MainActivity.NEAREST_LON_LOCATION_SETTINGS, ""));
        assertEquals("29.448872", prefs.getString(MainActivity.NEAREST_LAT_LOCATION_SETTINGS, ""));
        // The widget spinner keeps its own position and coordinates, apart from the
        // nearest-location ones.
        assertEquals("18", prefs.getString(MainActivity.WIDGET_LOCATION_POSITION, ""));
        assertEquals("30.065963", prefs.getString(MainActivity.WIDGET_LAT_LOCATION_SETTINGS, ""));

        open(activity, R.id.nav_observations);
        assertEquals("Island", text(activity, R.id.nearestStnName));
        open(activity, R.id.nav_settings);
        assertEquals(7, ((Spinner) activity.findViewById(R.id.nearest_loc_spn)).getSelectedItemPosition());

        ((Spinner) activity.findViewById(R.id.nearest_loc_spn)).setSelection(0);
        // Position 0 stores "0" as the longitude, and Observations then falls back to Airport, as
        // it does with no setting at all.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0", prefs.getString(MainActivity.NEAREST_LON_LOCATION_SETTINGS, ""));
        open(activity, R.id.nav_observations);
        assertEquals("Airport", text(activity, R.id.nearestStnName));
    }

    @Test
    public void notificationsOffMessageOpensTheSystemNotificationSettings() {
        MainActivity activity = launch();
        open(activity, R.id.nav_settings);
        // The message is hidden while notifications are enabled.
        assertEquals(View.GONE, activity.findViewById(R.id.notificationDisMsg).getVisibility());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(manager).setNotificationsEnabled(false);
        // The page is opened again so it checks the notifications flag anew.
        open(activity, R.id.nav_settings);
        View message = activity.findViewById(R.id.notificationDisMsg);
        assertTrue(message.isShown());
        message.performClick();
        // Robolectric records the intent that the click started; afterwards the message is hidden.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(View.GONE, message.getVisibility());
    }
}

/*
 * Robolectric tests that drive the English and Arabic home-screen widgets through the shadow
 * AppWidgetManager. A point saved in shared preferences picks the station a widget shows, and the
 * feed served through MetHost supplies its values. Clicks on the widget's views trigger a refresh
 * and open the app. The last test follows WidgetUpdate: creating a widget starts it, it schedules
 * a repeating alarm, a fired alarm starts it again to refresh, and once the screen is off the
 * alarm is cleared.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import static kw.gov.dgca.met.kuwaitmet.MetHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The English and Arabic widgets, and their periodic refresh through WidgetUpdate. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Set again in setUp for every test, after MetHost.start; both are used by every helper below.
     */
    private Application app;
    private AppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        MetHost.start();
        app = RuntimeEnvironment.getApplication();
        widgets = AppWidgetManager.getInstance(app);
    }

    private void savePoint(String lonKey, String lon, String latKey, String lat) {
        // commit writes synchronously, so the point is stored before any widget update that
        // follows reads it.
        app.getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(lonKey, lon).putString(latKey, lat).commit();
    }

    /** The widget's text for that view id once its update has arrived. */
    private String shown(int widget, int id) {
        // Waits until the home screen holds a view for this widget. A non-TextView id throws
        // ClassCastException.
        waitUntil(() -> shadowOf(widgets).getViewFor(widget) != null);
        return ((TextView) shadowOf(widgets).getViewFor(widget).findViewById(id)).getText().toString();
    }

    /**
     * Serves 25.5 for the temperature of the feed's entry station (the one shown), taps the refresh
     * button, then taps the widget as the home screen rebuilds it from its last update.
     */
    private void refreshThenOpenTheApp(int widget, int button, String station) throws Exception {
        JSONObject feed = new JSONObject(MetHost.read("mobile_service/observations.json"));
        // The station key ("2" or "3") selects the feed entry to change, and it is served before
        // the click, so the refresh must fetch it again to show 25.5.
        feed.getJSONObject(station).put("TEMP", "25.5");
        MetHost.serve("mobile_service/observations.json", feed.toString());
        shadowOf(widgets).getViewFor(widget).findViewById(button).performClick();
        waitUntil(() -> "25.5°C".equals(shown(widget, R.id.widget_temp)));

        // Rebuilding from the last update checks that the click intent set on mainWidgetLayout
        // survives a refresh and is not only on the first view.
        shadowOf(widgets).reconstructWidgetViewAsIfPhoneWasRotated(widget);
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.mainWidgetLayout).performClick();
        // Robolectric records started activities, so the intent the widget click fired is read
        // back here rather than run.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), opened.getComponent());
    }

    @Test
    public void englishWidgetShowsTheStationNearestTheLastUserLocationRefreshesAndOpensTheApp() throws Exception {
        // The user's last location is used here. The nearest station is City at 22.0°C, and the
        // feels-like value is preceded by U+202A, the left-to-right embedding mark.
        savePoint(MainActivity.USER_LAST_LON, "47.9968", MainActivity.USER_LAST_LAT, "29.3787");
        int widget = shadowOf(widgets).createWidget(Widget.class, R.layout.widget_layout);
        waitUntil(() -> "City".equals(shown(widget, R.id.widget_stn_name)));
        assertEquals("22.0°C", shown(widget, R.id.widget_temp));
        assertEquals("Feels Like: \u202A21.2°C", shown(widget, R.id.widget_ftemp));

        refreshThenOpenTheApp(widget, R.id.widgetUpdateButton, "2");
    }

    @Test
    public void arabicWidgetShowsTheStationNearestTheWidgetLocationInArabicRefreshesAndOpensTheApp() throws Exception {
        // The widget location keys are set instead, and the Arabic widget shows the Arabic name of
        // the nearest station.
        savePoint(MainActivity.WIDGET_LON_LOCATION_SETTINGS, "48.33279", MainActivity.WIDGET_LAT_LOCATION_SETTINGS, "29.448872");
        int widget = shadowOf(widgets).createWidget(WidgetArabic.class, R.layout.widget_layout_arabic);
        waitUntil(() -> "الجزيرة".equals(shown(widget, R.id.widget_stn_name)));
        assertTrue(shown(widget, R.id.widget_ftemp).startsWith("المحسوسة"));

        refreshThenOpenTheApp(widget, R.id.widgetArabicUpdateButton, "3");
    }

    @Test
    public void widgetUpdateStartsTheRefreshAlarmWhichRefreshesWhileTheScreenIsOnAndStopsWhileOff() throws Exception {
        int widget = shadowOf(widgets).createWidget(Widget.class, R.layout.widget_layout);
        // Creating the widget records a start of WidgetUpdate. Robolectric does not run it, so the
        // service is built from that same intent by hand.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, WidgetUpdate.class), start.getComponent());
        ServiceController<WidgetUpdate> service = Robolectric.buildService(WidgetUpdate.class, start).create();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The refresh alarm repeats every 90000 ms, that is, 90 seconds.
        assertEquals(90000, alarm.getIntervalMs());
        // No point is saved in this test, and the widget shows Airport.
        waitUntil(() -> "Airport".equals(shown(widget, R.id.widget_stn_name)));

        // The widget location moves before the alarm fires, so a real refresh must change the name
        // to North.
        savePoint(MainActivity.WIDGET_LON_LOCATION_SETTINGS, "47.690763", MainActivity.WIDGET_LAT_LOCATION_SETTINGS, "30.065963");
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // Firing the alarm sends its PendingIntent. The service start it records is delivered with
        // startCommand (startId 1).
        Intent tick = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, WidgetUpdate.class), tick.getComponent());
        service.withIntent(tick).startCommand(0, 1);
        waitUntil(() -> "North".equals(shown(widget, R.id.widget_stn_name)));
        assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(widget).findViewById(R.id.mainWidgetLayout).getVisibility());

        // With the screen marked non-interactive, the next command (startId 2) must cancel the
        // alarm, leaving no scheduled alarms.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        service.withIntent(tick).startCommand(0, 2);
        waitUntil(() -> alarms.getScheduledAlarms().isEmpty());
    }
}

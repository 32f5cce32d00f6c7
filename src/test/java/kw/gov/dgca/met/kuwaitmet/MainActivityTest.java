/*
 * Exercises MainActivity end to end under Robolectric: the start page and home alert bar, drawer
 * navigation with refresh and back, reloading after the app is left mid-load, language switching,
 * the survey and notification prompts, the offline and no-data pages, and topic subscriptions.
 * Tests launch, open drawer items, read text and wait through MetHost helpers, and change feeds
 * with MetHost.serve. Prompts are answered with clickYes. Many checks wait instead of asserting at
 * once, because pages and the alert bar fill in after their feeds arrive.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import static kw.gov.dgca.met.kuwaitmet.MetHost.launch;
import static kw.gov.dgca.met.kuwaitmet.MetHost.open;
import static kw.gov.dgca.met.kuwaitmet.MetHost.page;
import static kw.gov.dgca.met.kuwaitmet.MetHost.tap;
import static kw.gov.dgca.met.kuwaitmet.MetHost.text;
import static kw.gov.dgca.met.kuwaitmet.MetHost.waitLoaded;
import static kw.gov.dgca.met.kuwaitmet.MetHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and home status, navigation, language, survey, offline and no data, topics. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        MetHost.start();
    }

    private static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted, such as a page change, before the
        // caller makes its next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsObservationsWithHomeBackgroundAndWarningBarThatOpensWarnings() {
        MainActivity activity = launch();
        // The activity starts on Observations, with its title set as soon as it has launched.
        assertEquals(activity.getString(R.string.observations_page_title), text(activity, R.id.toolbar_title));
        assertTrue(page(activity) instanceof Observations);

        // The bar text is the warn_alert string, a space and the English category; it only fills
        // in after the home feed arrives, hence the wait.
        waitUntil(() -> text(activity, R.id.alertTypeMesssage).equals(activity.getString(R.string.warn_alert) + " Dust"));
        // The main background follows the home feed; for this feed it is bg_dust.
        assertEquals(R.drawable.bg_dust,
                shadowOf(activity.findViewById(R.id.main_background).getBackground()).getCreatedFromResId());

        // Tapping the bar while a WARN alert is active opens the Warnings page.
        activity.findViewById(R.id.warningFooterMsg).performClick();
        waitUntil(() -> "Dust".equals(text(activity, R.id.warnCat)));
        assertEquals(activity.getString(R.string.warnings_page_title), text(activity, R.id.toolbar_title));
    }

    @Test
    public void alertBarFollowsTheHomeAlertType() throws Exception {
        // A WATCH body switches the bar to the watch_alert prefix, and tapping still opens
        // Warnings.
        MetHost.serve("mobile_service/home.php", "{\"BG\":\"bg_night\",\"ALERT_TYPE\":\"WATCH\",\"ALERT_CAT_EN\":\"Rain\","
                + "\"ALERT_CAT_AR\":\"أمطار\",\"APP_VERSION\":\"2.4.9\"}");
        MainActivity watch = launch();
        waitUntil(() -> text(watch, R.id.alertTypeMesssage).equals(watch.getString(R.string.watch_alert) + " Rain"));
        watch.findViewById(R.id.warningFooterMsg).performClick();
        waitUntil(() -> page(watch) instanceof Warnings);

        // With ALERT_TYPE NONE the bar shows no_alert, the background follows BG, and tapping the
        // bar leaves Observations in place.
        MetHost.serve("mobile_service/home.php", "{\"BG\":\"bg_night\",\"ALERT_TYPE\":\"NONE\",\"ALERT_CAT_EN\":\"\","
                + "\"ALERT_CAT_AR\":\"\",\"APP_VERSION\":\"2.4.9\"}");
        MainActivity none = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitLoaded(none);
        waitUntil(() -> text(none, R.id.alertTypeMesssage).equals(none.getString(R.string.no_alert))
                && shadowOf(none.findViewById(R.id.main_background).getBackground()).getCreatedFromResId() == R.drawable.bg_night);
        none.findViewById(R.id.warningFooterMsg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(none) instanceof Observations);
    }

    @Test
    public void drawerItemsOpenTheirPagesRefreshReloadsAndBackReturns() throws Exception {
        MainActivity activity = launch();
        // The three arrays are parallel: drawer item i must open page class i with title i;
        // nav_observations comes last, so the loop ends back on the start page.
        int[] items = {R.id.nav_forecasts, R.id.nav_marine, R.id.nav_prayer_times, R.id.nav_climate_stat,
                R.id.nav_warnings, R.id.nav_stn_fcast, R.id.nav_station_map, R.id.nav_satellite_radar,
                R.id.nav_settings, R.id.nav_survey, R.id.nav_about_us, R.id.nav_contact_us, R.id.nav_observations};
        Class<?>[] pages = {Forecasts.class, Marine.class, PrayerTimes.class, ClimateStatistics.class,
                Warnings.class, StationsForecastPage.class, StationsMap.class, SatelliteRadar.class,
                Settings.class, Survey.class, AboutUs.class, ContactUs.class, Observations.class};
        int[] titles = {R.string.forecasts_page_title, R.string.marine_page_title, R.string.prayers_times_page_title,
                R.string.climate_stat_title, R.string.warnings_page_title, R.string.stations_forecast_page_title,
                R.string.station_map_page_title, R.string.satellite_radar_page_title, R.string.settings_title,
                R.string.survey_page_title, R.string.about_us_page_title, R.string.contact_us,
                R.string.observations_page_title};
        for (int i = 0; i < items.length; i++) {
            open(activity, items[i]);
            assertEquals(pages[i], page(activity).getClass());
            assertEquals(activity.getString(titles[i]), text(activity, R.id.toolbar_title));
        }

        open(activity, R.id.nav_forecasts);
        // A changed forecast feed is served before pressing refreshBtn; seeing the Now day name
        // proves the page fetched again instead of keeping its earlier data.
        MetHost.serve("mobile_service/forecasts.json", MetHost.read("mobile_service/forecasts.json").replace("Today", "Now"));
        activity.findViewById(R.id.refreshBtn).performClick();
        waitUntil(() -> "Now".equals(text(activity, R.id.fcastDayOneName)));

        // Back from a drawer page returns to Observations with its title.
        activity.onBackPressed();
        waitLoaded(activity);
        assertTrue(page(activity) instanceof Observations);
        assertEquals(activity.getString(R.string.observations_page_title), text(activity, R.id.toolbar_title));
    }

    @Test
    public void pageLeftWhileItLoadsHasLoadedWhenTheAppReturns() {
        // Auto refresh is set off, so only the refresh button starts each load.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.AUTO_REFRESH_SETTINGS, "off").commit();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        waitLoaded(activity);
        for (int item : new int[] {R.id.nav_observations, R.id.nav_forecasts, R.id.nav_marine, R.id.nav_prayer_times,
                R.id.nav_climate_stat, R.id.nav_warnings, R.id.nav_stn_fcast}) {
            // Each page is refreshed with MetHost.delay raised, then the activity is paused and
            // stopped for about a second and resumed; the page must end with loadingPanel GONE
            // rather than stay loading.
            open(activity, item);
            MetHost.delay = 500;
            activity.findViewById(R.id.refreshBtn).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            app.pause().stop();
            long back = System.currentTimeMillis() + 1000;
            waitUntil(() -> System.currentTimeMillis() > back);
            MetHost.delay = 0;
            app.start().resume();
            waitUntil(() -> activity.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        }
    }

    @Test
    public void requestValuesNeedNoEncoding() {
        // Five hundred random values must use only characters URL encoding leaves as they are, or
        // percent escapes with upper-case hex digits, so each can go into a request unchanged.
        for (int i = 0; i < 500; i++) {
            String value = MainActivity.random_string();
            assertTrue(value, value.matches("([A-Za-z0-9_.!~*'()-]|%[0-9A-F]{2})*"));
        }
    }

    @Test
    public void languageItemRestartsTheAppInTheOtherLanguage() {
        MainActivity english = launch();
        // The language item asks for confirmation first; yes kills the process, and the app comes
        // back through an alarm.
        tap(english, R.id.nav_language);
        assertNotNull(ShadowDialog.getLatestDialog());
        clickYes();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // After the restart the locale is ar, the title and nearest station read in Arabic, views
        // lay out right to left, and the alert bar ends with the Arabic category.
        MainActivity arabic = restartFromAlarm();
        assertEquals("ar", arabic.getResources().getConfiguration().locale.getLanguage());
        assertEquals(arabic.getString(R.string.observations_page_title), text(arabic, R.id.toolbar_title));
        assertEquals("المطار", text(arabic, R.id.nearestStnName));
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.findViewById(R.id.nearestStnName).getLayoutDirection());
        waitUntil(() -> text(arabic, R.id.alertTypeMesssage).endsWith("غبار"));

        // Switching again from Arabic returns to English, with the Airport name and left-to-right
        // layout.
        tap(arabic, R.id.nav_language);
        clickYes();
        MainActivity again = restartFromAlarm();
        assertEquals("en", again.getResources().getConfiguration().locale.getLanguage());
        assertEquals("Airport", text(again, R.id.nearestStnName));
        assertEquals(View.LAYOUT_DIRECTION_LTR, again.findViewById(R.id.nearestStnName).getLayoutDirection());
    }

    /** Starts MainActivity as the restart alarm set by changeLanguage does. */
    private static MainActivity restartFromAlarm() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent holds the restart intent; building the activity from it
        // replays the restart inside the same test process.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        waitLoaded(activity);
        return activity;
    }

    @Test
    public void surveyPromptShowsOnceAndOpensTheSurveyPage() {
        MainActivity activity = launch();
        // showSurveyMsg is called directly to raise the prompt; yes opens Survey, whose WebView
        // must load the survey_link string.
        activity.showSurveyMsg();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        clickYes();
        waitUntil(() -> page(activity) instanceof Survey && activity.findViewById(R.id.map_webView) != null);
        WebView survey = activity.findViewById(R.id.map_webView);
        waitUntil(() -> shadowOf(survey).getLastLoadedUrl() != null);
        assertEquals(activity.getString(R.string.survey_link), shadowOf(survey).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.survey_page_title), text(activity, R.id.toolbar_title));

        // Once the dialog record is cleared, a second call shows nothing, so the prompt appears
        // only once.
        ShadowDialog.reset();
        activity.showSurveyMsg();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void offlinePageRetriesTheFailedPageWhenOnlineAgain() {
        // While offline the start page becomes NoInternetConn but keeps the observations title;
        // once online, noConnBtn retries that same page.
        MetHost.setOnline(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> page(activity) instanceof NoInternetConn);
        assertEquals(activity.getString(R.string.observations_page_title), text(activity, R.id.toolbar_title));

        MetHost.setOnline(true);
        activity.findViewById(R.id.noConnBtn).performClick();
        waitUntil(() -> "Airport".equals(text(activity, R.id.nearestStnName)));
    }

    @Test
    public void emptyOrBrokenFeedShowsNoDataWhoseButtonRetriesThatPage() throws Exception {
        MainActivity activity = launch();
        // An empty marine body opens NoData under the marine title.
        MetHost.serve("mobile_service/marine.json", "");
        open(activity, R.id.nav_marine);
        assertTrue(page(activity) instanceof NoData);
        assertEquals(activity.getString(R.string.no_data_message), text(activity, R.id.fragmentErrMsgTxtView));
        assertEquals(activity.getString(R.string.marine_page_title), text(activity, R.id.toolbar_title));

        // With a truncated body the retry fails again; checking for a different NoData instance
        // shows a new fragment replaced the old one.
        MetHost.serve("mobile_service/marine.json", "{\"SIZE\":");
        Fragment empty = page(activity);
        activity.findViewById(R.id.noDataBtn).performClick();
        waitUntil(() -> page(activity) instanceof NoData && page(activity) != empty);

        // After MetHost.reset the retry button must load the real marine page.
        MetHost.reset();
        activity.findViewById(R.id.noDataBtn).performClick();
        waitUntil(() -> "Today".equals(text(activity, R.id.marineDayOneName)));
    }

    @Test
    public void startSubscribesToTheLanguageAndTheChosenNotificationTopics() {
        // Night notifications are set off before launch.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.NIGHT_NOTIFICATION_SETTINGS, "off").commit();
        launch();
        // topicOperations records each subscribe as S! and each unsubscribe as U! in order:
        // subscribe en and morning, then unsubscribe night and ar.
        waitUntil(() -> MetHost.topicOperations().equals(",S!en,S!user_morning_notif,U!user_night_notif,U!ar"));
    }

    @Test
    public void notificationPromptShowsOnceWhileNotificationsAreOffAndOpensTheirSettings() {
        MainActivity activity = launch();
        // While notifications are enabled the prompt is not shown at all.
        activity.showNotificationMsg();
        assertNull(ShadowDialog.getLatestDialog());

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications disabled the prompt appears, and yes starts the app notification
        // settings screen for this package.
        shadowOf(manager).setNotificationsEnabled(false);
        activity.showNotificationMsg();
        clickYes();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));

        // After showing once, the prompt does not appear again, even with notifications still off.
        ShadowDialog.reset();
        activity.showNotificationMsg();
        assertNull(ShadowDialog.getLatestDialog());
    }
}

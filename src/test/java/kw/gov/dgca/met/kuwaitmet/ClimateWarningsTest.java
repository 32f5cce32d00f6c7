/*
 * Drives the climate statistics and warnings pages through MainActivity and checks what they show
 * from the served feeds. Each test launches the activity, opens a drawer item and reads views by
 * id through MetHost helpers. Feed variants are made by reading a served file with MetHost.read,
 * editing the JSON and serving it back with MetHost.serve before the page loads, so the page sees
 * the changed data. The climate tests cover station order, the chosen station's figures, icons and
 * the collapsible section; the warning tests cover the WARN, WATCH and NONE alert types.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static kw.gov.dgca.met.kuwaitmet.MetHost.launch;
import static kw.gov.dgca.met.kuwaitmet.MetHost.open;
import static kw.gov.dgca.met.kuwaitmet.MetHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Climate statistics and warnings. */
@RunWith(RobolectricTestRunner.class)
public class ClimateWarningsTest {

    @Before
    public void setUp() throws Exception {
        MetHost.start();
    }

    /**
     * Collects the toString of each spinner entry in adapter order, so the whole order can be
     * compared with assertArrayEquals.
     */
    private static String[] spinnerItems(Spinner spinner) {
        String[] items = new String[spinner.getCount()];
        for (int i = 0; i < items.length; i++) items[i] = spinner.getItemAtPosition(i).toString();
        return items;
    }

    @Test
    public void climateStationsNearestFirstChoosingOneFillsItsFiguresAndSectionsToggle() {
        MainActivity activity = launch();
        open(activity, R.id.nav_climate_stat);
        Spinner stations = activity.findViewById(R.id.climate_stat_station_spinner);
        // With no point stored in the preferences the stations come in this order, and the first
        // one fills the details before any selection is made.
        org.junit.Assert.assertArrayEquals(new String[] {"Airport", "City", "Island", "South", "North"}, spinnerItems(stations));
        assertEquals("Airport", text(activity, R.id.climate_stat_stn_name));
        // getCreatedFromResId ties the shown drawable back to its resource; the Airport station is
        // expected to show stn_ic_101.
        assertEquals(R.drawable.stn_ic_101, shadowOf(((ImageView) activity.findViewById(R.id.climate_stat_stn_ic))
                .getDrawable()).getCreatedFromResId());

        // Position 4 is North; the details refresh after the selection rather than at once, so the
        // test waits for the name before reading the number, type and temperature.
        stations.setSelection(4);
        MetHost.waitUntil(() -> "North".equals(text(activity, R.id.climate_stat_stn_name)));
        assertEquals("104", text(activity, R.id.climate_stat_stn_num));
        assertEquals("Manual", text(activity, R.id.climate_stat_stn_type));
        assertEquals("19.8°C", text(activity, R.id.climate_stat_now_max_temp));

        // The till-now section starts GONE; each click on till_now_btn toggles it and swaps the
        // sign label, minus while open and plus while closed.
        View section = activity.findViewById(R.id.till_now_content);
        assertEquals(View.GONE, section.getVisibility());
        activity.findViewById(R.id.till_now_btn).performClick();
        assertTrue(section.isShown());
        assertEquals("-", text(activity, R.id.till_now_btn_sign));
        activity.findViewById(R.id.till_now_btn).performClick();
        assertEquals(View.GONE, section.getVisibility());
        assertEquals("+", text(activity, R.id.till_now_btn_sign));
    }

    @Test
    public void climateStationsSortFromTheSettingsPointAndShowTheDefaultIconWithoutOne() throws Exception {
        // Entry 4 gets the station number 199; the test expects the first station after sorting to
        // show the fallback icon stn_no_ic.
        JSONObject feed = new JSONObject(MetHost.read("mobile_service/stn_extremes.json"));
        feed.getJSONObject("4").put("NUM", "199");
        MetHost.serve("mobile_service/stn_extremes.json", feed.toString());
        // The nearest-point longitude and latitude are stored as strings in MY_PREFS_NAME before
        // launch, and commit writes them at once, so the page sorts from that point when it opens.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.NEAREST_LON_LOCATION_SETTINGS, "47.690763")
                .putString(MainActivity.NEAREST_LAT_LOCATION_SETTINGS, "30.065963").commit();
        MainActivity activity = launch();
        open(activity, R.id.nav_climate_stat);
        // Sorted from the stored point, North comes first.
        assertEquals("North", spinnerItems(activity.findViewById(R.id.climate_stat_station_spinner))[0]);
        assertEquals(R.drawable.stn_no_ic, shadowOf(((ImageView) activity.findViewById(R.id.climate_stat_stn_ic))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void warningFillsThePanelWithTheWarningWording() {
        MainActivity activity = launch();
        open(activity, R.id.nav_warnings);
        // The warning content shows only after the feed has loaded, so the test waits for
        // mainContent before reading any field.
        MetHost.waitUntil(() -> activity.findViewById(R.id.mainContent).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.noWarnMsg).getVisibility());
        assertEquals(activity.getString(R.string.warn_title), text(activity, R.id.warnTypeTitle));
        assertEquals("Dust", text(activity, R.id.warnCat));
        // The number title is the alert_num string, a space, then the WARN string; the duration
        // and icon come from the feed's category.
        assertEquals(activity.getString(R.string.alert_num) + " " + activity.getString(R.string.WARN), text(activity, R.id.warnNumTitle));
        assertEquals("18 hours", text(activity, R.id.warnDuration));
        assertEquals(R.drawable.alert_dust, shadowOf(((ImageView) activity.findViewById(R.id.warnIcon))
                .getDrawable()).getCreatedFromResId());
    }

    @Test
    public void watchGetsTheWatchWordingAndNoneOnlyTheNoWarningMessage() throws Exception {
        JSONObject feed = new JSONObject(MetHost.read("mobile_service/warnings.php"));
        // put changes feed in place and returns it, so the NONE variant served below is this same
        // object with ALERT_TYPE changed again.
        MetHost.serve("mobile_service/warnings.php", feed.put("ALERT_TYPE", "WATCH").toString());
        MainActivity activity = launch();
        open(activity, R.id.nav_warnings);
        MetHost.waitUntil(() -> activity.findViewById(R.id.mainContent).isShown());
        assertEquals(activity.getString(R.string.watch_title), text(activity, R.id.warnTypeTitle));
        // Under WATCH the title, the status line and the issue time prefix all switch to their
        // watch strings.
        assertEquals(activity.getString(R.string.alert_status) + " " + activity.getString(R.string.WATCH), text(activity, R.id.warnStatusTitle));
        assertTrue(text(activity, R.id.alertIssueTime).startsWith(activity.getString(R.string.watch_issue_title)));

        // Opening the item again makes the page fetch the NONE feed; only noWarnMsg then shows,
        // with warningContent GONE.
        MetHost.serve("mobile_service/warnings.php", feed.put("ALERT_TYPE", "NONE").toString());
        open(activity, R.id.nav_warnings);
        MetHost.waitUntil(() -> activity.findViewById(R.id.mainContent).isShown());
        assertTrue(activity.findViewById(R.id.noWarnMsg).isShown());
        assertEquals(View.GONE, activity.findViewById(R.id.warningContent).getVisibility());
    }
}

/*
 * Drives the Observations page through MetHost: each test resets the served data and Firebase with
 * start, launches MainActivity and reads the page's views by id. The first test checks the nearest
 * station picked when no location is set, then lists every station and opens and closes one
 * station's details. The second saves a settings point before launch so that a different station
 * becomes the nearest. The third goes to the icons guide and back. Every expected value comes from
 * the files that MetHost.reset copies from stubs/data into the served folder.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static kw.gov.dgca.met.kuwaitmet.MetHost.launch;
import static kw.gov.dgca.met.kuwaitmet.MetHost.page;
import static kw.gov.dgca.met.kuwaitmet.MetHost.text;
import static kw.gov.dgca.met.kuwaitmet.MetHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Observations: the nearest station to the chosen point, every station, and the icons guide. */
@RunWith(RobolectricTestRunner.class)
public class ObservationsTest {

    @Before
    public void setUp() throws Exception {
        // start must run before each launch: it recopies the served files, sets the answer delay
        // to zero and clears Firebase's static state, so the outcome of one test never depends on
        // another.
        MetHost.start();
    }

    @Test
    public void nearestStationToTheFallbackPointThenEveryStationAndItsDetails() {
        // launch returns only once the page's loaded flag reads "yes", so the nearest-station
        // views are already filled here.
        MainActivity activity = launch();
        assertEquals("Airport", text(activity, R.id.nearestStnName));
        assertEquals("21.4°C", text(activity, R.id.stn_list_temp));
        assertEquals("28 " + activity.getString(R.string.unit_kmh), text(activity, R.id.stn_list_wind_spd));
        // premMsg is visible here, with no settings point saved, and hidden in
        // settingsNearestLocationChoosesTheStation, where one is.
        assertTrue(activity.findViewById(R.id.premMsg).isShown());
        // The latitude the app saved for the point it used when neither a settings location nor a
        // device location was given.
        assertEquals("29.2219", activity.getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE)
                .getString(MainActivity.USER_LAST_LAT, ""));

        activity.findViewById(R.id.viewAllStnBtn).performClick();
        LinearLayout all = activity.findViewById(R.id.stns_list);
        // The list fills after the click while background work runs, so waitUntil polls until all
        // five station rows exist and the title is shown.
        waitUntil(() -> all.getChildCount() == 5 && activity.findViewById(R.id.allStnTitle).isShown());
        View island = all.getChildAt(2);
        View details = island.findViewById(R.id.stnDataView);
        // Details start hidden and the same button toggles them: the first click shows them and
        // the second hides them again.
        assertEquals(View.GONE, details.getVisibility());
        island.findViewById(R.id.stn_view_btn).performClick();
        assertTrue(details.isShown());
        assertEquals("Island", ((android.widget.TextView) island.findViewById(R.id.stn_list_name)).getText().toString());
        // The wind-direction button holds two lines separated by a newline.
        assertEquals("W\nNW", ((android.widget.TextView) island.findViewById(R.id.stn_view_btn_wdir)).getText().toString());
        island.findViewById(R.id.stn_view_btn).performClick();
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void settingsNearestLocationChoosesTheStation() {
        // commit writes synchronously, so both coordinates are stored before launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(MainActivity.NEAREST_LON_LOCATION_SETTINGS, "48.33279")
                .putString(MainActivity.NEAREST_LAT_LOCATION_SETTINGS, "29.448872").commit();
        MainActivity activity = launch();
        assertEquals("Island", text(activity, R.id.nearestStnName));
        assertEquals(View.GONE, activity.findViewById(R.id.premMsg).getVisibility());
    }

    @Test
    public void iconsGuideOpensAndItsBackButtonReturnsToObservations() {
        MainActivity activity = launch();
        activity.findViewById(R.id.iconGuideBtn).performClick();
        // The switch to IconsGuide happens through a fragment transaction, so the wait checks both
        // the page type and that its back button has been inflated.
        waitUntil(() -> page(activity) instanceof IconsGuide && activity.findViewById(R.id.iconsGuideBackBtn) != null);
        assertEquals(activity.getString(R.string.obs_icons_guide_btn), text(activity, R.id.toolbar_title));

        activity.findViewById(R.id.iconsGuideBackBtn).performClick();
        // Waiting for the station name, not just the page type, confirms that Observations loaded
        // its data again after the back button.
        waitUntil(() -> "Airport".equals(text(activity, R.id.nearestStnName)));
        assertEquals(activity.getString(R.string.observations_page_title), text(activity, R.id.toolbar_title));
    }
}

/*
 * Checks how the forecasts and marine pages lay out the served feeds, launching MainActivity and
 * opening each page from the drawer. The first day fills a dedicated card read by its own view
 * ids, while further days become rows in fcast_list or marine_list, looked up by child index. Two
 * tests change the first entry's day text to "-" in a copy of the feed and serve it before launch,
 * to check that the card falls back to its night content.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static kw.gov.dgca.met.kuwaitmet.MetHost.launch;
import static kw.gov.dgca.met.kuwaitmet.MetHost.open;
import static kw.gov.dgca.met.kuwaitmet.MetHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Forecasts and marine: the first day in full, one row per further day. */
@RunWith(RobolectricTestRunner.class)
public class ForecastsMarineTest {

    @Before
    public void setUp() throws Exception {
        MetHost.start();
    }

    @Test
    public void forecastsShowTheFirstDayCardAndARowPerFurtherDay() {
        MainActivity activity = launch();
        open(activity, R.id.nav_forecasts);
        assertEquals("Today", text(activity, R.id.fcastDayOneName));
        // Values arrive formatted with their units, e.g. the minimum and maximum humidity joined
        // as 25 - 55 %.
        assertEquals("22°C", text(activity, R.id.fcastDayOneMaxTemp));
        assertEquals("25 - 55 %", text(activity, R.id.fcastDayOneHumidity));
        assertTrue(activity.findViewById(R.id.fcastDayOneByDayText).isShown());
        // While the first day has day text the night temperature line stays GONE; the next test
        // reverses this.
        assertEquals(View.GONE, activity.findViewById(R.id.fcastDayOneByNightTemps).getVisibility());

        LinearLayout list = activity.findViewById(R.id.fcast_list);
        // fcast_list holds four children for this feed; the row at child 1 hides its day table and
        // the row at child 2 hides its full text.
        assertEquals(4, list.getChildCount());
        View second = list.getChildAt(1), third = list.getChildAt(2);
        assertEquals("Friday", ((android.widget.TextView) second.findViewById(R.id.fcastDayName)).getText().toString());
        assertEquals(View.GONE, second.findViewById(R.id.fcast_day_table).getVisibility());
        assertEquals(View.GONE, third.findViewById(R.id.fcast_full_text).getVisibility());
        assertEquals("Saturday", ((android.widget.TextView) third.findViewById(R.id.fcastDayName)).getText().toString());
    }

    @Test
    public void firstDayWithoutADayForecastShowsTheNightTemperatures() throws Exception {
        JSONObject feed = new JSONObject(MetHost.read("mobile_service/forecasts.json"));
        // A "-" in TEXT_DAY_EN marks the day forecast as absent on the English page.
        feed.getJSONObject("1").put("TEXT_DAY_EN", "-");
        MetHost.serve("mobile_service/forecasts.json", feed.toString());
        MainActivity activity = launch();
        open(activity, R.id.nav_forecasts);
        assertEquals(View.GONE, activity.findViewById(R.id.fcastDayOneByDayText).getVisibility());
        // Each temperature is preceded by U+200E, the left-to-right mark, so the number and °C
        // keep their order inside right-to-left text; the two parts are joined by three spaces, a
        // bar and three spaces.
        assertEquals(activity.getString(R.string.fcast_min_exp_title) + " \u200E11°C   |   "
                + activity.getString(R.string.fcast_max_rec_title) + " \u200E22°C", text(activity, R.id.fcastDayOneByNightTemps));
    }

    @Test
    public void marineShowsDayOneWithTidesOfBothStationsAndCompactRows() {
        MainActivity activity = launch();
        open(activity, R.id.nav_marine);
        assertEquals("Today", text(activity, R.id.marineDayOneName));
        // Wave height is the range followed by the unit_ft string, while tide heights use unit_m.
        assertEquals("3-5 " + activity.getString(R.string.unit_ft), text(activity, R.id.marineDayOneDayWaveHeight));
        // The stn1 and stn2 fields come from the two tide stations of the first day.
        assertEquals("09:48", text(activity, R.id.stn1FirstHighTime));
        assertEquals("3.4 " + activity.getString(R.string.unit_m), text(activity, R.id.stn2FirstHighHeight));

        LinearLayout list = activity.findViewById(R.id.marine_list);
        // marine_list holds three children for this feed, with Friday at child 1.
        assertEquals(3, list.getChildCount());
        assertEquals("Friday", ((android.widget.TextView) list.getChildAt(1).findViewById(R.id.marineDayName)).getText().toString());
    }

    @Test
    public void firstMarineDayWithoutADaySeaStateHidesTheDayBlock() throws Exception {
        JSONObject feed = new JSONObject(MetHost.read("mobile_service/marine.json"));
        // A "-" in DAY_SEA_STATE_EN hides the first day's daytime block, while the night sea state
        // still shows.
        feed.getJSONObject("1").put("DAY_SEA_STATE_EN", "-");
        MetHost.serve("mobile_service/marine.json", feed.toString());
        MainActivity activity = launch();
        open(activity, R.id.nav_marine);
        assertEquals(View.GONE, activity.findViewById(R.id.marineDayOneDuringDayLayout).getVisibility());
        assertTrue(activity.findViewById(R.id.marineDayOneNightSeaState).isShown());
    }
}

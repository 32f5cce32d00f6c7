/*
 * Calls the HttpHandler extract methods directly on feed text and checks the models they return,
 * with no page involved. setUp builds an Arabic-configured context next to the English application
 * context, so each parser can be run under both languages. Variants are made by parsing a feed
 * into a JSONObject, editing it and passing its toString back in. The tests pin the rules the
 * pages rely on: SIZE sets how many numbered entries are read, a broken body, a missing key or a
 * SIZE beyond the entries gives null rather than a partial model, and station lists are ordered or
 * indexed by distance from a given point.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The parsers the pages and widgets rest on, fed the stand-in's feeds and variants of them. */
@RunWith(RobolectricTestRunner.class)
public class HttpHandlerTest {

    private final HttpHandler handler = new HttpHandler();
    private Context english;
    private Context arabic;

    @Before
    public void setUp() throws Exception {
        MetHost.start();
        english = RuntimeEnvironment.getApplication();
        // The application's configuration is copied and only the locale changed, so other settings
        // stay; createConfigurationContext returns a new context and the application's own
        // resources stay English.
        Configuration configuration = new Configuration(english.getResources().getConfiguration());
        configuration.setLocale(new Locale("ar"));
        arabic = english.createConfigurationContext(configuration);
    }

    private static JSONObject feed(String path) throws Exception {
        return new JSONObject(MetHost.read(path));
    }

    /**
     * Only latitude and longitude are set, which is all the nearest-station and sorting logic is
     * given to work from.
     */
    private static Location at(double lat, double lon) {
        Location location = new Location("");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    @Test
    public void numberedEntriesFillTheDaysInOrderUpToSize() throws Exception {
        // The forecast feed yields four days, from Today at index 0 to Sunday at index 3.
        ForecastDay[] days = handler.extractForecastFeatureFromJson(MetHost.read("mobile_service/forecasts.json"), english).getFcastDays();
        assertEquals(4, days.length);
        assertEquals("Today", days[0].fcast_day);
        assertEquals("Sunday", days[3].fcast_day);
        // For this feed the sea current comes out as the empty string, not null.
        assertEquals("", days[0].fcast_sea_current);

        // Lowering SIZE to 2 limits the marine result to the first two days, with both tide
        // stations' values still read for day one.
        JSONObject two = feed("mobile_service/marine.json").put("SIZE", 2);
        MarineDay[] marine = handler.extractMarineFeatureFromJson(two.toString(), english).getMarineDays();
        assertEquals(2, marine.length);
        assertEquals("09:48", marine[0].stn1FirstHighTime);
        assertEquals("3.4", marine[0].stn2FirstHighHeight);
    }

    @Test
    public void aMissingKeyOrEntryABrokenOrAnEmptyBodyGivesNothing() throws Exception {
        JSONObject forecasts = feed("mobile_service/forecasts.json");
        // Removing one key from one entry is enough to make the whole forecast parse give null.
        forecasts.getJSONObject("3").remove("MIN_HUM");
        assertNull(handler.extractForecastFeatureFromJson(forecasts.toString(), english));
        // A SIZE of 5, given here as a string, asks for an entry the feed lacks and also gives
        // null.
        assertNull(handler.extractForecastFeatureFromJson(feed("mobile_service/forecasts.json").put("SIZE", "5").toString(), english));
        // A truncated body and an empty body give null instead of throwing.
        assertNull(handler.extractMarineFeatureFromJson("{\"SIZE\":", english));
        assertNull(handler.extractHomeFeatureFromJson("", english));

        JSONObject warnings = feed("mobile_service/warnings.php");
        warnings.remove("ALERT_URGENCY_EN");
        assertNull(handler.extractWarningsFeatureFromJson(warnings.toString(), english));

        JSONObject prayers = feed("mobile_service/prayers.json");
        // Prayer entries start at 0, so removing entry 0 makes the parse fail.
        prayers.remove("0");
        assertNull(handler.extractPrayerTimesFeatureFromJson(prayers.toString(), english));
        assertNull(handler.extractClimateStatisticsFeatureFromJson("not json", at(29, 48), english));
        // The regions parser gives null the same way when SIZE is raised to 6.
        assertNull(handler.extractStationsForecastFromJson(feed("XML/regions.json").put("SIZE", "6").toString(), english));
    }

    @Test
    public void arabicResourcesReadTheArabicKeys() throws Exception {
        // The same home body gives the Arabic category under the Arabic context and Dust under the
        // application context, so the language comes from the context passed in.
        assertEquals("غبار", handler.extractHomeFeatureFromJson(MetHost.read("mobile_service/home.php"), arabic).getAlertCat());
        assertEquals("Dust", handler.extractHomeFeatureFromJson(MetHost.read("mobile_service/home.php"), english).getAlertCat());
        assertEquals("اليوم", handler.extractForecastFeatureFromJson(MetHost.read("mobile_service/forecasts.json"), arabic).getFcastDays()[0].fcast_day);
        assertEquals("غبار", handler.extractWarningsFeatureFromJson(MetHost.read("mobile_service/warnings.php"), arabic).warn_cat);
        assertEquals("الفجر", handler.extractPrayerTimesFeatureFromJson(MetHost.read("mobile_service/prayers.json"), arabic).getPrayers()[0].prayerName);
        assertEquals("المدينة", handler.extractStationsForecastFromJson(MetHost.read("XML/regions.json"), arabic).getStationsForecasts()[0].stn_name);
        // Observations take a language argument as well; here it is "NaN" and the Arabic context
        // alone still gives the Arabic station name.
        assertEquals("المطار", handler.extractObservationsFeatureFromJson(MetHost.read("mobile_service/observations.json"),
                at(29.2219, 47.9661), arabic, "NaN").getStns()[0].stn_name);
    }

    @Test
    public void observationsGiveTheNearestStationsIndexAndTheArabicNamesForAr() throws Exception {
        String observations = MetHost.read("mobile_service/observations.json");
        // The nearest index is computed from the given point; from 29.45, 48.3 it is 2, the Island
        // station.
        StationsDataModel nearIsland = handler.extractObservationsFeatureFromJson(observations, at(29.45, 48.3), english, "en");
        assertEquals(2, nearIsland.getNearestStnIndex());
        assertEquals("Island", nearIsland.getStns()[nearIsland.getNearestStnIndex()].stn_name);

        // Here the context is English, but the language argument "ar" turns both station names and
        // wind direction text Arabic.
        StationsDataModel arabicNames = handler.extractObservationsFeatureFromJson(observations, at(28.5, 48.1), english, "ar");
        assertEquals("الجنوب", arabicNames.getStns()[arabicNames.getNearestStnIndex()].stn_name);
        assertEquals("شمالية غربية", arabicNames.getStns()[0].stn_wnd_dir);

        JSONObject twins = new JSONObject(observations);
        twins.getJSONObject("5").put("LAT", "29.4489").put("LON", "48.3328");
        // With entry 5 moved to these coordinates, the test expects the nearest index still to be
        // 2.
        assertEquals(2, handler.extractObservationsFeatureFromJson(twins.toString(), at(29.45, 48.3), english, "en").getNearestStnIndex());
    }

    @Test
    public void climateStationsComeNearestFirst() throws Exception {
        // Climate stations are returned sorted by distance from the point; from 28.6, 48.0 South,
        // station 105, comes first.
        StationExtreme[] stations = handler.extractClimateStatisticsFeatureFromJson(
                MetHost.read("mobile_service/stn_extremes.json"), at(28.6, 48.0), english).getStns();
        String[] names = new String[stations.length];
        for (int i = 0; i < names.length; i++) names[i] = stations[i].stn_name;
        org.junit.Assert.assertArrayEquals(new String[] {"South", "Airport", "City", "Island", "North"}, names);
        assertEquals("105", stations[0].stn_num);
        // SIZE "0" gives an empty array rather than null.
        assertEquals(0, handler.extractClimateStatisticsFeatureFromJson("{\"SIZE\":\"0\"}", at(28.6, 48.0), english).getStns().length);
    }

    @Test
    public void stationsForecastColumnsFollowTheForecastType() throws Exception {
        // With the feed's own FCAST_TYPE the first station reads 21 and 12; switching the type to
        // am gives 22 and 11, so the type chooses which temperature values are read.
        StationForecast morning = handler.extractStationsForecastFromJson(MetHost.read("XML/regions.json"), english).getStationsForecasts()[0];
        assertEquals("21", morning.max_temp);
        assertEquals("12", morning.min_temp);

        StationForecastDataModel other = handler.extractStationsForecastFromJson(feed("XML/regions.json").put("FCAST_TYPE", "am").toString(), english);
        assertEquals("am", other.getFcastType());
        assertEquals("22", other.getStationsForecasts()[0].max_temp);
        assertEquals("11", other.getStationsForecasts()[0].min_temp);
    }

    @Test
    public void prayersAreSixZeroBasedEntriesUnderTheHijriDate() throws Exception {
        // An extra entry 6 is added and ignored: exactly six prayers, entries 0 to 5, are read.
        PrayerDataModel prayers = handler.extractPrayerTimesFeatureFromJson(
                feed("mobile_service/prayers.json").put("6", new JSONObject()).toString(), english);
        assertEquals(6, prayers.getPrayers().length);
        assertEquals("Fajr", prayers.getPrayers()[0].prayerName);
        assertEquals("18:14", prayers.getPrayers()[5].prayerTime);
        // The Hijri date is kept as the feed's text alongside the prayer list.
        assertEquals("7 Rajab 1448", prayers.getHijriDate());
    }
}

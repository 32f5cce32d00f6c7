/*
 * Robolectric tests that launch MainActivity, open the stations forecast, stations map, about us
 * and contact us pages through the MetHost helpers, and check what each page shows. setUp calls
 * MetHost.start before every test, and each test then launches its own activity. Feed rewrites and
 * offline or delay settings are applied either before launch or before a tap, and that order
 * decides which load they affect. row flattens one row of the forecast table into one string, so a
 * whole row is checked in a single assertion.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

import static kw.gov.dgca.met.kuwaitmet.MetHost.launch;
import static kw.gov.dgca.met.kuwaitmet.MetHost.open;
import static kw.gov.dgca.met.kuwaitmet.MetHost.text;
import static kw.gov.dgca.met.kuwaitmet.MetHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stations forecast, stations map, about us and contact us. */
@RunWith(RobolectricTestRunner.class)
public class StationsPagesTest {

    @Before
    public void setUp() throws Exception {
        MetHost.start();
    }

    /** The texts of the row at index in the stations forecast table. */
    private static String row(MainActivity activity, int index) {
        // Index 0 is the header row and later indexes are table rows. The casts require every
        // child of stnFcast_parentView to be a LinearLayout whose children are all TextViews; any
        // other view throws ClassCastException.
        LinearLayout row = (LinearLayout) ((LinearLayout) activity.findViewById(R.id.stnFcast_parentView)).getChildAt(index);
        StringBuilder texts = new StringBuilder();
        // A '|' follows every cell, the last one included, so cells "a", "b" and "c" give
        // "a|b|c|".
        for (int i = 0; i < row.getChildCount(); i++) texts.append(((TextView) row.getChildAt(i)).getText()).append('|');
        return texts.toString();
    }

    @Test
    public void morningForecastShowsExpectedMaxThenRecordedMinPerStation() {
        MainActivity activity = launch();
        open(activity, R.id.nav_stn_fcast);
        // With the unchanged feed the header is the station title with two leading spaces, then
        // expected max, then recorded min.
        assertEquals("  " + activity.getString(R.string.stnFcast_stn_name) + "|" + activity.getString(R.string.stnFcast_max_exp_title)
                + "|" + activity.getString(R.string.stnFcast_min_rec_title) + "|", row(activity, 0));
        assertEquals(" City|21 \u2103|12 \u2103|", row(activity, 1));
        // Seven children means the header row plus six further rows.
        assertEquals(7, ((LinearLayout) activity.findViewById(R.id.stnFcast_parentView)).getChildCount());
    }

    @Test
    public void eveningForecastShowsExpectedMinThenRecordedMax() throws Exception {
        JSONObject feed = new JSONObject(MetHost.read("XML/regions.json"));
        // put returns the same JSONObject, so toString carries FCAST_TYPE set to PM. It is served
        // before launch, so the first load already sees it.
        MetHost.serve("XML/regions.json", feed.put("FCAST_TYPE", "PM").toString());
        MainActivity activity = launch();
        open(activity, R.id.nav_stn_fcast);
        // The evening feed swaps the column titles to expected min then recorded max, and City's
        // cells become 11 and 22.
        assertEquals("  " + activity.getString(R.string.stnFcast_stn_name) + "|" + activity.getString(R.string.stnFcast_min_exp_title)
                + "|" + activity.getString(R.string.stnFcast_max_rec_title) + "|", row(activity, 0));
        assertEquals(" City|11 \u2103|22 \u2103|", row(activity, 1));
    }

    @Test
    public void stationsForecastOpenedOfflineRetriesItselfOnline() {
        MainActivity activity = launch();
        // Connectivity is dropped only after launch, so startup loads normally and only the
        // stations forecast request meets no connection.
        MetHost.setOnline(false);
        MetHost.tap(activity, R.id.nav_stn_fcast);
        waitUntil(() -> activity.findViewById(R.id.noConnBtn) != null);
        // Even without data, the toolbar already shows the stations forecast title.
        assertEquals(activity.getString(R.string.stations_forecast_page_title), text(activity, R.id.toolbar_title));

        MetHost.setOnline(true);
        // The retry button must reload the stations forecast page itself, with its data, once back
        // online.
        activity.findViewById(R.id.noConnBtn).performClick();
        MetHost.waitLoaded(activity);
        assertTrue(MetHost.page(activity) instanceof StationsForecastPage);
        assertEquals(" City|21 \u2103|12 \u2103|", row(activity, 1));
    }

    @Test
    public void stationsForecastLeftBeforeItsFeedArrivesEndsOnTheChosenPage() {
        MainActivity activity = launch();
        // With a 1500 delay set, the stations feed tapped next is still pending when Forecasts is
        // opened. The late feed must not take back the page, its title or its data.
        MetHost.delay = 1500;
        MetHost.tap(activity, R.id.nav_stn_fcast);
        open(activity, R.id.nav_forecasts);
        assertTrue(MetHost.page(activity) instanceof Forecasts);
        assertEquals(activity.getString(R.string.forecasts_page_title), text(activity, R.id.toolbar_title));
        assertEquals("22°C", text(activity, R.id.fcastDayOneMaxTemp));
    }

    @Test
    public void stationsMapLoadsTheMapPageWithJavaScript() {
        MainActivity activity = launch();
        open(activity, R.id.nav_station_map);
        WebView map = activity.findViewById(R.id.map_webView);
        assertTrue(map.getSettings().getJavaScriptEnabled());
        assertEquals(activity.getString(R.string.map_link), shadowOf(map).getLastLoadedUrl());

        // A part of the page failing keeps the map; the page itself failing shows no data.
        WebViewClient client = shadowOf(map).getWebViewClient();
        // A 500 on a sub-resource request is sent first. Idling the main looper runs any posted
        // page switch before the assertion, so the map must still be the page.
        client.onReceivedHttpError(map, request(false), new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MetHost.page(activity) instanceof StationsMap);
        // The same callback for the main frame, here with 503, must replace the map with NoData.
        client.onReceivedHttpError(map, request(true), new WebResourceResponse("text/html", "utf-8", 503, "Error", null, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MetHost.page(activity) instanceof NoData);
    }

    /** A request of the map page's own frame, or of a part of it. */
    private static WebResourceRequest request(boolean mainFrame) {
        // The dynamic proxy answers every method call with mainFrame, so isForMainFrame returns
        // the flag passed in.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> mainFrame);
    }

    @Test
    public void aboutUsIsStaticAndContactLinksAreClickable() {
        MainActivity activity = launch();
        open(activity, R.id.nav_about_us);
        assertEquals(activity.getString(R.string.about_us_page_title), text(activity, R.id.toolbar_title));

        open(activity, R.id.nav_contact_us);
        // Each of these six contact texts must use LinkMovementMethod so taps on its spans are
        // handled, and its first URLSpan must carry the web address asserted below.
        for (int id : new int[] {R.id.kcmcLoc, R.id.emailFcastTxt, R.id.emailClimateTxt, R.id.emailMetItSupportTxt,
                R.id.instagramAccTxt, R.id.twiiterAccTxt}) {
            TextView contact = activity.findViewById(id);
            assertTrue(contact.getMovementMethod() instanceof LinkMovementMethod);
            // A text with no URLSpan makes links[0] throw ArrayIndexOutOfBoundsException, which
            // fails the test.
            URLSpan[] links = ((Spanned) contact.getText()).getSpans(0, contact.length(), URLSpan.class);
            assertEquals("https://www.met.gov.kw", links[0].getURL());
        }
    }
}

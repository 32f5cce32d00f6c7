/*
 * Checks the prayer times page against mobile_service/prayers.json. servePrayersAt rewrites each
 * prayer's date and time relative to the current clock, which lets a test decide which prayer is
 * next. background reads the drawable resource that a time cell's background was created from, and
 * that resource marks the active prayer. Every test serves its feed before launch, because the
 * page reads the feed when it is opened.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import static kw.gov.dgca.met.kuwaitmet.MetHost.launch;
import static kw.gov.dgca.met.kuwaitmet.MetHost.open;
import static kw.gov.dgca.met.kuwaitmet.MetHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Prayer times: six prayers, the Hijri date, the next prayer with its countdown, and the 12-hour format. */
@RunWith(RobolectricTestRunner.class)
public class PrayerTimesTest {

    /**
     * Time views for the six prayers in feed order: index 0 is the first prayer and index 3 the
     * fourth.
     */
    private static final int[] TIMES = {R.id.Prayer1Time, R.id.Prayer2Time, R.id.Prayer3Time,
            R.id.Prayer4Time, R.id.Prayer5Time, R.id.Prayer6Time};

    @Before
    public void setUp() throws Exception {
        MetHost.start();
    }

    /** Serves six prayers at now plus these hours, on their own dates in GMT+3. */
    private static void servePrayersAt(int... hoursFromNow) throws Exception {
        // Both formats use GMT+3 so that the date and the time written describe the same instant.
        // For example, an offset that crosses midnight in GMT+3 also moves PRAYER_DATE to the next
        // day.
        SimpleDateFormat date = new SimpleDateFormat("yyyy/MM/dd"), time = new SimpleDateFormat("HH:mm");
        date.setTimeZone(TimeZone.getTimeZone("GMT+3"));
        time.setTimeZone(TimeZone.getTimeZone("GMT+3"));
        // Only PRAYER_DATE and PRAYER_TIME of the entries "0" to "5" are replaced; every other
        // field stays as read. hoursFromNow needs at least six values.
        JSONObject feed = new JSONObject(MetHost.read("mobile_service/prayers.json"));
        for (int i = 0; i < 6; i++) {
            // The long literal keeps the product in long: an offset of -2 gives now minus
            // 7,200,000 ms.
            Date at = new Date(System.currentTimeMillis() + hoursFromNow[i] * 3600000L);
            feed.getJSONObject(String.valueOf(i)).put("PRAYER_DATE", date.format(at)).put("PRAYER_TIME", time.format(at));
        }
        MetHost.serve("mobile_service/prayers.json", feed.toString());
    }

    private static int background(MainActivity activity, int id) {
        // Robolectric's shadow reports the resource id the drawable was loaded from, so it can be
        // compared with R.drawable ids.
        Drawable drawable = activity.findViewById(id).getBackground();
        return shadowOf(drawable).getCreatedFromResId();
    }

    @Test
    public void nextPrayerIsHighlightedAndItsCountdownTicksEachSecond() throws Exception {
        // With these offsets the third prayer is the first one still ahead, so Dhuhr is expected
        // to be next and highlighted, while the first prayer, already past, is drawn in LTGRAY.
        servePrayersAt(-2, -1, 1, 2, 3, 4);
        MainActivity activity = launch();
        open(activity, R.id.nav_prayer_times);
        assertEquals("7 Rajab 1448", text(activity, R.id.prayerHijriDate));
        assertEquals("Dhuhr", text(activity, R.id.activePrayerName));
        assertEquals(text(activity, R.id.Prayer3Time), text(activity, R.id.activePrayerTime));
        assertEquals(R.drawable.active_prayer, background(activity, R.id.Prayer3Time));
        assertEquals(R.drawable.inactive_prayer, background(activity, R.id.Prayer2Time));
        assertEquals(R.drawable.inactive_prayer, background(activity, R.id.Prayer4Time));
        assertEquals(android.graphics.Color.LTGRAY, ((TextView) activity.findViewById(R.id.Prayer1Name)).getCurrentTextColor());

        String countdown = text(activity, R.id.prayerTillMsg);
        // The next prayer is one hour ahead minus the seconds that have passed since
        // servePrayersAt, so the countdown reads 00:59:ss.
        assertTrue(countdown.startsWith(activity.getString(R.string.remainingTimeMsg) + " 00:59:"));
        // The countdown follows the wall clock, so real time must pass; idleFor then runs the tick
        // that the page posted to the main looper.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(countdown, text(activity, R.id.prayerTillMsg));
    }

    @Test
    public void pastTheDaysLastPrayerNoPrayerIsNextAndTheCountdownStops() throws Exception {
        // Only the sixth prayer, Isha, lies ahead, one hour out.
        servePrayersAt(-5, -4, -3, -2, -1, 1);
        MainActivity activity = launch();
        open(activity, R.id.nav_prayer_times);
        PrayerTimes page = (PrayerTimes) MetHost.page(activity);
        assertEquals("Isha", text(activity, R.id.activePrayerName));

        // Isha's time passes: its date is moved into the past.
        page.activePrayer.prayerDate = "2000/01/01";
        // The page's prayerDate field has just been set to a past date; three seconds of looper
        // time let the timer tick, and after that no prayer is expected to be next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("", text(activity, R.id.activePrayerName));
        assertEquals("", text(activity, R.id.prayerTillMsg));
        assertEquals(android.graphics.Color.LTGRAY, ((TextView) activity.findViewById(R.id.Prayer6Name)).getCurrentTextColor());
        // No pending updateRunnable on timerHandler means the countdown stopped re-posting itself.
        assertFalse(page.timerHandler.hasCallbacks(page.updateRunnable));
    }

    @Test
    public void twelveHourFormatWhenThe24HourSettingIsOff() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.MY_PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(MainActivity.PRAYER_24H_TIME_SETTINGS, "off").commit();
        // The served file contains a "${today}" marker; this replaces it with a fixed date, and
        // the next start restores the file.
        MetHost.serve("mobile_service/prayers.json", MetHost.read("mobile_service/prayers.json").replace("${today}", "2099/12/17"));
        MainActivity activity = launch();
        open(activity, R.id.nav_prayer_times);
        // With the 24-hour setting off, times are shown with a lowercase am or pm suffix.
        assertEquals("05:10 am", text(activity, TIMES[0]));
        assertEquals("02:39 pm", text(activity, TIMES[3]));
        // All prayers fall on a future date, so the first prayer is the next one.
        assertEquals("05:10 am", text(activity, R.id.activePrayerTime));

        PrayerTimes page = (PrayerTimes) activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
        // to12hFormat wraps the suffix in <small>: hour 12 stays 12 pm, hour 00 stays 00 am rather
        // than becoming 12, and 23 becomes 11 pm.
        assertEquals("12:15 <small>pm</small>", page.to12hFormat("12:15"));
        assertEquals("00:30 <small>am</small>", page.to12hFormat("00:30"));
        assertEquals("11:59 <small>pm</small>", page.to12hFormat("23:59"));
    }
}

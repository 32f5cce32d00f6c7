/*
 * Holds one forecast day as plain strings: day name and date, temperatures, sea current, day and
 * night sea state and wave height, and a weather icon name. It also has first and second low and
 * high tide times and heights for two stations, and day and night wind direction and speed. The
 * constructor copies each argument into the field of the same name in declaration order, with no
 * parsing or checks, so values reach the screen as given. Marine reads the fields directly and
 * appends units such as °C, feet or metres itself.
 */
package kw.gov.dgca.met.kuwaitmet;

public class MarineDay {
    public String marine_day;
    public String marine_date;
    /**
     * Numbers are kept as text; Marine appends °C to both temperatures without parsing them.
     */
    public String marine_max_temp;
    public String marine_min_temp;
    public String marine_sea_current;
    /**
     * The value "-" makes Marine hide the first day's during-day block.
     */
    public String marine_day_sea_state;
    /**
     * Shown with the feet unit string appended after a space.
     */
    public String marine_day_wave_height;
    public String marine_night_sea_state;
    public String marine_night_wave_height;
    /**
     * A drawable resource name that Marine resolves with getIdentifier; a name with no matching
     * drawable yields resource id 0.
     */
    public String marine_wthr_icon;
    /**
     * Tide fields follow the pattern stn, station number, First or Second, Low or High, then Time
     * or Height. Marine appends the metre unit to heights and shows times unchanged.
     */
    public String stn1FirstLowTime;
    public String stn1FirstLowHeight;
    public String stn1FirstHighTime;
    public String stn1FirstHighHeight;
    public String stn1SecondLowTime;
    public String stn1SecondLowHeight;
    public String stn1SecondHighTime;
    public String stn1SecondHighHeight;
    public String stn2FirstLowTime;
    public String stn2FirstLowHeight;
    public String stn2FirstHighTime;
    public String stn2FirstHighHeight;
    public String stn2SecondLowTime;
    public String stn2SecondLowHeight;
    public String stn2SecondHighTime;
    public String stn2SecondHighHeight;
    public String marine_day_wnd_dir;
    public String marine_day_wnd_spd;
    public String marine_night_wnd_dir;
    public String marine_night_wnd_spd;

    /**
     * Takes thirty positional String parameters. Swapping two arguments is not caught by the
     * compiler, so callers must keep the declaration order, and null values are stored as they
     * are.
     */
    public MarineDay(String _marine_day,
                     String _marine_date,
                     String _marine_max_temp,
                     String _marine_min_temp,
                     String _marine_sea_current,
                     String _marine_day_sea_state,
                     String _marine_day_wave_height,
                     String _marine_night_sea_state,
                     String _marine_night_wave_height,
                     String _marine_wthr_icon,
                     String _stn1FirstLowTime,
                     String _stn1FirstLowHeight,
                     String _stn1FirstHighTime,
                     String _stn1FirstHighHeight,
                     String _stn1SecondLowTime,
                     String _stn1SecondLowHeight,
                     String _stn1SecondHighTime,
                     String _stn1SecondHighHeight,
                     String _stn2FirstLowTime,
                     String _stn2FirstLowHeight,
                     String _stn2FirstHighTime,
                     String _stn2FirstHighHeight,
                     String _stn2SecondLowTime,
                     String _stn2SecondLowHeight,
                     String _stn2SecondHighTime,
                     String _stn2SecondHighHeight,
                     String _marine_day_wnd_dir,
                     String _marine_day_wnd_spd,
                     String _marine_night_wnd_dir,
                     String _marine_night_wnd_spd){

        marine_day = _marine_day;
        marine_date = _marine_date;
        marine_max_temp = _marine_max_temp;
        marine_min_temp = _marine_min_temp;
        marine_sea_current = _marine_sea_current;
        marine_day_sea_state = _marine_day_sea_state;
        marine_day_wave_height = _marine_day_wave_height;
        marine_night_sea_state = _marine_night_sea_state;
        marine_night_wave_height = _marine_night_wave_height;
        marine_wthr_icon = _marine_wthr_icon;
        stn1FirstLowTime = _stn1FirstLowTime;
        stn1FirstLowHeight = _stn1FirstLowHeight;
        stn1FirstHighTime = _stn1FirstHighTime;
        stn1FirstHighHeight = _stn1FirstHighHeight;
        stn1SecondLowTime = _stn1SecondLowTime;
        stn1SecondLowHeight = _stn1SecondLowHeight;
        stn1SecondHighTime = _stn1SecondHighTime;
        stn1SecondHighHeight = _stn1SecondHighHeight;
        stn2FirstLowTime = _stn2FirstLowTime;
        stn2FirstLowHeight = _stn2FirstLowHeight;
        stn2FirstHighTime = _stn2FirstHighTime;
        stn2FirstHighHeight = _stn2FirstHighHeight;
        stn2SecondLowTime = _stn2SecondLowTime;
        stn2SecondLowHeight = _stn2SecondLowHeight;
        stn2SecondHighTime = _stn2SecondHighTime;
        stn2SecondHighHeight = _stn2SecondHighHeight;
        marine_day_wnd_dir = _marine_day_wnd_dir;
        marine_day_wnd_spd = _marine_day_wnd_spd;
        marine_night_wnd_dir = _marine_night_wnd_dir;
        marine_night_wnd_spd = _marine_night_wnd_spd;

    }
}

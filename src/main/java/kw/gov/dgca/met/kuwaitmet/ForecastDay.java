/*
 * Holds one day of forecast data as nineteen public String fields. The constructor fills them
 * once, and other code reads them directly by field name, as Forecasts does when it copies them
 * into views. All values stay text exactly as given, including temperatures, humidity and wind
 * speed, so any unit or symbol is added by the reader. Nothing is parsed, validated or defaulted,
 * and null arguments are stored as null.
 */
package kw.gov.dgca.met.kuwaitmet;

public class ForecastDay {
    public String fcast_day;
    public String fcast_date;
    public String fcast_max_temp;
    public String fcast_min_temp;
    public String fcast_sunrise;
    public String fcast_sunset;
    /**
     * Forecasts shows fcast_humidity as the upper end of a range whose lower end is
     * fcast_min_humidity, e.g. "20 - 55 %".
     */
    public String fcast_humidity;
    public String fcast_day_forecast;
    public String fcast_night_forecast;
    public String fcast_wthr_icon;
    public String fcast_condition;
    public String fcast_wind_speed;
    public String fcast_wind_dir;
    public String fcast_sea_current;
    public String fcast_day_sea_state;
    public String fcast_day_tide;
    public String fcast_night_sea_state;
    public String fcast_night_tide;
    public String fcast_min_humidity;

    /**
     * Arguments map one to one, in order, onto the same-named fcast_ fields. min_humidity comes
     * last, after the tide values rather than next to humidity, so callers must pass it
     * nineteenth.
     */
    public ForecastDay(String day,
                       String date,
                       String max_temp,
                       String min_temp,
                       String sunrise,
                       String sunset,
                       String humidity,
                       String day_forecast,
                       String night_forecast,
                       String wthr_icon,
                       String condition,
                       String wind_speed,
                       String wind_dir,
                       String sea_current,
                       String day_sea_state,
                       String day_tide,
                       String night_sea_state,
                       String night_tide,
                       String min_humidity) {
        this.fcast_day = day;
        this.fcast_date = date;
        this.fcast_max_temp = max_temp;
        this.fcast_min_temp = min_temp;
        this.fcast_sunrise = sunrise;
        this.fcast_sunset = sunset;
        this.fcast_humidity = humidity;
        this.fcast_day_forecast = day_forecast;
        this.fcast_night_forecast = night_forecast;
        this.fcast_wthr_icon = wthr_icon;
        this.fcast_condition = condition;
        this.fcast_wind_speed = wind_speed;
        this.fcast_wind_dir = wind_dir;
        this.fcast_sea_current = sea_current;
        this.fcast_day_sea_state = day_sea_state;
        this.fcast_day_tide = day_tide;
        this.fcast_night_sea_state = night_sea_state;
        this.fcast_night_tide = night_tide;
        this.fcast_min_humidity = min_humidity;
    }
}

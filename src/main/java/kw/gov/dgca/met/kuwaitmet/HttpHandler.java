/*
 * Fetches met-server responses over HTTP GET and turns their JSON text into the app's data models.
 * makeHttpRequest registers a process-wide Authenticator, opens the connection, reads the body
 * through readFromStream and returns it as one string; it returns an empty string for a null URL,
 * a non-200 code or a caught IOException. Each extract method returns null for that empty string
 * and otherwise reads keys from the parsed object. Some keys are literals and others are looked up
 * from string resources through the Context. The list parsers read a SIZE count and then child
 * objects keyed "1" to SIZE, or "0" to "5" for prayer times. A missing key or malformed JSON
 * throws JSONException, which each parser turns into a null result instead of a partial model.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper methods related to requesting and receiving weather data from met servers.
 */

public class HttpHandler {

    private static final String TAG = HttpHandler.class.getSimpleName();

    /**
     * Create a URL from the given string.
     *
     * @param met_url_api the address to convert
     * @return the URL, or null if the address is malformed
     */
    public URL createUrl(String met_url_api) {
        URL url = null;
        try {
            // new URL only checks the syntax and that the protocol is known; it opens no
            // connection, so a returned URL does not imply a reachable host.
            url = new URL(met_url_api);
        } catch (MalformedURLException exception) {
            return null;
        }
        return url;
    }

    /*
        Authenticate using this user name and password whenever the server asks for it
     */
    public String makeHttpRequest(URL url) throws IOException {

        // Starts empty so the early exit and the failure paths return "" rather than null; the
        // extract methods treat "" as no data through TextUtils.isEmpty.
        String jsonResponse = "";
        // If the URL is null, then return early.
        if (url == null) {
            return jsonResponse;
        }

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;

        try {

            // setDefault replaces the JVM-wide default Authenticator, so these credentials answer
            // every later authentication challenge in the process, not only this request's, and
            // the handler is registered again on each call.
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(
                            "YOUR_USERNAME", "YOUR_PASSWORD".toCharArray());
                }
            });

            // The cast requires an http or https URL; openConnection itself does no network I/O,
            // which starts at connect below.
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // The read timeout of 10 s limits waiting for data and the connect timeout of 15 s
            // limits the handshake; exceeding either throws SocketTimeoutException, an IOException
            // that the catch below absorbs, so the caller just gets "".
            urlConnection.setReadTimeout(10000 /* milliseconds */);
            urlConnection.setConnectTimeout(15000 /* milliseconds */);
            urlConnection.connect();

            // If the request was successful (response code 200),
            // then read the input stream and parse the response.
            if (urlConnection.getResponseCode() == 200) {
                // Only a 200 reads the body; any other code, such as 401 after rejected
                // credentials or 404, leaves jsonResponse as "" and skips parsing.
                inputStream = urlConnection.getInputStream();
                jsonResponse = readFromStream(inputStream);
            }
        } catch (IOException e) {
        } finally {
            // Runs after success and after a caught exception alike; the stream close that follows
            // can still throw IOException, which is why the method declares it.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
        return jsonResponse;
    }

    /**
     * Joins every line of the UTF-8 body; readLine strips line terminators and append adds none,
     * so "{\n\"A\":1\n}" becomes "{\"A\":1}". That leaves JSON meaning intact because JSON
     * whitespace between tokens is optional. A null stream yields "".
     */
    private String readFromStream(InputStream inputStream) throws IOException {
        StringBuilder output = new StringBuilder();
        String line;
        if (inputStream != null) {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
            BufferedReader reader = new BufferedReader(inputStreamReader);
            line = reader.readLine();
            while (line != null) {
                output.append(line);
                line = reader.readLine();
            }
        }

        return output.toString();
    }

    /**
     * Reads one flat object holding BG, ALERT_TYPE, APP_VERSION and a resource-defined category
     * key into a HomeDataModel; it returns null on empty input, when Resources cannot be obtained,
     * or when any of the four keys is missing.
     */
    HomeDataModel extractHomeFeatureFromJson(String jsonResponse, Context context) {

        // If the JSON string is empty or null, then return early.
        if (TextUtils.isEmpty(jsonResponse)) {
            return null;
        }

        try {
            // Throws JSONException, caught at the end, if the text is not a JSON object, for
            // example an HTML error page served with code 200.
            JSONObject baseJsonResponse = new JSONObject(jsonResponse);
            String home_bg, home_alert_type, home_alert_cat, home_app_version;

            Resources resources;
            try {
                resources = context.getResources();
            } catch (RuntimeException exception) {
                return null;
            }

            // Extract the value for the key
            home_bg = baseJsonResponse.getString("BG");
            home_alert_type = baseJsonResponse.getString("ALERT_TYPE");
            // The key name comes from R.string.alert_cat rather than a literal, so the key read
            // can depend on the active resource configuration.
            home_alert_cat = baseJsonResponse.getString(resources.getString(R.string.alert_cat));
            home_app_version = baseJsonResponse.getString("APP_VERSION");

            // Return a {@link HomeDataModel} built from the JSON response.
            return new HomeDataModel(home_bg, home_alert_type, home_alert_cat, home_app_version);

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Builds one ForecastDay per child object. With SIZE "3" it reads children "1", "2" and "3"
     * into indexes 0, 1 and 2; a SIZE of "0" gives an empty array.
     */
    ForecastDataModel extractForecastFeatureFromJson(String jsonResponse, Context context) {

        // If the JSON string is empty or null, then return early.
        if (TextUtils.isEmpty(jsonResponse)) {
            return null;
        }

        try {
            JSONObject baseJsonResponse = new JSONObject(jsonResponse);
            // SIZE is read as a string and parsed; a non-numeric value throws
            // NumberFormatException, which is not a JSONException and so is not caught by this
            // method.
            int array_size = Integer.parseInt(baseJsonResponse.getString("SIZE"));
            ForecastDay[] forecastDays = new ForecastDay[array_size];

            for (int i = 1; i <= array_size; i++) {
                String day_tag, date_tag, max_temp, min_temp, sunrise, sunset;
                String humidity, text_day, text_night, weather_icon, condition;
                String wind_speed, wind_direction, day_tide, night_sea_state;
                String night_tide, sea_current, day_sea_state;
                String min_hum;
                // getJSONObject throws when any child in the range is absent, so one missing day
                // makes the whole forecast null rather than leaving a null slot.
                JSONObject current_jsonObject = baseJsonResponse.getJSONObject(String.valueOf(i));

                Resources resources;
                try {
                    // Looked up again for each day; a failure on a later day discards the days
                    // already parsed and returns null.
                    resources = context.getResources();
                } catch (RuntimeException exception) {
                    return null;
                }

                // Extract the value for the key
                day_tag = current_jsonObject.getString(resources.getString(R.string.fcast_day_tag));
                date_tag = current_jsonObject.getString(resources.getString(R.string.fcast_date_tag));
                max_temp = current_jsonObject.getString("MAX_TEMP");
                min_temp = current_jsonObject.getString("MIN_TEMP");

                sunrise = current_jsonObject.getString("SUNRISE");
                sunset = current_jsonObject.getString("SUNSET");

                humidity = current_jsonObject.getString("HUM");
                text_day = current_jsonObject.getString(resources.getString(R.string.fcast_text_day_tag));
                text_night = current_jsonObject.getString(resources.getString(R.string.fcast_text_night_tag));

                weather_icon = current_jsonObject.getString("WTHR_ICON");
                condition = current_jsonObject.getString(resources.getString(R.string.fcast_cond_tag));
                wind_speed = current_jsonObject.getString(resources.getString(R.string.fcast_wndspd_tag));
                wind_direction = current_jsonObject.getString(resources.getString(R.string.fcast_wnddir_tag));

                // This response carries no sea or tide values; ForecastDay receives empty strings
                // for those five fields.
                sea_current =  "";
                day_sea_state =  "";
                day_tide =  "";
                night_sea_state =  "";
                night_tide =  "";

                min_hum = current_jsonObject.getString("MIN_HUM");

                // The argument order differs from the declaration order above, with sea_current
                // before day_sea_state and min_hum last; because every argument is a String, a
                // swapped position would compile and silently swap fields.
                forecastDays[i-1] =  new ForecastDay(day_tag, date_tag, max_temp, min_temp,  sunrise, sunset, humidity, text_day, text_night,
                        weather_icon, condition, wind_speed,  wind_direction, sea_current, day_sea_state,
                        day_tide, night_sea_state, night_tide, min_hum);
            }

            // Return a {@link ForecastDataModel} built from the JSON response.
            return new ForecastDataModel(forecastDays);

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Same SIZE and child-object scheme as the forecast parser, but each MarineDay also carries
     * day and night sea state, wave height and wind, plus tide times and heights for two stations.
     */
    MarineDataModel extractMarineFeatureFromJson(String jsonResponse, Context context) {

        // If the JSON string is empty or null, then return early.
        if (TextUtils.isEmpty(jsonResponse)) {
            return null;
        }

        try {
            JSONObject baseJsonResponse = new JSONObject(jsonResponse);

            // Parsed the same way as in the forecast parser, with the same NumberFormatException
            // case for non-numeric text.
            int array_size = Integer.parseInt(baseJsonResponse.getString("SIZE"));
            MarineDay[] marineDays = new MarineDay[array_size];

            for (int i = 1; i <= array_size; i++) {
                String day_tag, date_tag, max_temp, min_temp, weather_icon;
                String sea_current, day_sea_state, day_wave_height, night_sea_state, night_wave_height;
                String day_wind_dir, night_wind_dir, day_wind_speed, night_wind_speed;

                String stn1_first_low_time, stn2_first_low_time, stn1_second_low_time, stn2_second_low_time;
                String stn1_first_high_time, stn2_first_high_time, stn1_second_high_time, stn2_second_high_time;
                String stn1_first_low_height, stn2_first_low_height, stn1_second_low_height, stn2_second_low_height;
                String stn1_first_high_height, stn2_first_high_height, stn1_second_high_height, stn2_second_high_height;

                JSONObject current_jsonObject = baseJsonResponse.getJSONObject(String.valueOf(i));

                Resources resources;
                try {
                    resources = context.getResources();
                } catch (RuntimeException exception) {
                    return null;
                }

                // Extract the value for the key
                day_tag = current_jsonObject.getString(resources.getString(R.string.fcast_day_tag));
                date_tag = current_jsonObject.getString(resources.getString(R.string.fcast_date_tag));

                max_temp = current_jsonObject.getString("MAX_TEMP");
                min_temp = current_jsonObject.getString("MIN_TEMP");


                // Sea current, sea state, wave height and wind keys are all resource-defined;
                // temperatures, icon and tide keys are literals.
                sea_current = current_jsonObject.getString(resources.getString(R.string.marine_sea_current_tag));

                day_sea_state = current_jsonObject.getString(resources.getString(R.string.marine_day_sea_state_tag));
                day_wave_height = current_jsonObject.getString(resources.getString(R.string.marine_day_wave_height_tag));

                night_sea_state = current_jsonObject.getString(resources.getString(R.string.marine_night_sea_state_tag));
                night_wave_height = current_jsonObject.getString(resources.getString(R.string.marine_night_wave_height_tag));



                day_wind_dir = current_jsonObject.getString(resources.getString(R.string.marine_day_wnd_dir_tag));
                night_wind_dir = current_jsonObject.getString(resources.getString(R.string.marine_night_wnd_dir_tag));

                day_wind_speed = current_jsonObject.getString(resources.getString(R.string.marine_day_wnd_spd_tag));
                night_wind_speed = current_jsonObject.getString(resources.getString(R.string.marine_night_wnd_spd_tag));


                weather_icon = current_jsonObject.getString("WTHR_ICON");


                // HIGH & LOW TIMES AND HEIGHTS.
                stn1_first_low_time = current_jsonObject.getString("STN1_FIRST_LOW_TIME");
                // Each day holds two stations, STN1 and STN2, each with a first and second low and
                // high tide, giving sixteen values read by literal key.
                stn2_first_low_time = current_jsonObject.getString("STN2_FIRST_LOW_TIME");
                stn1_second_low_time = current_jsonObject.getString("STN1_SECOND_LOW_TIME");
                stn2_second_low_time = current_jsonObject.getString("STN2_SECOND_LOW_TIME");

                stn1_first_high_time = current_jsonObject.getString("STN1_FIRST_HIGH_TIME");
                stn2_first_high_time = current_jsonObject.getString("STN2_FIRST_HIGH_TIME");
                stn1_second_high_time = current_jsonObject.getString("STN1_SECOND_HIGH_TIME");
                stn2_second_high_time = current_jsonObject.getString("STN2_SECOND_HIGH_TIME");

                stn1_first_low_height = current_jsonObject.getString("STN1_FIRST_LOW_HEIGHT");
                stn2_first_low_height = current_jsonObject.getString("STN2_FIRST_LOW_HEIGHT");
                stn1_second_low_height = current_jsonObject.getString("STN1_SECOND_LOW_HEIGHT");
                stn2_second_low_height = current_jsonObject.getString("STN2_SECOND_LOW_HEIGHT");

                stn1_first_high_height = current_jsonObject.getString("STN1_FIRST_HIGH_HEIGHT");
                stn2_first_high_height = current_jsonObject.getString("STN2_FIRST_HIGH_HEIGHT");
                stn1_second_high_height = current_jsonObject.getString("STN1_SECOND_HIGH_HEIGHT");
                stn2_second_high_height = current_jsonObject.getString("STN2_SECOND_HIGH_HEIGHT");

                // The constructor takes station 1's eight tide values and then station 2's, each
                // grouped per tide as low time, low height, high time, high height, a different
                // order from the reads above; wind comes last as day direction, day speed, night
                // direction, night speed.
                marineDays[i-1] =  new MarineDay(day_tag, date_tag, max_temp, min_temp, sea_current, day_sea_state, day_wave_height,
                        night_sea_state, night_wave_height, weather_icon,
                        stn1_first_low_time, stn1_first_low_height, stn1_first_high_time, stn1_first_high_height, stn1_second_low_time,
                        stn1_second_low_height, stn1_second_high_time, stn1_second_high_height,
                        stn2_first_low_time, stn2_first_low_height, stn2_first_high_time, stn2_first_high_height, stn2_second_low_time,
                        stn2_second_low_height, stn2_second_high_time, stn2_second_high_height,
                        day_wind_dir, day_wind_speed, night_wind_dir, night_wind_speed);
            }

            // Return a {@link MarineDataModel} built from the JSON response.
            return new MarineDataModel(marineDays);

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Builds one Station per child and tracks which is closest to current_location. A language of
     * "ar" selects the Arabic name and wind-direction keys; any other value uses resource keys,
     * and a null language would throw NullPointerException at the equals call.
     */
    StationsDataModel extractObservationsFeatureFromJson(String jsonResponse, Location current_location, Context context, String language) {

        // If the JSON string is empty or null, then return early.
        if (TextUtils.isEmpty(jsonResponse)) {
            return null;
        }

        try {
            // A 100000 km starting value exceeds any distance between two points on Earth, so the
            // first station parsed always becomes the initial nearest.
            final Float LARGE_VALUE = 100000.0f;
            JSONObject baseJsonResponse = new JSONObject(jsonResponse);

            // Same SIZE parsing as the other list parsers.
            int array_size = Integer.parseInt(baseJsonResponse.getString("SIZE"));
            Station[] obsStations = new Station[array_size];

            Float nearestDistance = LARGE_VALUE;
            Float distance;
            // Stays 0 when SIZE is 0, so an index of 0 alone does not show that a station exists.
            int nearestStationNo = 0;

            for (int i = 1; i <= array_size; i++) {
                Location location;
                String stn_num, stn_name, stn_time, wind_direction, wind_speed, stn_lon, stn_lat, temp, feels_like, ground_temp;
                String humidity, precipitation, visibility, pressure, update_age;
                JSONObject current_jsonObject = baseJsonResponse.getJSONObject(String.valueOf(i));

                Resources resources;
                try {
                    resources = context.getResources();
                } catch (RuntimeException exception) {
                    return null;
                }

                // Extract the value for the key
                stn_num = current_jsonObject.getString("NUM");

                // The comparison is exact and case-sensitive; "AR" or "ar-KW" take the
                // resource-key branch.
                if (language.equals("ar")) {
                    stn_name = current_jsonObject.getString("NAME_AR");
                    wind_direction = current_jsonObject.getString("WND_DIR_AR");

                } else {
                    stn_name = current_jsonObject.getString(resources.getString(R.string.obs_stn_name_tag));
                    wind_direction = current_jsonObject.getString(resources.getString(R.string.obs_wnd_dir_tag));
                }

                // The update-age key comes from resources whatever the language.
                update_age = current_jsonObject.getString(resources.getString(R.string.obs_last_update_tag));

                wind_speed = current_jsonObject.getString("WND_SPD");
                stn_lon = current_jsonObject.getString("LON");
                stn_lat = current_jsonObject.getString("LAT");
                stn_time = current_jsonObject.getString("TIME");
                temp = current_jsonObject.getString("TEMP");

                feels_like = current_jsonObject.getString("FTEMP");
                ground_temp = current_jsonObject.getString("GTEMP");

                humidity = current_jsonObject.getString("HUM");
                precipitation = current_jsonObject.getString("PRCP");
                visibility = current_jsonObject.getString("VIS");
                pressure = current_jsonObject.getString("PRES");

                // A Location with an empty provider name serves only as a coordinate holder for
                // distanceTo; LON and LAT must be decimal text, since parseDouble throws
                // NumberFormatException, not JSONException, otherwise.
                location = new Location("");
                location.setLongitude(Double.parseDouble(stn_lon));
                location.setLatitude(Double.parseDouble(stn_lat));

                // Distance to the station in kilometres
                distance = location.distanceTo(current_location) / 1000;

                // distanceTo gives metres and the line above divides by 1000, so 12500 m becomes
                // 12.5 km. Strict < keeps the earlier station on a tie, and nearestStationNo holds
                // the 0-based array index i-1, not the station's NUM.
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestStationNo = i-1;
                }

                // Each Station keeps its own distance, while the array stays in response order;
                // only the index above marks the nearest.
                obsStations[i - 1] = new Station(stn_num, stn_name, wind_direction, wind_speed, stn_lon,
                        stn_lat, stn_time, temp, feels_like, ground_temp, humidity,
                        precipitation, visibility, pressure, distance, update_age);
            }

            // Return a {@link StationsDataModel} with the stations and the index of the nearest one.
            return new StationsDataModel(obsStations, nearestStationNo);

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Parses per-station climate records with today's values, day, month and year extremes and
     * averages, and precipitation averages, then sorts them by distance from current_location so
     * index 0 is nearest. A top-level parse failure is logged under the tag CLIMATE before
     * returning null; a missing key later returns null without logging.
     */
    StationsExtremeDataModel extractClimateStatisticsFeatureFromJson(String jsonResponse, Location current_location, Context context) {

        // If the JSON string is empty or null, then return early.
        if (TextUtils.isEmpty(jsonResponse)) {
            return null;
        }

        JSONObject baseJsonResponse;
        try {
            // Kept in its own try so that a malformed body can be logged separately from a missing
            // field.
            baseJsonResponse = new JSONObject(jsonResponse);
        } catch (JSONException e) {
            Log.v("CLIMATE", "HTTP Data Error");
            return null;
        }

        try {
            // Same SIZE parsing as the other list parsers.
            int array_size = Integer.parseInt(baseJsonResponse.getString("SIZE"));


            Float distance;

            StationExtreme[] tempExtremes = new StationExtreme[array_size];

            for (int i = 1; i <= array_size; i++) {
                Location location;
                String station_no_today;
                String station_name_today, station_longitude_today, station_latitude_today, station_height, location_age, type;
                String max_temp_today, min_temp_today, prcp_today, total_prcp_today, today_date_year;

                String max_temp_day, min_temp_day, avg_temp_day, max_temp_day_date, min_temp_day_date;
                String max_temp_month, min_temp_month, avg_temp_month, max_temp_month_date, min_temp_month_date;
                String max_temp_year, min_temp_year, avg_temp_year, max_temp_year_date, min_temp_year_date;

                String month_avg_prcp, month_avg_prcp_days, annual_avg_prcp, annual_avg_prcp_days;

                JSONObject current_jsonObject = baseJsonResponse.getJSONObject(String.valueOf(i));

                Resources resources;
                try {
                    resources = context.getResources();
                } catch (RuntimeException exception) {
                    // Logged under the same CLIMATE tag as the other failures of this method
                    // before returning null.
                    Log.v("CLIMATE", "r Resoucre Error !");
                    return null;
                }

                station_no_today = current_jsonObject.getString("NUM");
                station_name_today = current_jsonObject.getString(resources.getString(R.string.climate_stat_stn_name_tag));
                station_longitude_today = current_jsonObject.getString("LON");
                station_latitude_today = current_jsonObject.getString("LAT");
                station_height = current_jsonObject.getString("HEIGHT");
                location_age = current_jsonObject.getString("AGE");
                // Name, type and the six extreme-date keys are resource-defined; the rest are
                // literals.
                type = current_jsonObject.getString(resources.getString(R.string.climate_stat_type_tag));

                max_temp_today = current_jsonObject.getString("NOW_MAX_TEMP");
                min_temp_today = current_jsonObject.getString("NOW_MIN_TEMP");
                prcp_today = current_jsonObject.getString("NOW_PRCP");
                total_prcp_today = current_jsonObject.getString("NOW_TOTAL_PRCP");
                today_date_year = current_jsonObject.getString("NOW_DATE_YEAR");

                max_temp_day = current_jsonObject.getString("DAY_MAX_TEMP");
                max_temp_day_date = current_jsonObject.getString(resources.getString(R.string.climate_stat_max_temp_day_date_tag));
                min_temp_day = current_jsonObject.getString("DAY_MIN_TEMP");
                min_temp_day_date = current_jsonObject.getString(resources.getString(R.string.climate_stat_min_temp_day_date_tag));
                avg_temp_day = current_jsonObject.getString("DAY_AVG_TEMP");

                max_temp_month = current_jsonObject.getString("MONTH_MAX_TEMP");
                max_temp_month_date = current_jsonObject.getString(resources.getString(R.string.climate_stat_max_temp_mth_date_tag));
                min_temp_month = current_jsonObject.getString("MONTH_MIN_TEMP");
                min_temp_month_date = current_jsonObject.getString(resources.getString(R.string.climate_stat_min_temp_mth_date_tag));
                avg_temp_month = current_jsonObject.getString("MONTH_AVG_TEMP");
                month_avg_prcp = current_jsonObject.getString("MONTH_AVG_PRCP");
                month_avg_prcp_days = current_jsonObject.getString("MONTH_AVG_PRCP_DAYS");

                max_temp_year = current_jsonObject.getString("ANNUAL_MAX_TEMP");
                max_temp_year_date = current_jsonObject.getString(resources.getString(R.string.climate_stat_max_temp_ann_date_tag));
                min_temp_year = current_jsonObject.getString("ANNUAL_MIN_TEMP");
                min_temp_year_date = current_jsonObject.getString(resources.getString(R.string.climate_stat_min_temp_ann_date_tag));
                avg_temp_year = current_jsonObject.getString("ANNUAL_AVG_TEMP");

                annual_avg_prcp = current_jsonObject.getString("ANNUAL_AVG_PRCP");
                annual_avg_prcp_days = current_jsonObject.getString("ANNUAL_AVG_PRCP_DAYS");

                location = new Location("");
                location.setLongitude(Double.parseDouble(station_longitude_today));
                location.setLatitude(Double.parseDouble(station_latitude_today));
                // Metres divided by 1000 gives kilometres, the unit the sort below orders by.
                distance = location.distanceTo(current_location) / 1000;

                tempExtremes[i - 1] = new StationExtreme(station_no_today, station_name_today, station_longitude_today, station_latitude_today,
                        station_height, location_age, type,
                        max_temp_today, min_temp_today, prcp_today, total_prcp_today, max_temp_day, max_temp_day_date,
                        min_temp_day, min_temp_day_date, avg_temp_day,  max_temp_month,
                        max_temp_month_date, min_temp_month, min_temp_month_date, avg_temp_month,  month_avg_prcp,
                        month_avg_prcp_days, max_temp_year, max_temp_year_date, min_temp_year, min_temp_year_date, avg_temp_year,
                        annual_avg_prcp, annual_avg_prcp_days, distance, today_date_year);
            }

            // Nearest stations first
            Arrays.sort(tempExtremes, new Comparator<StationExtreme>() {
                @Override
                public int compare(final StationExtreme object1, final StationExtreme object2) {
                    // Ascending order by distance; equal distances return 0, and Arrays.sort on
                    // objects is stable, so tied stations keep their response order.
                    if (object1.distance < object2.distance) {
                        return -1;
                    } else if (object1.distance > object2.distance) {
                        return 1;
                    }
                    return 0;
                }
            });

            // After sorting, index 0 is the nearest station. A size of 0 leaves no station.
            if (tempExtremes.length > 0)
                Log.v("CLIMATE", "Done " + tempExtremes[0].stn_name);

            return new StationsExtremeDataModel(tempExtremes);

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads one flat alert object, six literal keys and seven resource-defined keys, into a
     * WarningsDataModel. getString also accepts JSON numbers and returns their text, so values
     * such as ALERT_NUM stay strings and are not parsed.
     */
    WarningsDataModel extractWarningsFeatureFromJson(String jsonResponse, Context context) {

        // If the JSON string is empty or null, then return early.
        if (TextUtils.isEmpty(jsonResponse)) {
            return null;
        }

        try {
            JSONObject baseJsonResponse = new JSONObject(jsonResponse);
            String alert_type, alert_icon, alert_number, alert_start_time, alert_end_time, alert_issue_time;
            String len, category, content, status, severity, probability, urgency;

            Resources resources;
            try {
                resources = context.getResources();
            } catch (RuntimeException exception) {
                return null;
            }

            // Extract the value for the key
            alert_type = baseJsonResponse.getString("ALERT_TYPE");
            alert_icon = baseJsonResponse.getString("ALERT_ICON");
            alert_number = baseJsonResponse.getString("ALERT_NUM");
            alert_start_time = baseJsonResponse.getString("ALERT_START_TIME");
            alert_end_time = baseJsonResponse.getString("ALERT_END_TIME");
            alert_issue_time = baseJsonResponse.getString("ALERT_ISSUE_TIME");

            // These seven key names come from resources, so the key read can depend on the active
            // resource configuration.
            len = baseJsonResponse.getString(resources.getString(R.string.warn_length_tag));
            category = baseJsonResponse.getString(resources.getString(R.string.warn_cat_tag));
            content = baseJsonResponse.getString(resources.getString(R.string.warn_content_tag));
            status = baseJsonResponse.getString(resources.getString(R.string.warn_status_tag));
            severity = baseJsonResponse.getString(resources.getString(R.string.warn_sevrty_tag));
            probability = baseJsonResponse.getString(resources.getString(R.string.warn_prob_tag));
            urgency = baseJsonResponse.getString(resources.getString(R.string.warn_urgency_tag));

            // Return a {@link WarningsDataModel} built from the JSON response.
            return new WarningsDataModel(alert_type, alert_icon, alert_number, alert_start_time,  alert_end_time, alert_issue_time,
                    len, category, content, status, severity, probability, urgency);

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Reads a fixed count of six prayers from children "0" to "5", 0-based unlike the other
     * parsers' "1" to SIZE, and reads no SIZE key; extra children are ignored and a missing one
     * makes the whole result null.
     */
    PrayerDataModel extractPrayerTimesFeatureFromJson(String jsonResponse, Context context) {

        // If the JSON string is empty or null, then return early.
        if (TextUtils.isEmpty(jsonResponse)) {
            return null;
        }

        try {
            JSONObject baseJsonResponse = new JSONObject(jsonResponse);
            String prayer_name, prayer_time, prayer_date, hijri_date_year;

            Resources resources;
            try {
                resources = context.getResources();
            } catch (RuntimeException exception) {
                return null;
            }

            // The Hijri date is read once from the top level, before the per-prayer children.
            hijri_date_year = baseJsonResponse.getString(resources.getString(R.string.hijri_date_tag));
            // Fixed at six; changing the server's prayer count needs this value changed to match.
            int numPrayers = 6;

            Prayer[] prayers = new Prayer[numPrayers];

            for (int i = 0; i <= numPrayers-1; i++) {
                JSONObject current_jsonObject = baseJsonResponse.getJSONObject(String.valueOf(i));

                Resources resources2;
                try {
                    // Fetched again per prayer even though resources above already holds the same
                    // kind of object; a failure here still returns null for the whole list.
                    resources2 = context.getResources();
                } catch (RuntimeException exception) {
                    return null;
                }

                prayer_name = current_jsonObject.getString(resources2.getString(R.string.prayer_name_tag));
                prayer_time = current_jsonObject.getString("PRAYER_TIME");
                prayer_date = current_jsonObject.getString("PRAYER_DATE");

                prayers[i] = new Prayer(prayer_name, prayer_time, prayer_date);
            }

            // Return a {@link PrayerDataModel} built from the JSON response.
            return new PrayerDataModel(prayers, hijri_date_year);

        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Chooses which pair of keys to read from FCAST_TYPE. "AM" reads max_exp and min_rec; any
     * other value, including "am" or "PM", reads max_rec and min_exp. The type is stored with the
     * array so a caller can tell which pair was used.
     */
    StationForecastDataModel extractStationsForecastFromJson(String jsonResponse, Context context) {

        // If the JSON string is empty or null, then return early.
        if (TextUtils.isEmpty(jsonResponse)) {
            return null;
        }

        try {
            JSONObject baseJsonResponse = new JSONObject(jsonResponse);
            String fcast_type;
            String station_name, max, min;

            Resources resources;
            try {
                resources = context.getResources();
            } catch (RuntimeException exception) {
                return null;
            }

            // Same SIZE parsing as the other list parsers.
            int array_size = Integer.parseInt(baseJsonResponse.getString("SIZE"));

            fcast_type = baseJsonResponse.getString("FCAST_TYPE");

            // Both branches below overwrite these initial empty strings.
            String max_tag = "", min_tag = "";

            if (fcast_type.equals("AM")) {
                max_tag = "max_exp";
                min_tag = "min_rec";

            } else {
                max_tag = "max_rec";
                min_tag = "min_exp";

            }

            StationForecast[] stationForecasts = new StationForecast[array_size];

            for (int i = 1; i <= array_size; i++) {
                JSONObject current_jsonObject = baseJsonResponse.getJSONObject(String.valueOf(i));

                station_name = current_jsonObject.getString(resources.getString(R.string.stnFcast_name_tag));
                // The keys chosen above apply to every station in this response.
                max = current_jsonObject.getString(max_tag);
                min = current_jsonObject.getString(min_tag);

                stationForecasts[i-1] = new StationForecast(station_name, max, min);
            }

            // Return a {@link StationForecastDataModel} built from the JSON response.
            return new StationForecastDataModel(stationForecasts, fcast_type);

        } catch (JSONException e) {
            return null;
        }
    }
}

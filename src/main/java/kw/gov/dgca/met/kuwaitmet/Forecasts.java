/*
 * Shows the multi-day forecast screen. When its view is created it checks connectivity through
 * MainActivity and, if online, shows a loading panel, clears the card list and starts a background
 * task. That task fetches forecast JSON, parses it through HttpHandler into ForecastDay entries
 * and builds one card view per day. Cards reach the UI thread through publishProgress and are
 * appended in day order: the first day in its own detailed layout, the second with full text, the
 * rest as compact tables. The result count then either reveals the content or has MainActivity
 * show a no-data message, and onDestroyView cancels the shared task.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.net.URL;

public class Forecasts extends Fragment {
    /**
     * The most recently started fetch, kept so onDestroyView can cancel it; null until
     * initializeFragment has run while connected.
     */
    ForecastUserAsyncTask task;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.forecasts, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs on every view creation, so coming back to this fragment repeats the connectivity
        // check and fetches again.
        initializeFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(task != null) {
            // Cancelling with interruption sets isCancelled(). doInBackground checks it before
            // parsing and before each publishProgress, and onProgressUpdate and onPostExecute
            // check it before touching the activity's views.
            task.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initializeFragment() {
        // When offline, control goes back to MainActivity.InitializeApp with this class, the page
        // title, an empty message and false; no task is started, so task keeps whatever it held
        // before.
        if(!((MainActivity)getActivity()).isConnected()) {
            ((MainActivity)getActivity()).InitializeApp(Forecasts.class, getString(R.string.forecasts_page_title), "", false);
        } else {
            ((MainActivity)getActivity()).hideRefreshButton();
            ((MainActivity)getActivity()).setCurrentFragmentClass(getClass());
            ((MainActivity)getActivity()).setCurrentFragmentTitle(getString(R.string.forecasts_page_title));
            // The loading panel replaces the content until onPostExecute reverses these two
            // visibilities on success.
            getActivity().findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
            // Clearing fcast_list right after this means a repeated load does not stack a second
            // set of cards on the first.
            getActivity().findViewById(R.id.fcastContent).setVisibility(View.GONE);
            ((LinearLayout)getActivity().findViewById(R.id.fcast_list)).removeAllViews();
            // A new task is created for each load because an AsyncTask instance can be executed
            // only once; it gets no URL arguments, since doInBackground builds its own.
            task = new ForecastUserAsyncTask();
            task.execute();
        }
    }

    /**
     * Looks up a drawable whose resource name equals the forecast's icon string; getIdentifier
     * returns 0 when no drawable has that name.
     */
    private int getWeatherIcon( String wthr_icon ) {
        return getResources().getIdentifier(wthr_icon , "drawable", getActivity().getPackageName());
    }

    /**
     * URL params are unused. View is the progress type and carries one finished card per call. The
     * Integer result is the day count on success, 0 for no data, and null when cancelled or when
     * building a card throws.
     */
    private class ForecastUserAsyncTask extends AsyncTask<URL, View, Integer> {
        /**
         * One handler per task instance, used to build the URL, make the request and parse the
         * JSON.
         */
        HttpHandler forecast_http_handler = new HttpHandler();

        @Override
        protected Integer doInBackground(URL... params) {
            // The value from MainActivity.random_string() is appended as the req query parameter,
            // so each request URL differs.
            String random_string = MainActivity.random_string();

            URL forecast_url = forecast_http_handler.createUrl("https://www.met.gov.kw/mobile_service/forecasts.json?req=" + random_string);
            String jsonResponse = "";
            // An IOException is ignored, which leaves jsonResponse empty. It is still passed to
            // the parser, whose result then decides between the no-data path and rendering.
            try {
                jsonResponse = forecast_http_handler.makeHttpRequest(forecast_url);
            } catch (IOException ignored) {

            }

            ForecastDataModel fcast_data_model;
            // When the task is already cancelled, parsing is skipped and the null model returns 0.
            // onPostExecute does not act on that result because it checks isCancelled first.
            if (!isCancelled()) {
                fcast_data_model = forecast_http_handler.extractForecastFeatureFromJson(jsonResponse, getContext());
            }
            else {
                fcast_data_model = null;
            }

            // A null model and an empty day array both return 0, which onPostExecute turns into
            // the no-data message.
            if (fcast_data_model == null)
                return 0;
            ForecastDay[] fcast_days = fcast_data_model.getFcastDays();

            if (fcast_days.length == 0)
                return 0;

            // Card views are inflated with a null parent in this background method and are
            // attached to fcast_list only later, in onProgressUpdate.
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            try {
                // Day one (index 0) gets its own layout. Any exception while filling it returns
                // null, so no later days are built and onPostExecute leaves the loading panel
                // showing.
                View fcast_day_one_layout = inflater.inflate(R.layout.fcast_day_one, null);

                TextView txtFcastDayOneName = (TextView) fcast_day_one_layout.findViewById(R.id.fcastDayOneName);
                txtFcastDayOneName.setText(fcast_days[0].fcast_day);

                TextView txtFcastDayOneDate = (TextView) fcast_day_one_layout.findViewById(R.id.fcastDayOneDate);
                txtFcastDayOneDate.setText(fcast_days[0].fcast_date);

                TextView txtFcastDayOneMaxTemp = (TextView) fcast_day_one_layout.findViewById(R.id.fcastDayOneMaxTemp);
                // Temperatures are shown as given with the degree sign and C appended, e.g. "38"
                // becomes "38°C".
                txtFcastDayOneMaxTemp.setText(fcast_days[0].fcast_max_temp + "\u00B0C");

                TextView txtFcastDayOneMinTemp = (TextView) fcast_day_one_layout.findViewById(R.id.fcastDayOneMinTemp);
                txtFcastDayOneMinTemp.setText(fcast_days[0].fcast_min_temp + "\u00B0C");

                TextView txtFcastDayOneSunrise = (TextView) fcast_day_one_layout.findViewById(R.id.fcastDayOneSunrise);
                txtFcastDayOneSunrise.setText(fcast_days[0].fcast_sunrise);

                TextView txtFcastDayOneSunset = (TextView) fcast_day_one_layout.findViewById(R.id.fcastDayOneSunset);
                txtFcastDayOneSunset.setText(fcast_days[0].fcast_sunset);

                TextView txtFcastDayOneHumidity = (TextView) fcast_day_one_layout.findViewById(R.id.fcastDayOneHumidity);
                // Humidity is shown as a range from fcast_min_humidity to fcast_humidity, e.g.
                // "20" and "55" give "20 - 55 %".
                txtFcastDayOneHumidity.setText(fcast_days[0].fcast_min_humidity + " - " + fcast_days[0].fcast_humidity + " %");

                ImageView imgFcastDayOneWthrIcon = (ImageView) fcast_day_one_layout.findViewById(R.id.fcastDayOneWthrIcon);
                // If the icon name matches no drawable, getWeatherIcon returns 0 and that 0 is
                // passed to setImageResource.
                imgFcastDayOneWthrIcon.setImageResource(getWeatherIcon(fcast_days[0].fcast_wthr_icon));

                TextView txtFcastDayOneByDayTitle = (TextView) fcast_day_one_layout.findViewById(R.id.fcastDayOneByDayTitle);
                TextView txtFcastDayOneByDayText = (TextView) fcast_day_one_layout.findViewById(R.id.fcastDayOneByDayText);
                TextView txtFcastDayOneByDayTemps = (TextView) fcast_day_one_layout.findViewById(R.id.fcastDayOneByDayTemps);
                TextView txtFcastDayOneByNightTemps = (TextView) fcast_day_one_layout.findViewById(R.id.fcastDayOneByNightTemps);

                // A day forecast of exactly "-" hides the day title, text and temperature line,
                // and the night line shows min first, then max. Any other value hides the night
                // temperature line, and the day line shows max first, then min. A null
                // fcast_day_forecast throws here and ends the task through the catch below.
                if (fcast_days[0].fcast_day_forecast.equals("-")) {
                    txtFcastDayOneByDayTitle.setVisibility(View.GONE);
                    txtFcastDayOneByDayText.setVisibility(View.GONE);
                    txtFcastDayOneByDayTemps.setVisibility(View.GONE);
                    String txt = getString(R.string.fcast_min_exp_title) + " \u200E" + fcast_days[0].fcast_min_temp + "\u00B0C   |   " + getString(R.string.fcast_max_rec_title) + " \u200E" + fcast_days[0].fcast_max_temp + "\u00B0C";
                    txtFcastDayOneByNightTemps.setText(txt);
                } else {
                    txtFcastDayOneByNightTemps.setVisibility(View.GONE);
                    txtFcastDayOneByDayText.setText(fcast_days[0].fcast_day_forecast);
                    String txt = getString(R.string.fcast_max_exp_title) + " \u200E" + fcast_days[0].fcast_max_temp + "\u00B0C   |   " + getString(R.string.fcast_min_rec_title) + " \u200E" + fcast_days[0].fcast_min_temp + "\u00B0C";
                    txtFcastDayOneByDayTemps.setText(txt);
                }

                TextView txtFcastDayOneByNightText = (TextView) fcast_day_one_layout.findViewById(R.id.fcastDayOneByNightText);
                // The night text is set whichever branch ran above.
                txtFcastDayOneByNightText.setText(fcast_days[0].fcast_night_forecast);

                // Checking cancellation before publishing keeps a card from being queued for a
                // view that onDestroyView has torn down.
                if (isCancelled()) {
                    return null;
                }

                publishProgress(fcast_day_one_layout);

            }
            catch(Exception ignored) { return null; }

            // The remaining days start at index 1 and share the fcast_day layout; unlike day one
            // they also show condition, wind direction, and wind speed with the unit_kmh string
            // appended after a space.
            for (int i = 1; i < fcast_days.length; i++) {

                try {

                    View fcast_day_layout = inflater.inflate(R.layout.fcast_day, null);

                    TableLayout fcast_day_table = (TableLayout) fcast_day_layout.findViewById(R.id.fcast_day_table);

                    LinearLayout fcast_full_text = (LinearLayout) fcast_day_layout.findViewById(R.id.fcast_full_text);

                    TextView txtFcastDayName = (TextView) fcast_day_layout.findViewById(R.id.fcastDayName);
                    txtFcastDayName.setText(fcast_days[i].fcast_day);

                    TextView txtFcastDayDate = (TextView) fcast_day_layout.findViewById(R.id.fcastDayDate);
                    txtFcastDayDate.setText(fcast_days[i].fcast_date);

                    TextView txtFcastDayMaxTemp = (TextView) fcast_day_layout.findViewById(R.id.fcastDayMaxTemp);
                    txtFcastDayMaxTemp.setText(fcast_days[i].fcast_max_temp + "\u00B0C");

                    TextView txtFcastDayMinTemp = (TextView) fcast_day_layout.findViewById(R.id.fcastDayMinTemp);
                    txtFcastDayMinTemp.setText(fcast_days[i].fcast_min_temp + "\u00B0C");

                    TextView txtFcastDaySunrise = (TextView) fcast_day_layout.findViewById(R.id.fcastDaySunrise);
                    txtFcastDaySunrise.setText(fcast_days[i].fcast_sunrise);

                    TextView txtFcastDaySunset = (TextView) fcast_day_layout.findViewById(R.id.fcastDaySunset);
                    txtFcastDaySunset.setText(fcast_days[i].fcast_sunset);

                    TextView txtFcastDayHumidity = (TextView) fcast_day_layout.findViewById(R.id.fcastDayHumidity);
                    txtFcastDayHumidity.setText(fcast_days[i].fcast_min_humidity + " - " + fcast_days[i].fcast_humidity + " %");

                    TextView txtFcastDayByDayText = (TextView) fcast_day_layout.findViewById(R.id.fcastDayByDayText);
                    txtFcastDayByDayText.setText(fcast_days[i].fcast_day_forecast);

                    TextView txtFcastDayByNightText = (TextView) fcast_day_layout.findViewById(R.id.fcastDayByNightText);
                    txtFcastDayByNightText.setText(fcast_days[i].fcast_night_forecast);

                    TextView txtFcastDayCondition = (TextView) fcast_day_layout.findViewById(R.id.fcastDayCondition);
                    txtFcastDayCondition.setText(fcast_days[i].fcast_condition);

                    TextView txtFcastDayWndDir = (TextView) fcast_day_layout.findViewById(R.id.fcastDayWndDir);
                    txtFcastDayWndDir.setText(fcast_days[i].fcast_wind_dir);

                    TextView txtFcastDayWndSpd = (TextView) fcast_day_layout.findViewById(R.id.fcastDayWndSpd);
                    txtFcastDayWndSpd.setText(fcast_days[i].fcast_wind_speed + " " + getText(R.string.unit_kmh));

                    ImageView imgFcastDayWthrIcon = (ImageView) fcast_day_layout.findViewById(R.id.fcastWthrIcon);
                    imgFcastDayWthrIcon.setImageResource(getWeatherIcon(fcast_days[i].fcast_wthr_icon));

                    // Index 1 keeps its full text block and hides the table, and every later index
                    // does the opposite. Five days give the day-one card, one full-text card and
                    // three table cards, and the method returns 5.
                    if (i == 1) {
                        fcast_day_table.setVisibility(View.GONE);
                    } else {
                        fcast_full_text.setVisibility(View.GONE);
                    }

                    // Cancellation here stops the loop with null; cards published earlier stay in
                    // the list.
                    if (!isCancelled()) {
                        publishProgress(fcast_day_layout);
                    } else {
                        return null;
                    }
                }
                catch(Exception ignored) { return null; }
            }

            // The total day count, at least 1 here, tells onPostExecute to reveal the content.
            return fcast_days.length;
        }

        @Override
        protected void onProgressUpdate(View... fcast_day_layout) {
            // Runs on the UI thread once per publishProgress call, in call order, so cards appear
            // from index 0 onward; each call carries exactly one view.
            if (!isCancelled()) {
                super.onProgressUpdate(fcast_day_layout);
                // If the fragment is detached, getActivity() returns null, and the resulting
                // NullPointerException is swallowed, so that card is dropped.
                try {
                    ((LinearLayout) getActivity().findViewById(R.id.fcast_list)).addView(fcast_day_layout[0]);
                } catch (NullPointerException ignored) {}
            }
        }

        @Override
        protected void onPostExecute(Integer post_exec_result) { //whenever the task returns something back, do:
            // A null result, from cancellation or a failure while building cards, passes neither
            // check and changes nothing, so the loading panel stays in place.
            if (!isCancelled()) {
                if (post_exec_result != null) {
                    // A result of 0 means no data. MainActivity is told the page loaded, then
                    // InitializeApp gets the no_forecast_data message and true, unlike the offline
                    // call in initializeFragment, which passes an empty message and false. Any
                    // exception here is ignored.
                    if (post_exec_result == 0) {
                        try {
                            ((MainActivity) getActivity()).page_loaded();
                            ((MainActivity) getActivity()).InitializeApp(Forecasts.class, getString(R.string.forecasts_page_title), getString(R.string.no_forecast_data), true);
                        } catch (Exception ignored) {
                        }
                    } else {
                        // A positive count hides the loading panel and shows the content. It also
                        // restores the refresh button that initializeFragment hid, then reports
                        // the page as loaded.
                        try {
                            getActivity().findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                            getActivity().findViewById(R.id.fcastContent).setVisibility(View.VISIBLE);
                            ((MainActivity) getActivity()).showRefreshButton();
                            ((MainActivity) getActivity()).page_loaded();
                        } catch (NullPointerException ignored) {
                        }
                    }
                }
            }
        }
    }
}

/*
 * Fetches a station temperature forecast in the background and builds the forecast table in code.
 * onViewCreated runs initializeFragment, which hands control to MainActivity.InitializeApp when
 * offline. Otherwise it shows the loading panel, registers this page with MainActivity and starts
 * the AsyncTask. doInBackground downloads and parses the JSON; onPostExecute, on the UI thread,
 * shows the no-data page on a null result, or appends a header row, one row per station and a
 * closing note, then swaps the loading panel for the content. The shared task field lets
 * onDestroyView cancel a fetch still running.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.net.URL;

public class StationsForecastPage extends Fragment
{
    /**
     * Stays null when the device was offline at start, which is why onDestroyView checks it before
     * cancelling.
     */
    StationsForecastPageAsyncTask task;

    @Override
    // Will be called to have the fragment draw its UI for the first time, will be called between onCreate() and onActivityCreated().
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.stations_forecast_page_new, container, false);
    }

    @Override
    // Called immediately after onCreateView() has returned, but before any saved state has been restored into the view hierarchy.
    public void onViewCreated (@NonNull View view, Bundle savedInstanceState)
    {
        // Initialize Fragment
        initializeFragment();
    }

    @Override
    // Called once the fragment is ready to be displayed on screen.
    public void onStart () { super.onStart(); }

    @Override
    // Called when the fragment's view is removed.
    public void onDestroyView ()
    {
        // cancel(true) interrupts the fetch, and a cancelled AsyncTask runs onCancelled instead of
        // onPostExecute, so no rows are built into a view that is already gone.
        super.onDestroyView();

        // Shut down any background processes still running
        if (task != null)
            task.cancel(true);
    }

    @Override
    // Called when fragment is visible to user and actively running.
    public void onResume ()
    {
        super.onResume();
    }

    /**
     * Assumes the host activity is MainActivity; every branch casts getActivity() to it.
     */
    private void initializeFragment ()
    {
        // Check for internet connection availability
        if (!((MainActivity)getActivity()).isConnected())
        {
            ((MainActivity)getActivity()).InitializeApp(StationsForecastPage.class, getString(R.string.stations_forecast_page_title), "", false);
        }
        else
        {
            // Show Progress Bar - waiting message
            getActivity().findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);

            // Hide Current View
            getActivity().findViewById(R.id.stnFcastContent).setVisibility(View.GONE);

            // Hide Refresh Button
            ((MainActivity)getActivity()).hideRefreshButton();

            // Identify Current Class
            ((MainActivity)getActivity()).setCurrentFragmentClass(getClass());

            // Identify Current Fragment Title
            ((MainActivity)getActivity()).setCurrentFragmentTitle(getString(R.string.stations_forecast_page_title));

            // Create Internet Async Task
            task = new StationsForecastPageAsyncTask();
            // No URLs are passed: doInBackground ignores its parameter and builds its own request
            // URL.
            task.execute();
        }

    }

    // Class to create background thread while fetching data
    private class StationsForecastPageAsyncTask extends AsyncTask<URL, Void, StationForecastDataModel>
    {
        /**
         * One handler per task, used only on the background thread.
         */
        HttpHandler handler = new HttpHandler();

        @Override
        // Fetch weather data
        protected StationForecastDataModel doInBackground (URL... urls)
        {
            // Stays empty when the request throws, and the empty text is still handed to the
            // parser.
            String jsonResponse = "";

            // Generate random parameter
            // Appended as the req query parameter, so successive requests use different URLs.
            String Req = MainActivity.random_string();

            // Create URL
            URL url = handler.createUrl("https://www.met.gov.kw/XML/regions.json?req=" + Req);

            // An IOException is swallowed here, so a failed download reaches onPostExecute only
            // through what the parser returns.
            try
            {
                jsonResponse = handler.makeHttpRequest(url);
            }
            catch (IOException e) {}

            // Extract Data from JSON Response
            return handler.extractStationsForecastFromJson(jsonResponse, getContext());
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute (StationForecastDataModel result)
        {
            // A null result replaces this page with the no-data message; the broad catch also
            // covers a fragment that is no longer attached, where getActivity() is null or
            // getString throws.
            if (result == null)
            {
                try
                {
                    ((MainActivity)getActivity()).page_loaded();
                    ((MainActivity)getActivity()).InitializeApp(StationsForecastPage.class, getString(R.string.stations_forecast_page_title), getString(R.string.no_stations_forecasts_data), true);
                }
                catch (Exception e) {}

                // Returning here skips all table building.
                return;
            }

            // Only the exact text "AM" selects the morning layout; any other value, "am" included,
            // gives the evening layout.
            String AM_or_PM = result.getFcastType();
            StationForecast[] myStationForecast = result.getStationsForecasts();

            // With zero stations the page still shows the header and the closing note.
            int array_length = myStationForecast.length;

            // Every cell, header included, uses this white text colour.
            int fontColor = Color.parseColor("#ffffff");

            // Prepare layout
            LinearLayout.LayoutParams first_lpWeight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
            // Width 0 with weights lets the row split by weight: 0.5 + 0.25 + 0.25 = 1, so the
            // name column takes half the row and each temperature column a quarter. This one
            // object is shared by every temperature cell, so changing it changes all of them.
            LinearLayout.LayoutParams second_lpWeight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.25f);
            // A separate object from first_lpWeight because it gets a top margin of 30 that the
            // station rows must not get.
            LinearLayout.LayoutParams header_lpWeight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
            // Used only by the header row.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            // All margins start at zero; only the bottom one is changed, to 30 px, for the header.
            int top = 0;
            int right = 0;
            int bottom = 0;
            int left = 0;

            // Children are appended in order: header, one row per station, then the note.
            LinearLayout parentView  = (LinearLayout)getActivity().findViewById(R.id.stnFcast_parentView);

            ///////////////////////////////// HEADER /////////////////////////////////////////////

            LinearLayout stnFcHeaderLL  = new LinearLayout(getContext());
            // setMargins and setPadding take pixels, so the 30 px gap below the header and the 20
            // px padding vary in size with screen density.
            params.setMargins(left, top, right, (bottom + 30));
            stnFcHeaderLL.setLayoutParams(params);
            stnFcHeaderLL.setOrientation(LinearLayout.HORIZONTAL);
            stnFcHeaderLL.setBackgroundResource(R.drawable.stn_list_btn);
            stnFcHeaderLL.setPadding(0, 20, 0, 20);
            parentView.addView(stnFcHeaderLL);
                
            TextView stnFcHeaderStnName = new TextView(getContext());
            header_lpWeight.setMargins(0,30,0,0);
            stnFcHeaderStnName.setLayoutParams(header_lpWeight);
            stnFcHeaderStnName.setTextColor(fontColor);
            stnFcHeaderStnName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            // Two leading spaces indent the header label; station names get one.
            stnFcHeaderStnName.setText("  " + getString(R.string.stnFcast_stn_name));
            stnFcHeaderLL.addView(stnFcHeaderStnName);
            
            TextView myFirstTextviewChild = new TextView(getContext());
            myFirstTextviewChild.setLayoutParams(second_lpWeight);
            myFirstTextviewChild.setTextColor(fontColor);
            myFirstTextviewChild.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            myFirstTextviewChild.setGravity(Gravity.CENTER);    
                
            TextView mySecondTextviewChild = new TextView(getContext());
            mySecondTextviewChild.setLayoutParams(second_lpWeight);
            mySecondTextviewChild.setTextColor(fontColor);
            mySecondTextviewChild.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            mySecondTextviewChild.setGravity(Gravity.CENTER);

            // The header order must match the row order chosen below. In the morning the columns
            // are max expected, then min recorded; otherwise min expected, then max recorded.
            if (AM_or_PM.equals("AM"))
            {
                // Morning
                myFirstTextviewChild.setText(getString(R.string.stnFcast_max_exp_title));
                mySecondTextviewChild.setText(getString(R.string.stnFcast_min_rec_title));
            }
            else
            {
                // Evening
                myFirstTextviewChild.setText(getString(R.string.stnFcast_min_exp_title));
                mySecondTextviewChild.setText(getString(R.string.stnFcast_max_rec_title));
            }


            stnFcHeaderLL.addView(myFirstTextviewChild);
            stnFcHeaderLL.addView(mySecondTextviewChild);

            /////////////////////////////// END HEADER /////////////////////////////////////////////



            for (int i = 0; i < array_length; i++)
            {
                // Each station gets its own horizontal row, laid out with the same weights as the
                // header.
                LinearLayout child = new LinearLayout(getContext());
                child.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                child.setOrientation(LinearLayout.HORIZONTAL);
                parentView.addView(child);

                TextView stnNameTextView = new TextView(getContext());
                stnNameTextView.setLayoutParams(first_lpWeight);
                stnNameTextView.setTextColor(fontColor);
                stnNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                stnNameTextView.setText(" " + myStationForecast[i].stn_name);
                child.addView(stnNameTextView);

                TextView maxTempTextView = new TextView(getContext());
                maxTempTextView.setLayoutParams(second_lpWeight);
                maxTempTextView.setTextColor(fontColor);
                maxTempTextView.setGravity(Gravity.CENTER);
                maxTempTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                maxTempTextView.setText(myStationForecast[i].max_temp + " \u2103");

                // Forces left-to-right layout on the temperature cells whatever the locale's
                // direction.
                maxTempTextView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

                TextView minTempTextView = new TextView(getContext());
                minTempTextView.setLayoutParams(second_lpWeight);
                minTempTextView.setTextColor(fontColor);
                minTempTextView.setGravity(Gravity.CENTER);
                minTempTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                minTempTextView.setText(myStationForecast[i].min_temp + " \u2103");

                minTempTextView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

                // Same test as the header: in the morning a row reads name, max, min, and
                // otherwise name, min, max, so each value sits under its title.
                if (AM_or_PM.equals("AM"))
                {
                    // Morning
                    child.addView(maxTempTextView);
                    child.addView(minTempTextView);
                }
                else
                {
                    // Evening
                    child.addView(minTempTextView);
                    child.addView(maxTempTextView);
                }
            }

            TextView mytextView = new TextView(getContext());
            mytextView.setTextColor(fontColor);

            // The leading newline leaves a blank line between the last station row and the note.
            mytextView.setText("\n" + getString(R.string.stnFcast_explain));

            mytextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            parentView.addView(mytextView);


            // If the fragment has been detached, getActivity() is null and the
            // NullPointerException ends the method, leaving the loading panel shown.
            try
            {
                ((MainActivity)getActivity()).page_loaded();

                // Hide Progress Bar - waiting message
                getActivity().findViewById(R.id.loadingPanel).setVisibility(View.GONE);

                // Display New View
                getActivity().findViewById(R.id.stnFcastContent).setVisibility(View.VISIBLE);

                // Show Refresh Button
                ((MainActivity)getActivity()).showRefreshButton();
            }
            catch (NullPointerException e)
            {
                return;
            }
        }
    }
}

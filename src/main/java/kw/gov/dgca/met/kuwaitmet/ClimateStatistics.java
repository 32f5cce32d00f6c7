/*
 * Shows extreme-climate figures for weather stations, one station at a time, chosen in a spinner
 * and laid out in five collapsible sections. When the view is created it hands off to
 * MainActivity.InitializeApp if offline; otherwise it wires the headers and the spinner, builds a
 * location from saved preferences and starts ClimateStatisticsAsyncTask. That task downloads and
 * parses station data off the UI thread through HttpHandler and stores it in myStationsList. Back
 * on the UI thread it fills the spinner and shows the first station, or asks MainActivity to start
 * over. Later spinner picks and header taps read myStationsList.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ClimateStatistics extends Fragment implements AdapterView.OnItemSelectedListener,View.OnClickListener{

    /**
     * Written only by the background task, and only when the parse yields at least one station.
     * The spinner and station-info code read it without a null check, so they must run only after
     * a non-zero result.
     */
    private StationsExtremeDataModel myStationsList;
    /**
     * Bound in initializeFragment; it gets its adapter only in populate_spinner, once data has
     * arrived.
     */
    private Spinner stations_spinner;
    private ClimateStatisticsAsyncTask task;
    /**
     * Built from preferences on each initializeFragment call and passed to the task, which uses it
     * when parsing the response.
     */
    private Location userLocation;

    public StationsExtremeDataModel getMyStationsList() {
        return myStationsList;
    }
    /**
     * Called from the task's doInBackground on a worker thread. AsyncTask runs onPostExecute only
     * after doInBackground returns, so the UI-thread reads there see the stored value.
     */
    public void setMyStationsList(StationsExtremeDataModel myStationsList) {
        this.myStationsList = myStationsList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.climate_statistics, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A cancelled AsyncTask never runs onPostExecute, so a fetch still running when the page is
        // left cannot touch views that no longer exist. A pause lets it finish.
        if(task!=null)
            task.cancel(true);

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // All setup happens here rather than in onCreateView because initializeFragment looks up
        // this page's views through getActivity().findViewById.
        initializeFragment();

    }

    private void initializeFragment(){
        // When offline, nothing on the page is wired and no fetch starts. MainActivity gets this
        // class and title with a final false, whereas the failed-fetch path in onPostExecute
        // passes true.
        if(!((MainActivity)getActivity()).isConnected())
            ((MainActivity) getActivity()).InitializeApp(ClimateStatistics.class,getString(R.string.climate_stat_title),"",false);

        else{
            ((MainActivity)getActivity()).hideRefreshButton();
            ((MainActivity)getActivity()).setCurrentFragmentClass(this.getClass());
            ((MainActivity)getActivity()).setCurrentFragmentTitle(getString(R.string.climate_stat_title));
            // All five section headers share this fragment as their click listener; onClick tells
            // them apart by view id.
            LinearLayout btn = (LinearLayout)getActivity().findViewById(R.id.stn_details_btn);
            btn.setOnClickListener(this);
            btn = (LinearLayout)getActivity().findViewById(R.id.till_now_btn);
            btn.setOnClickListener(this);
            btn = (LinearLayout)getActivity().findViewById(R.id.same_day_btn);
            btn.setOnClickListener(this);
            btn = (LinearLayout)getActivity().findViewById(R.id.same_mth_btn);
            btn.setOnClickListener(this);
            btn = (LinearLayout)getActivity().findViewById(R.id.ann_btn);
            btn.setOnClickListener(this);

            stations_spinner = (Spinner)getActivity().findViewById(R.id.climate_stat_station_spinner);
            stations_spinner.setOnItemSelectedListener(this);

            try {

                // If any of the caught failures occurs, the dropdown keeps its default height and
                // setup goes on to the fetch.
                Field popup = AppCompatSpinner.class.getDeclaredField("mPopup");
                popup.setAccessible(true);

                // Get private mPopup member variable and try cast to ListPopupWindow
                ListPopupWindow popupWindow = (ListPopupWindow) popup.get(stations_spinner);

                // Set popupWindow height to 300dp
                popupWindow.setHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getContext().getResources().getDisplayMetrics()));
            }
            catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e) {
                // silently fail...
            }

            // The position comes from the private preferences file. When no last user position is
            // saved, fixed default coordinates fill in for both values.
            SharedPreferences sharedPref = getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            String lon = sharedPref.getString("user_last_lon", "47.9661");
            String lat = sharedPref.getString("user_last_lat", "29.2219");
            String nearest_lon = sharedPref.getString("nearest_lon_settings", "0");
            String nearest_lat = sharedPref.getString("nearest_lat_settings", "0");


            // Saved nearest-station coordinates replace the user position only when both differ
            // from the "0" default. For example, nearest_lon "48.1" with nearest_lat "0" keeps
            // both user values, so a half-set pair never mixes with the other source.
            if(!nearest_lon.equals("0") && !nearest_lat.equals("0")){
                lon = nearest_lon;
                lat = nearest_lat;
            }

            // Only latitude and longitude are set, so the provider name is left empty.
            // Double.parseDouble throws NumberFormatException if a stored string is not numeric.
            userLocation = new Location("");
            userLocation.setLongitude(Double.parseDouble(lon));
            userLocation.setLatitude(Double.parseDouble(lat));

            // This replaces any earlier task reference, so onDestroyView only cancels the latest one.
            task = new ClimateStatisticsAsyncTask(getContext(),getActivity(),userLocation,false);

            // No URLs are passed, because doInBackground builds its own request URL and ignores
            // its parameters.
            task.execute();
        }



    }

    /**
     * Spinner items are added in the same order as the stns array, so spinner position i matches
     * stns[i] in populate_station_info.
     */
    private void populate_spinner(){
            // The list is rebuilt from myStationsList each time, so it needs a successful fetch
            // first.
            StationExtreme[] stns =  this.getMyStationsList().getStns();
            List<String> sp_item = new ArrayList<String>();
            for(int i =0;i<stns.length;i++){
                sp_item.add(stns[i].stn_name);

            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_item, sp_item);
            adapter.setDropDownViewResource
                    (android.R.layout.simple_spinner_dropdown_item);
            // Installing the adapter gives the spinner its items; the first station sits at
            // position 0, which onPostExecute then shows explicitly.
            stations_spinner.setAdapter(adapter);


    }

    /**
     * The position indexes stns directly, so a value outside 0 to length-1 throws
     * ArrayIndexOutOfBoundsException. It fills every detail view for that station. Coordinates
     * render as latitude° plus the localized north word, then longitude° plus east. Temperatures
     * get a literal °C, rainfall gets the mm unit, and each extreme's date is wrapped in
     * parentheses.
     */
    private void populate_station_info(Integer position){
        StationExtreme[] stns =  this.getMyStationsList().getStns();

        // Strings and drawable ids come from the fragment's Context, so this must run while the
        // fragment is attached.
        Resources res = getContext().getResources();
        // The icon name is built from the station number; for example, stn_num "123" looks up
        // drawable stn_ic_123.
        int resId = res.getIdentifier("stn_ic_"+ stns[position].stn_num, "drawable", getActivity().getPackageName());
        int def = res.getIdentifier("stn_no_ic", "drawable", getActivity().getPackageName());
        // getIdentifier returns 0 when no drawable by that name exists, so the stn_no_ic image is
        // used instead.
        if(resId==0)
            resId = def;

        ((ImageView)getActivity().findViewById(R.id.climate_stat_stn_ic)).setImageResource(resId);
        ((TextView)getActivity().findViewById(R.id.climate_stat_stn_name)).setText(stns[position].stn_name);
        ((TextView)getActivity().findViewById(R.id.climate_stat_stn_num)).setText(stns[position].stn_num);
        ((TextView)getActivity().findViewById(R.id.climate_stat_stn_loc)).setText(stns[position].stn_lat+"° "+res.getString(R.string.climate_stat_north)+","+stns[position].stn_lon+"° "+res.getString(R.string.climate_stat_east));
        ((TextView)getActivity().findViewById(R.id.climate_stat_stn_height)).setText(stns[position].stn_height+" "+res.getString(R.string.unit_meter)+" "+res.getString(R.string.climate_stat_above_sea_level));
        ((TextView)getActivity().findViewById(R.id.climate_stat_stn_type)).setText(stns[position].stn_type);
        ((TextView)getActivity().findViewById(R.id.climate_stat_stn_age)).setText(stns[position].stn_age+" "+res.getString(R.string.climate_stat_year));

        ((TextView)getActivity().findViewById(R.id.climate_stat_now_max_temp)).setText(stns[position].stn_now_max_temp+"°C");
        ((TextView)getActivity().findViewById(R.id.climate_stat_now_min_temp)).setText(stns[position].stn_now_min_temp+"°C");
        ((TextView)getActivity().findViewById(R.id.climate_stat_now_prcp)).setText(stns[position].stn_now_prcp+" "+res.getString(R.string.unit_mm));
        ((TextView)getActivity().findViewById(R.id.climate_stat_now_prcp_total)).setText(stns[position].stn_now_prcp_total+" "+res.getString(R.string.unit_mm));
        ((TextView)getActivity().findViewById(R.id.climate_stat_now_date_year)).setText(res.getString(R.string.climate_stat_prcp_total_since_jan)+" "+stns[position].stn_now_year);

        ((TextView)getActivity().findViewById(R.id.climate_stat_day_max_temp)).setText(stns[position].stn_day_max_temp+"°C");
        ((TextView)getActivity().findViewById(R.id.climate_stat_day_max_temp_date)).setText("("+stns[position].stn_day_max_temp_date+")");
        ((TextView)getActivity().findViewById(R.id.climate_stat_day_min_temp)).setText(stns[position].stn_day_min_temp+"°C");
        ((TextView)getActivity().findViewById(R.id.climate_stat_day_min_temp_date)).setText("("+stns[position].stn_day_min_temp_date+")");
        ((TextView)getActivity().findViewById(R.id.climate_stat_day_avg_temp)).setText(stns[position].stn_day_avg_temp+"°C");

        ((TextView)getActivity().findViewById(R.id.climate_stat_mth_max_temp)).setText(stns[position].stn_mth_max_temp+"°C");
        ((TextView)getActivity().findViewById(R.id.climate_stat_mth_max_temp_date)).setText("("+stns[position].stn_mth_max_temp_date+")");
        ((TextView)getActivity().findViewById(R.id.climate_stat_mth_min_temp)).setText(stns[position].stn_mth_min_temp+"°C");
        ((TextView)getActivity().findViewById(R.id.climate_stat_mth_min_temp_date)).setText("("+stns[position].stn_mth_min_temp_date+")");
        ((TextView)getActivity().findViewById(R.id.climate_stat_mth_avg_temp)).setText(stns[position].stn_mth_avg_temp+"°C");
        ((TextView)getActivity().findViewById(R.id.climate_stat_mth_avg_prcp)).setText(stns[position].stn_mth_avg_prcp+" "+res.getString(R.string.unit_mm));
        ((TextView)getActivity().findViewById(R.id.climate_stat_mth_avg_prcp_days)).setText(stns[position].stn_mth_avg_prcp_days+" "+res.getString(R.string.climate_stat_days));

        ((TextView)getActivity().findViewById(R.id.climate_stat_ann_max_temp)).setText(stns[position].stn_ann_max_temp+"°C");
        ((TextView)getActivity().findViewById(R.id.climate_stat_ann_max_temp_date)).setText("("+stns[position].stn_ann_max_temp_date+")");
        ((TextView)getActivity().findViewById(R.id.climate_stat_ann_min_temp)).setText(stns[position].stn_ann_min_temp+"°C");
        ((TextView)getActivity().findViewById(R.id.climate_stat_ann_min_temp_date)).setText("("+stns[position].stn_ann_min_temp_date+")");
        ((TextView)getActivity().findViewById(R.id.climate_stat_ann_avg_temp)).setText(stns[position].stn_ann_avg_temp+"°C");
        ((TextView)getActivity().findViewById(R.id.climate_stat_ann_avg_prcp)).setText(stns[position].stn_ann_avg_prcp+" "+res.getString(R.string.unit_mm));
        ((TextView)getActivity().findViewById(R.id.climate_stat_ann_avg_prcp_days)).setText(stns[position].stn_ann_avg_prcp_days+" "+res.getString(R.string.climate_stat_days));



    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int i, long id) {

        // The spinner position equals the stns index, because populate_spinner added names in
        // array order.
        populate_station_info(i);

    }

    /**
     * When nothing is selected, the details of the last shown station stay on screen.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
    @Override
    public void onClick(View v) {
        // The ids in the switch cases are the five headers registered in initializeFragment.
        int id = v.getId();
        LinearLayout content_section = null;
        TextView sign = null;

        // Each header maps to its own content section and to the text view showing its +/- sign.
        switch (id) {
            case R.id.stn_details_btn:
                content_section = (LinearLayout)getActivity().findViewById(R.id.stn_details_content);
                sign = (TextView)getActivity().findViewById(R.id.stn_details_btn_sign);
                break;
            case R.id.till_now_btn:
                content_section = (LinearLayout)getActivity().findViewById(R.id.till_now_content);
                sign = (TextView)getActivity().findViewById(R.id.till_now_btn_sign);
                break;
            case R.id.same_day_btn:
                content_section = (LinearLayout)getActivity().findViewById(R.id.same_day_content);
                sign = (TextView)getActivity().findViewById(R.id.same_day_btn_sign);
                break;
            case R.id.same_mth_btn:
                content_section = (LinearLayout)getActivity().findViewById(R.id.same_mth_content);
                sign = (TextView)getActivity().findViewById(R.id.same_mth_btn_sign);
                break;
            case R.id.ann_btn:
                content_section = (LinearLayout)getActivity().findViewById(R.id.ann_content);
                sign = (TextView)getActivity().findViewById(R.id.ann_btn_sign);
                break;

        }
        // An id outside the five cases leaves both views null, so the click changes nothing.
        if(content_section != null && sign != null){
            // Toggles the section: a visible section collapses with "+", a hidden one opens with
            // "-".
            if(content_section.getVisibility()==View.VISIBLE){
                content_section.setVisibility(View.GONE);
                sign.setText("+");
            }else{
                content_section.setVisibility(View.VISIBLE);
                sign.setText("-");
                // Passes the newly opened section up its parent chain with requestChildFocus,
                // which a scrolling ancestor can use to bring it into view.
                content_section.getParent().requestChildFocus(content_section,content_section);
            }
        }


    }

    /**
     * A non-static inner class, so it can call the fragment's setMyStationsList, populate methods
     * and getActivity. It returns the number of stations found, with 0 meaning nothing usable.
     */
    private class ClimateStatisticsAsyncTask extends AsyncTask<URL, Void, Integer> {


        /**
         * Builds the URL, performs the request and turns the JSON into a StationsExtremeDataModel.
         */
        HttpHandler handler = new HttpHandler();
        private final Context context;
        private final Activity activity;
        private Location userLocation;
        private boolean viewAll;

/**
 * The Context passed in is handed to the parser along with the location.
 */
public ClimateStatisticsAsyncTask(Context context,Activity activity,Location userLocation,boolean viewAll) {
        this.context = context;
        this.activity=activity;
        this.userLocation =userLocation;
        this.viewAll =viewAll;
        }

/**
 * Runs on a worker thread and touches no views; it only stores the parsed model through
 * setMyStationsList.
 */
@Override
protected Integer doInBackground(URL... params) {
        // Create URL object

        String random = MainActivity.random_string();

        // A fresh random_string value goes into the req query on every run, so each request uses a
        // different URL.
        URL url = handler.createUrl("https://www.met.gov.kw/mobile_service/stn_extremes.json?req="+random);

        // Perform HTTP request to the URL and receive a JSON response back
        String jsonResponse = "";
        // An IOException is swallowed, and jsonResponse stays "", which is still handed to the
        // parser.
        try {
            jsonResponse = handler.makeHttpRequest(url);
        } catch (IOException e) {
        }

        // Extract the station extremes from the JSON response
        StationsExtremeDataModel extremes=null;
        // After cancellation the parse is skipped, extremes stays null and the task returns 0.
        if(!isCancelled())
            extremes = handler.extractClimateStatisticsFeatureFromJson(jsonResponse,userLocation,context);

        // A null model, whether from a cancelled task or a failed parse, yields 0.
        if(extremes==null){
                Log.v("CLIMATE", "Found user null");
                return 0;

        }else{
            StationExtreme[] stns = extremes.getStns();

                // An empty station array also yields 0, so onPostExecute handles "no stations" the
                // same way as a failed fetch.
                if(stns.length ==0){
                    Log.v("CLIMATE", "Found stn length null");
                    return 0;

                }else{
                    // The model is stored only when it has stations, which keeps myStationsList
                    // from holding an empty list.
                    setMyStationsList(extremes);

                    return stns.length;
                }

        }

        }

/**
 * Runs on the UI thread, and only if the task was not cancelled.
 */
@Override
protected void onPostExecute(Integer count) {
        // Count 0 asks MainActivity to InitializeApp with true. getString needs an attached
        // fragment, so if that call throws, the catch repeats the request with an empty title.
        if(count ==0){
        try{
        ((MainActivity) getActivity()).page_loaded();
        ((MainActivity) getActivity()).InitializeApp(ClimateStatistics.class,getString(R.string.climate_stat_title),"",true);

        }catch (Exception e){
            ((MainActivity) getActivity()).page_loaded();
        ((MainActivity) getActivity()).InitializeApp(ClimateStatistics.class,"","",true);
        }


        }else{

            // The spinner is filled before showing station 0, so the details shown match the
            // spinner's first item.
            populate_spinner();
            populate_station_info(0);

            // Hides the loading panel and reveals the content. A NullPointerException from a
            // detached fragment or a missing view is ignored.
            try{
                getActivity().findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                getActivity().findViewById(R.id.climate_stat_content).setVisibility(View.VISIBLE);
                ((MainActivity)getActivity()).showRefreshButton();
                ((MainActivity)getActivity()).page_loaded();

            }catch(NullPointerException e){}

        }
        }


        }

}

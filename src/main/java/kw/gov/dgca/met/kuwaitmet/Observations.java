/*
 * Shows weather observations for the station nearest a chosen location and, on request, for every
 * station. initializeFragment picks a location (a saved setting, the device's last fix or fixed
 * fallback coordinates), keeps it in userLocation and the preferences, then starts
 * ObservationsAsyncTask. That task downloads and parses the feed off the UI thread, builds a view
 * per station and posts each one to onProgressUpdate, which attaches it on screen; onPostExecute
 * then hides the loading panel and switches the buttons. The first run caches the parsed list in
 * myStationsList, and the view-all run reuses that cache instead of downloading, so it depends on
 * an earlier run that found stations.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.net.URL;

public class Observations extends Fragment {

    /**
     * Last parsed station list, written from doInBackground and read by the view-all run; it stays
     * null until a run finds at least one station.
     */
    private StationsDataModel myStationsList;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Most recently started nearest-station run; each location branch of initializeFragment
     * overwrites it.
     */
    private Observations.ObservationsAsyncTask task;
    /**
     * Handed to each task; only the nearest-station path passes it on to the parser.
     */
    private Location userLocation;
    private boolean skipPermRequest = false;

    /**
     * Stores the coordinates as decimal strings under user_last_lon and user_last_lat in
     * MyPrefsFile; commit writes them synchronously. If getContext() returns null because the
     * fragment is detached, the NullPointerException is caught and nothing is stored.
     */
    public void saveUserLocationPref(Location lastLocation){

        try {
            SharedPreferences pref = getContext()
                    .getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("user_last_lon", Double.toString(lastLocation.getLongitude()));
            editor.putString("user_last_lat", Double.toString(lastLocation.getLatitude()));
            editor.commit();
        }catch(NullPointerException ex){

        }
    }

    public StationsDataModel getMyStationsList() {
        return myStationsList;
    }

    public void setMyStationsList(StationsDataModel myStationsList) {
        this.myStationsList = myStationsList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created here because onCreateView runs before onViewCreated calls initializeFragment, so
        // the client is ready when the permission-granted branch asks for the last location.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        return inflater.inflate(R.layout.observations, container, false);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView(); // Always call the superclass method first

        // Only the task held in task is cancelled here: the last one started for the nearest
        // station.
        if (task != null){
            task.cancel(true);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        initializeFragment();
    }

    /**
     * Picks the location in this order: saved nearest-station setting, fallback when both
     * providers are off, fallback without permission, else the device's last known location (the
     * fallback when none is cached).
     */
    private void initializeFragment() {

        // When offline, hands control back to MainActivity.InitializeApp with this class and title
        // and does nothing else in this method.
        if(!((MainActivity)getActivity()).isConnected()){

            ((MainActivity)getActivity()).InitializeApp(Observations.class,
                    getString(R.string.observations_page_title), "", false);

        } else {

            ((MainActivity)getActivity()).hideRefreshButton();
            ((MainActivity)getActivity()).setCurrentFragmentClass(getClass());
            ((MainActivity)getActivity()).setCurrentFragmentTitle(getString(R.string.observations_page_title));

            // The loading panel stays up until onPostExecute hides it; the class and title
            // registered just above are what NoInternetConn reads later to retry this page.
            getActivity().findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.stns_list).setVisibility(View.GONE);

            // The provider flags matter only when no nearest-station setting is saved, since that
            // setting is checked first.
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            // The string "0" marks an unset setting, so both coordinates must differ from "0" for
            // the setting to be used; a stored value that is not a number would make parseDouble
            // throw NumberFormatException.
            String nearest_lon =  prefs.getString("nearest_lon_settings", "0");
            String nearest_lat =  prefs.getString("nearest_lat_settings", "0");
            LinearLayout stnsList = (LinearLayout)getActivity().findViewById(R.id.stns_list);
            // Clears the full-station container so rows from an earlier view-all run are not kept.
            stnsList.removeAllViews();

            if( !nearest_lat.equals("0") && !nearest_lon.equals("0") ){

                userLocation = new Location("");
                userLocation.setLatitude(Double.parseDouble(nearest_lat));
                userLocation.setLongitude(Double.parseDouble(nearest_lon));

                // The chosen setting is also copied into the user_last_* keys, as every branch
                // does with the location it picks.
                saveUserLocationPref(userLocation);
                task = new ObservationsAsyncTask(getContext(), getActivity(), userLocation, false);
                task.execute();

            } else {

                // With both the network and GPS providers off, no fix is attempted: the fallback
                // coordinates are used and premMsg is shown.
                if( !network_enabled && !gps_enabled){

                    userLocation = new Location("");

                    // The same fallback coordinates appear in four branches; keep them in step.
                    userLocation.setLatitude(29.2219);
                    userLocation.setLongitude(47.9661);

                    saveUserLocationPref(userLocation);
                    getActivity().findViewById(R.id.premMsg).setVisibility(View.VISIBLE);

                    task = new ObservationsAsyncTask(getContext(), getActivity(), userLocation, false);
                    task.execute();


                } else {

                    // Enters this branch only when neither fine nor coarse location is granted;
                    // having either one is enough to ask for the last location.
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                                    != PackageManager.PERMISSION_GRANTED) {

                        // Permission is not granted

                        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION) &&
                                !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                                        Manifest.permission.ACCESS_COARSE_LOCATION)) {

                            // No explanation needed; request the permission
                            ActivityCompat.requestPermissions(getActivity(),
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},1
                            );

                        }

                        // Permission is requested only when no rationale is due for either
                        // permission, and in both cases the page does not wait for the answer but
                        // loads at once with the fallback coordinates.
                        userLocation = new Location("");

                        userLocation.setLatitude(29.2219);
                        userLocation.setLongitude(47.9661);

                        saveUserLocationPref(userLocation);
                        getActivity().findViewById(R.id.premMsg).setVisibility(View.VISIBLE);
                        task = new ObservationsAsyncTask(getContext(), getActivity(), userLocation, false);
                        task.execute();


                    } else {
                        // Permission is granted
                        stnsList.removeAllViews();
                        // getLastLocation can deliver null when no fix is cached; that branch logs
                        // and uses the fallback.
                        mFusedLocationClient.getLastLocation()
                                .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                                    @Override
                                    public void onSuccess(Location location) {
                                        // The success listener is registered with the activity, so
                                        // the Tasks API removes it when that activity stops.
                                        if (location != null) {

                                            // Only latitude and longitude are copied into a fresh
                                            // Location, the same shape the other branches build.
                                            userLocation = new Location("");
                                            userLocation.setLatitude(location.getLatitude());
                                            userLocation.setLongitude(location.getLongitude());
                                            saveUserLocationPref(userLocation);

                                            // Kept in task so onDestroyView can cancel it.
                                            task = new ObservationsAsyncTask(getContext(), getActivity(), userLocation, false);
                                            task.execute();

                                        } else {
                                            Log.d("LOCATION", "GOT NULL LOCATION");
                                            // No fix is cached: falls back the same way as on
                                            // failure.
                                            userLocation = new Location("");
                                            userLocation.setLatitude(29.2219);
                                            userLocation.setLongitude(47.9661);
                                            saveUserLocationPref(userLocation);
                                            getActivity().findViewById(R.id.premMsg).setVisibility(View.VISIBLE);
                                            task = new ObservationsAsyncTask(getContext(), getActivity(), userLocation, false);
                                            task.execute();
                                        }
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {

                                userLocation = new Location("");

                                userLocation.setLatitude(29.2219);
                                userLocation.setLongitude(47.9661);

                                saveUserLocationPref(userLocation);
                                getActivity().findViewById(R.id.premMsg).setVisibility(View.VISIBLE);

                                task = new ObservationsAsyncTask(getContext(), getActivity(), userLocation, false);
                                task.execute();

                            }
                        });

                    }


                }

            }


            // These click listeners are attached whichever location branch ran; onPostExecute
            // makes the buttons visible once a nearest-station run ends.
            Button viewAllStnBtn = (Button)getActivity().findViewById(R.id.viewAllStnBtn);
            Button iconGuideBtn = (Button)getActivity().findViewById(R.id.iconGuideBtn);

            viewAllStnBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getActivity().findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
                    // This run is not stored in task and reuses myStationsList; with no cached
                    // list it returns zero stations, and onPostExecute then reloads the page with
                    // the no-data message.
                    new ObservationsAsyncTask(getContext(), getActivity(), userLocation, true).execute();
                }
            });

            iconGuideBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity)getActivity()).InitializeApp(IconsGuide.class, getString(R.string.obs_icons_guide_btn), "", false);
                }
            });

        }
    }


    /**
     * Works in one of two modes set by viewAll: false downloads the feed and builds the
     * nearest-station card for near_stn_list; true reuses myStationsList and builds one expandable
     * row per station for stns_list. Each built view goes through publishProgress so that
     * onProgressUpdate attaches it on the UI thread, and the Integer result is the station count.
     */
    private class ObservationsAsyncTask extends AsyncTask<URL, View, Integer> {

        private final Context context;
        private final Activity activity;
        private Location userLocation;
        private boolean viewAll;
        HttpHandler handler = new HttpHandler();


        public ObservationsAsyncTask(Context con, Activity act, Location userLoc, boolean all) {

            context = con;
            activity = act;
            userLocation = userLoc;
            viewAll = all;
        }

        /**
         * Returns the station count, 0 when no model came back or it has no stations, and null
         * when cancelled while building views. After cancellation AsyncTask calls onCancelled
         * instead of onPostExecute, so that null never reaches the totalStns == 0 check.
         */
        protected Integer doInBackground(URL... urls) {

            StationsDataModel observations;

            if(!viewAll) {
                String random = MainActivity.random_string();

                URL url = handler.createUrl("https://www.met.gov.kw/mobile_service/observations.json?req=" + random);
                String jsonResponse = "";
                // If makeHttpRequest throws IOException, jsonResponse keeps its initial value and
                // is still handed to the parser unless the task was cancelled.
                try {
                    jsonResponse = handler.makeHttpRequest(url);
                } catch (IOException e) {

                }

                // A cancel that arrives during the download skips parsing; observations is then
                // null and the method returns 0.
                if (!isCancelled()) {

                    // userLocation goes to the parser, and the returned model supplies
                    // getNearestStnIndex for the card built below.
                    observations = handler.extractObservationsFeatureFromJson(jsonResponse, userLocation, context, "NaN");
                } else {
                    observations = null;
                }
            } else {
                observations = getMyStationsList();
            }
            // If the request did not give any observations, return.
            if (observations == null) {
                return 0;
            }

            Station[] stns = observations.getStns();

            if(stns.length <= 0){
                return 0;
            }

            int stns_count = stns.length;
            View[] nearestStnView = new View[stns_count];

            // Stored only after the empty check, so this call never caches a list without
            // stations.
            setMyStationsList(observations);

            LayoutInflater inflater = LayoutInflater.from(activity);
            // 10dp converted to pixels for the screen's density; at a density of 3.0 this gives 30
            // px.
            int paddingTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());

            if(!viewAll) {

                // The index from the model is used directly to pick the station shown on the card.
                int nearestStnIndex = observations.getNearestStnIndex();
                View view = inflater.inflate(R.layout.nearest_stn_info, null);
                TextView nearestStnName = (TextView)view.findViewById(R.id.nearestStnName);
                TextView obsTime = (TextView)view.findViewById(R.id.obsTime);
                TextView stnListTemp = (TextView)view.findViewById(R.id.stn_list_temp);
                TextView stnListFeltTemp = (TextView)view.findViewById(R.id.stn_list_felt_temp);
                TextView stnListGtemp = (TextView)view.findViewById(R.id.stn_list_gtemp);
                TextView stnListWindSpd = (TextView)view.findViewById(R.id.stn_list_wind_spd);
                TextView stnListWindDir = (TextView)view.findViewById(R.id.stn_list_wind_dir);
                TextView stnListHum = (TextView)view.findViewById(R.id.stn_list_hum);
                TextView stnListPres = (TextView)view.findViewById(R.id.stn_list_pres);
                TextView stnListPrcp = (TextView)view.findViewById(R.id.stn_list_prcp);
                TextView stnListVis = (TextView)view.findViewById(R.id.stn_list_vis);

                nearestStnName.setText(stns[nearestStnIndex].stn_name);
                obsTime.setText(stns[nearestStnIndex].stn_obs_time);
                stnListTemp.setText(stns[nearestStnIndex].stn_air_temp + "\u00b0C");

                // U+202A, a left-to-right embedding mark, comes before the value so the number
                // keeps its order when the label text runs right to left.
                stnListFeltTemp.setText(context.getString(R.string.obs_felt_like_temp) + " \u202a" + stns[nearestStnIndex].stn_flike_temp + "\u00b0C");
                stnListGtemp.setText(stns[nearestStnIndex].stn_grass_temp + "\u00b0C");
                stnListWindSpd.setText(stns[nearestStnIndex].stn_wnd_spd + " " + activity.getText(R.string.unit_kmh));
                stnListWindDir.setText(stns[nearestStnIndex].stn_wnd_dir);
                stnListHum.setText(stns[nearestStnIndex].stn_humidity + " %");
                stnListVis.setText(stns[nearestStnIndex].stn_vis + " " + activity.getText(R.string.unit_km));
                stnListPres.setText(stns[nearestStnIndex].stn_press + " hPa");
                stnListPrcp.setText(stns[nearestStnIndex].stn_prcp + " " + activity.getText(R.string.unit_mm));

                // Short directions get 10dp of extra top padding: "N-NE" (4 characters) is padded
                // and a 7-character value is not. This card uses a fixed limit of 6, while the
                // full list reads its limit from a resource.
                if(stns[nearestStnIndex].stn_wnd_dir.length() <= 6){
                    (view.findViewById(R.id.stn_list_wdir_layout)).setPadding(0, paddingTop,0,0);
                }

                nearestStnView[0] = view;

                // Checked before each publish so no view is posted after a cancel; returning null
                // ends the run without onPostExecute.
                if (isCancelled()) return null;

                publishProgress(view);
            }

            if(viewAll) {

                // Each row starts collapsed: the summary button shows short values and the
                // stnDataView detail table stays hidden until the button is tapped.
                for (int i = 0; i < stns.length; i++) {

                    View view = inflater.inflate(R.layout.stn_info, null);
                    final LinearLayout stnDataTable = (LinearLayout) view.findViewById(R.id.stnDataView);
                    LinearLayout stnViewBtn = (LinearLayout) view.findViewById(R.id.stn_view_btn);
                    stnDataTable.setVisibility(View.GONE);

                    TextView stnViewBtnName  = (TextView) view.findViewById(R.id.stn_view_btn_name);
                    TextView stnViewBtnTemp  = (TextView) view.findViewById(R.id.stn_view_btn_temp);
                    TextView stnViewBtnWspd  = (TextView) view.findViewById(R.id.stn_view_btn_wspd);
                    TextView stnViewBtnWdir  = (TextView) view.findViewById(R.id.stn_view_btn_wdir);
                    TextView stnViewBtnPrcp  = (TextView) view.findViewById(R.id.stn_view_btn_prcp);
                    TextView stnViewBtnHum   = (TextView) view.findViewById(R.id.stn_view_btn_hum);
                    TextView stnViewBtnVis   = (TextView) view.findViewById(R.id.stn_view_btn_vis);

                    stnViewBtnName.setText(stns[i].stn_name);
                    stnViewBtnTemp.setText(stns[i].stn_air_temp);
                    // Hyphens become line breaks, so "N-NE" shows as two lines in the summary.
                    stnViewBtnWdir.setText(stns[i].stn_wnd_dir.replace("-", "\n"));
                    stnViewBtnWspd.setText(stns[i].stn_wnd_spd);
                    stnViewBtnPrcp.setText(stns[i].stn_prcp);
                    stnViewBtnHum.setText(stns[i].stn_humidity);
                    stnViewBtnVis.setText(stns[i].stn_vis);

                    TextView stnListName = (TextView) view.findViewById(R.id.stn_list_name);
                    TextView stnListTemp = (TextView) view.findViewById(R.id.stn_list_temp);
                    TextView stnListFeltTemp = (TextView) view.findViewById(R.id.stn_list_felt_temp);
                    TextView stnListGtemp = (TextView) view.findViewById(R.id.stn_list_gtemp);
                    TextView obsTime = (TextView) view.findViewById(R.id.obsTime);
                    TextView stnListWindSpd = (TextView) view.findViewById(R.id.stn_list_wind_spd);
                    TextView stnListWindDir = (TextView) view.findViewById(R.id.stn_list_wind_dir);
                    TextView stnListHum = (TextView) view.findViewById(R.id.stn_list_hum);
                    TextView stnListPres = (TextView) view.findViewById(R.id.stn_list_pres);
                    TextView stnListPrcp = (TextView) view.findViewById(R.id.stn_list_prcp);
                    TextView stnListVis = (TextView) view.findViewById(R.id.stn_list_vis);

                    stnListName.setText(stns[i].stn_name);
                    stnListTemp.setText(stns[i].stn_air_temp + "\u00b0C");
                    stnListFeltTemp.setText(context.getString(R.string.obs_felt_like_temp) + " \u202a" + stns[i].stn_flike_temp + "\u00b0C");
                    stnListGtemp.setText(stns[i].stn_grass_temp + "\u00b0C");
                    obsTime.setText(stns[i].stn_obs_time);
                    stnListWindSpd.setText(stns[i].stn_wnd_spd + " " + activity.getText(R.string.unit_kmh));
                    stnListWindDir.setText(stns[i].stn_wnd_dir);

                    // The hyphen is widened to " - " before measuring, so "NNW-N" counts as 7
                    // characters, and the length is compared with the integer parsed from the
                    // obs_max_char_wndir string resource.
                    if(stns[i].stn_wnd_dir.replace("-", " - ").length() <= Integer.parseInt(activity.getText(R.string.obs_max_char_wndir).toString())){
                        (view.findViewById(R.id.stn_view_wdir)).setPadding(0, paddingTop,0,0);
                    }

                    stnListHum.setText(stns[i].stn_humidity + " %");
                    stnListVis.setText(stns[i].stn_vis + " " + activity.getText(R.string.unit_km));
                    stnListPres.setText(stns[i].stn_press + " hPa");
                    stnListPrcp.setText(stns[i].stn_prcp + " " + activity.getText(R.string.unit_mm));

                    stnViewBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isShown() is false while the table or any ancestor is hidden. On
                            // expand, requestChildFocus asks the parent to give the table focus,
                            // and a second tap collapses it again.
                            if (!stnDataTable.isShown()) {
                                stnDataTable.setVisibility(View.VISIBLE);
                                stnDataTable.getParent().requestChildFocus(stnDataTable, stnDataTable);
                            } else {
                                stnDataTable.setVisibility(View.GONE);
                            }
                        }
                    });

                    nearestStnView[i] = view;

                    if (isCancelled()) return null;

                    publishProgress(view);
                }
            }

            return stns_count;

        }

        /**
         * Runs on the UI thread once per publishProgress call and adds the single posted view to
         * stns_list in view-all mode or to near_stn_list otherwise, unhiding the container if
         * needed. If the container cannot be found, the resulting NullPointerException is caught
         * and that view is dropped.
         */
        protected void onProgressUpdate(View... progresses) {
            if(!isCancelled()) {
                super.onProgressUpdate(progresses);
                try {
                    LinearLayout main_view;
                    if(viewAll){
                        main_view = (LinearLayout) activity.findViewById(R.id.stns_list);
                    } else {
                        main_view = (LinearLayout) activity.findViewById(R.id.near_stn_list);
                    }
                    main_view.addView(progresses[0]);
                    if(!main_view.isShown()){
                        main_view.setVisibility(View.VISIBLE);
                    }
                } catch (NullPointerException e) {

                }
            }

        }

        /**
         * Reports the page as loaded, hides the loading panel and shows the refresh button. A
         * nearest-station run reveals the view-all and icon-guide buttons, while a view-all run
         * hides the view-all button and shows the list title, note and header row.
         */
        protected void onPostExecute(Integer totalStns) {

            if(isCancelled()) return;

            try {

                ((MainActivity)getActivity()).page_loaded();

                activity.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                ((MainActivity)getActivity()).showRefreshButton();

                if (!viewAll) {

                    activity.findViewById(R.id.viewAllStnBtn).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.iconGuideBtn).setVisibility(View.VISIBLE);

                } else {

                    activity.findViewById(R.id.viewAllStnBtn).setVisibility(View.GONE);
                    activity.findViewById(R.id.allStnTitle).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.allStnNote).setVisibility(View.VISIBLE);
                    activity.findViewById(R.id.stn_view_btn_header).setVisibility(View.VISIBLE);
                }

            } catch (NullPointerException e) {
                // A NullPointerException above, for example when getActivity() returns null after
                // the fragment is detached, ends the method before the zero-station reload.
                return;
            }

            // Zero stations in either mode reloads this page through InitializeApp, passing the
            // no-data message and true as the last argument.
            if(totalStns == 0) {
                ((MainActivity) getActivity()).page_loaded();
                ((MainActivity) getActivity()).InitializeApp(Observations.class,
                        getString(R.string.observations_page_title), getString(R.string.no_observations_data), true);
            }

        }
    }

}

/*
 * Shows the marine forecast page. When the device is online, it hides the refresh button, records
 * this page in MainActivity, shows the loading panel and starts MarineUserAsyncTask. That task
 * downloads the forecast JSON, parses it through HttpHandler and builds one row view per forecast
 * day off the main thread. Each finished row goes through publishProgress to onProgressUpdate,
 * which appends it to marine_list in day order. onPostExecute then either reveals the content and
 * refresh button or, when there were no days, hands MainActivity the no-data message. Offline,
 * MainActivity.InitializeApp is called instead, and onDestroyView cancels a running task.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.net.URL;

public class Marine extends Fragment {
    /**
     * onDestroyView cancels this task.
     */
    MarineUserAsyncTask task;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to container; the fragment manager attaches the returned view
        // itself.
        return inflater.inflate(R.layout.marine, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The page is built only once the view exists, because initializeFragment looks up
        // loadingPanel, marineContent and marine_list through the activity.
        initializeFragment();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The field is not set when the page opened offline, so it is checked before cancelling.
        if(task != null){
            // cancel(true) may interrupt the worker thread. The task's isCancelled checks then
            // keep it from parsing, publishing rows or calling back into MainActivity.
            task.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void initializeFragment(){
        // Offline, nothing is built: InitializeApp gets this class, the page title, an empty
        // message and false, and task stays null. Online, the class and title stored in
        // MainActivity are what NoData later reads to retry this page.
        if(!((MainActivity)getActivity()).isConnected()){
            ((MainActivity)getActivity()).InitializeApp(Marine.class,getString(R.string.marine_page_title),"",false);
        }else{
            ((MainActivity)getActivity()).hideRefreshButton();
            ((MainActivity)getActivity()).setCurrentFragmentClass(getClass());
            ((MainActivity)getActivity()).setCurrentFragmentTitle(getString(R.string.marine_page_title));

            // The loading panel stays visible and the content hidden until onPostExecute sees a
            // non-zero day count.
            getActivity().findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.marineContent).setVisibility(View.GONE);
            LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.marine_list);
            // Emptied so rows from an earlier load are not kept when the view is built again.
            layout.removeAllViews();

            // A new task each time, since an AsyncTask instance can be executed only once. No URLs
            // are passed because doInBackground builds its own.
            task = new MarineUserAsyncTask();
            task.execute();
        }

    }

    /**
     * Result for onPostExecute: 0 means no data (no parsed model, an empty day array, or
     * cancellation before parsing). A positive count means every day row was published. null means
     * a row failed to build or cancellation came while building. Progress values are the inflated
     * row views.
     */
    private class MarineUserAsyncTask extends AsyncTask<URL, View, Integer> {
        /**
         * Builds the URL, performs the request and parses the JSON; it is used only from
         * doInBackground, on the worker thread.
         */
        HttpHandler handler = new HttpHandler();
        /**
         * Ignores urls. Views are inflated and filled here but never attached; attaching is left
         * to onProgressUpdate on the main thread.
         */
        protected Integer doInBackground(URL... urls) {
            String rand_string = MainActivity.random_string();
            // The value from MainActivity.random_string() is sent as the req query parameter of
            // every request.
            URL url = handler.createUrl("https://www.met.gov.kw/mobile_service/marine.json?req="+rand_string);
            String jsonResponse = "";
            try {
                // On IOException the catch leaves jsonResponse as initialized, and it still goes
                // to the parser unless the task was cancelled.
                jsonResponse = handler.makeHttpRequest(url);
            } catch (IOException e) {
            }
            MarineDataModel marine;
            // If the task was cancelled during the request, parsing is skipped and the null model
            // returns 0. onPostExecute is not called for a cancelled task in any case.
            if(!isCancelled()){
                marine = handler.extractMarineFeatureFromJson(jsonResponse,getContext());
            }else{
                marine = null;
            }

            if (marine == null) {
                return 0;
            } else {
                MarineDay[] _days = marine.getMarineDays();
                // A model with no days is treated like a missing model; both return 0 and lead to
                // the no-data message. Example: three parsed days publish three rows and return 3.
                if(_days.length == 0){
                    return 0;
                }else{
                    // The activity's inflater gives the rows its theme. Rows are inflated with a
                    // null parent because they are attached later, in onProgressUpdate.
                    LayoutInflater inflater = LayoutInflater.from(getActivity());

                    // Day one is built alone with the marine_day_one layout, which adds sea
                    // current and separate day and night sea state and wave height. Any exception
                    // here returns null, so no later day is built.
                    try {
                        //Marine Day One
                        View marineDayOne = inflater.inflate(R.layout.marine_day_one, null);
                        TextView marineDayOneName       = (TextView) marineDayOne.findViewById(R.id.marineDayOneName);
                        TextView marineDayOneDate       = (TextView) marineDayOne.findViewById(R.id.marineDayOneDate);
                        TextView marineDayOneMaxTemp    = (TextView) marineDayOne.findViewById(R.id.marineDayOneMaxTemp);
                        TextView marineDayOneMinTemp    = (TextView) marineDayOne.findViewById(R.id.marineDayOneMinTemp);
                        TextView marineDayOneSeaCurrent = (TextView) marineDayOne.findViewById(R.id.marineDayOneSeaCurrent);
                        TextView marineDayOneDaySeaState    = (TextView) marineDayOne.findViewById(R.id.marineDayOneDaySeaState);
                        TextView marineDayOneDayWaveHeight  = (TextView) marineDayOne.findViewById(R.id.marineDayOneDayWaveHeight);
                        TextView marineDayOneNightSeaState      = (TextView) marineDayOne.findViewById(R.id.marineDayOneNightSeaState);
                        TextView marineDayOneNightWaveHeight    = (TextView) marineDayOne.findViewById(R.id.marineDayOneNightWaveHeight);
                        ImageView marineDayOneWthrIcon     = (ImageView) marineDayOne.findViewById(R.id.marineDayOneWthrIcon);
                        TextView stn1FirstHighHeightTxt   = (TextView) marineDayOne.findViewById(R.id.stn1FirstHighHeight);
                        TextView stn2FirstHighHeightTxt   = (TextView) marineDayOne.findViewById(R.id.stn2FirstHighHeight);
                        TextView stn1FirstLowHeightTxt    = (TextView) marineDayOne.findViewById(R.id.stn1FirstLowHeight);
                        TextView stn2FirstLowHeightTxt    = (TextView) marineDayOne.findViewById(R.id.stn2FirstLowHeight);
                        TextView stn1FirstHighTimeTxt     = (TextView) marineDayOne.findViewById(R.id.stn1FirstHighTime);
                        TextView stn2FirstHighTimeTxt     = (TextView) marineDayOne.findViewById(R.id.stn2FirstHighTime);
                        TextView stn1FirstLowTimeTxt      = (TextView) marineDayOne.findViewById(R.id.stn1FirstLowTime);
                        TextView stn2FirstLowTimeTxt      = (TextView) marineDayOne.findViewById(R.id.stn2FirstLowTime);
                        TextView stn1SecondHighHeightTxt  = (TextView) marineDayOne.findViewById(R.id.stn1SecondHighHeight);
                        TextView stn2SecondHighHeightTxt  = (TextView) marineDayOne.findViewById(R.id.stn2SecondHighHeight);
                        TextView stn1SecondLowHeightTxt   = (TextView) marineDayOne.findViewById(R.id.stn1SecondLowHeight);
                        TextView stn2SecondLowHeightTxt   = (TextView) marineDayOne.findViewById(R.id.stn2SecondLowHeight);
                        TextView stn1SecondHighTimeTxt    = (TextView) marineDayOne.findViewById(R.id.stn1SecondHighTime);
                        TextView stn2SecondHighTimeTxt    = (TextView) marineDayOne.findViewById(R.id.stn2SecondHighTime);
                        TextView stn1SecondLowTimeTxt     = (TextView) marineDayOne.findViewById(R.id.stn1SecondLowTime);
                        TextView stn2SecondLowTimeTxt     = (TextView) marineDayOne.findViewById(R.id.stn2SecondLowTime);
                        marineDayOneName.setText(_days[0].marine_day);
                        marineDayOneDate.setText(_days[0].marine_date);
                        // Values are strings shown as received, with only a unit appended.
                        // Example: a marine_max_temp of "34" shows as "34°C".
                        marineDayOneMaxTemp.setText(_days[0].marine_max_temp+"°C");
                        marineDayOneMinTemp.setText(_days[0].marine_min_temp+"°C");
                        marineDayOneSeaCurrent.setText(_days[0].marine_sea_current);
                        // A day sea state of "-" hides the whole during-day block, so neither the
                        // dash nor a wave height with a unit is shown. The night values are set in
                        // both cases.
                        if(_days[0].marine_day_sea_state.equals("-")){
                            LinearLayout duringDayLayout = (LinearLayout) marineDayOne.findViewById(R.id.marineDayOneDuringDayLayout);
                            duringDayLayout.setVisibility(View.GONE);
                        }else{
                            marineDayOneDaySeaState.setText(_days[0].marine_day_sea_state);
                            // Wave heights take the unit_ft string resource, separated by a space.
                            marineDayOneDayWaveHeight.setText(_days[0].marine_day_wave_height+" "+getString(R.string.unit_ft));
                        }

                        marineDayOneNightSeaState.setText(_days[0].marine_night_sea_state);
                        marineDayOneNightWaveHeight.setText(_days[0].marine_night_wave_height+" "+getString(R.string.unit_ft));

                        // getIdentifier maps the icon name from the JSON to a drawable in this
                        // package and returns 0 when no drawable has that name.
                        marineDayOneWthrIcon.setImageResource(getResources().getIdentifier(_days[0].marine_wthr_icon, "drawable", getActivity().getPackageName()));

                        // Each of the two stations has a first and second high and low tide.
                        // Heights get the unit_m string after a space, and times are shown
                        // unchanged.
                        stn1FirstHighHeightTxt.setText(_days[0].stn1FirstHighHeight+" "+getString(R.string.unit_m));
                        stn2FirstHighHeightTxt.setText(_days[0].stn2FirstHighHeight+" "+getString(R.string.unit_m));
                        stn1FirstLowHeightTxt.setText(_days[0].stn1FirstLowHeight+" "+getString(R.string.unit_m));
                        stn2FirstLowHeightTxt.setText(_days[0].stn2FirstLowHeight+" "+getString(R.string.unit_m));
                        stn1FirstHighTimeTxt.setText(_days[0].stn1FirstHighTime);
                        stn2FirstHighTimeTxt.setText(_days[0].stn2FirstHighTime);
                        stn1FirstLowTimeTxt.setText(_days[0].stn1FirstLowTime);
                        stn2FirstLowTimeTxt.setText(_days[0].stn2FirstLowTime);
                        stn1SecondHighHeightTxt.setText(_days[0].stn1SecondHighHeight+" "+getString(R.string.unit_m));
                        stn2SecondHighHeightTxt.setText(_days[0].stn2SecondHighHeight+" "+getString(R.string.unit_m));
                        stn1SecondLowHeightTxt.setText(_days[0].stn1SecondLowHeight+" "+getString(R.string.unit_m));
                        stn2SecondLowHeightTxt.setText(_days[0].stn2SecondLowHeight+" "+getString(R.string.unit_m));
                        stn1SecondHighTimeTxt.setText(_days[0].stn1SecondHighTime);
                        stn2SecondHighTimeTxt.setText(_days[0].stn2SecondHighTime);
                        stn1SecondLowTimeTxt.setText(_days[0].stn1SecondLowTime);
                        stn2SecondLowTimeTxt.setText(_days[0].stn2SecondLowTime);


                        // Checked before each publish so no row is queued after cancellation;
                        // returning null then stops the build.
                        if (!isCancelled()) {
                            publishProgress(marineDayOne);
                        }else{
                            return null;
                        }
                    } catch (Exception e) {
                        return null;
                    }


                    // Later days start at index 1 and use the shorter marine_day layout: one sea
                    // state and wave height, and no sea current or night values. Rows are
                    // published in index order, so the list keeps forecast order.
                    for(int i = 1; i < _days.length; i++){

                        try {
                            View marineDay = inflater.inflate(R.layout.marine_day, null);
                            TextView marineDayName = (TextView) marineDay.findViewById(R.id.marineDayName);
                            TextView marineDayDate = (TextView) marineDay.findViewById(R.id.marineDayDate);
                            TextView marineDayMaxTemp = (TextView) marineDay.findViewById(R.id.marineDayMaxTemp);
                            TextView marineDayMinTemp = (TextView) marineDay.findViewById(R.id.marineDayMinTemp);
                            TextView marineDaySeaState = (TextView) marineDay.findViewById(R.id.marineDaySeaState);
                            TextView marineDayWaveHeight = (TextView) marineDay.findViewById(R.id.marineDayWaveHeight);
                            ImageView marineDayWthrIcon = (ImageView) marineDay.findViewById(R.id.marineDayWthrIcon);
                            TextView stn1FirstHighHeightTxt = (TextView) marineDay.findViewById(R.id.stn1FirstHighHeight);
                            TextView stn2FirstHighHeightTxt = (TextView) marineDay.findViewById(R.id.stn2FirstHighHeight);
                            TextView stn1FirstLowHeightTxt = (TextView) marineDay.findViewById(R.id.stn1FirstLowHeight);
                            TextView stn2FirstLowHeightTxt = (TextView) marineDay.findViewById(R.id.stn2FirstLowHeight);
                            TextView stn1FirstHighTimeTxt = (TextView) marineDay.findViewById(R.id.stn1FirstHighTime);
                            TextView stn2FirstHighTimeTxt = (TextView) marineDay.findViewById(R.id.stn2FirstHighTime);
                            TextView stn1FirstLowTimeTxt = (TextView) marineDay.findViewById(R.id.stn1FirstLowTime);
                            TextView stn2FirstLowTimeTxt = (TextView) marineDay.findViewById(R.id.stn2FirstLowTime);
                            TextView stn1SecondHighHeightTxt = (TextView) marineDay.findViewById(R.id.stn1SecondHighHeight);
                            TextView stn2SecondHighHeightTxt = (TextView) marineDay.findViewById(R.id.stn2SecondHighHeight);
                            TextView stn1SecondLowHeightTxt = (TextView) marineDay.findViewById(R.id.stn1SecondLowHeight);
                            TextView stn2SecondLowHeightTxt = (TextView) marineDay.findViewById(R.id.stn2SecondLowHeight);
                            TextView stn1SecondHighTimeTxt = (TextView) marineDay.findViewById(R.id.stn1SecondHighTime);
                            TextView stn2SecondHighTimeTxt = (TextView) marineDay.findViewById(R.id.stn2SecondHighTime);
                            TextView stn1SecondLowTimeTxt = (TextView) marineDay.findViewById(R.id.stn1SecondLowTime);
                            TextView stn2SecondLowTimeTxt = (TextView) marineDay.findViewById(R.id.stn2SecondLowTime);
                            marineDayName.setText(_days[i].marine_day);
                            marineDayDate.setText(_days[i].marine_date);
                            marineDayMaxTemp.setText(_days[i].marine_max_temp + "°C");
                            marineDayMinTemp.setText(_days[i].marine_min_temp + "°C");
                            marineDaySeaState.setText(_days[i].marine_day_sea_state);
                            marineDayWaveHeight.setText(_days[i].marine_day_wave_height + " " + getString(R.string.unit_ft));
                            marineDayWthrIcon.setImageResource(getResources().getIdentifier(_days[i].marine_wthr_icon, "drawable", getActivity().getPackageName()));

                            stn1FirstHighHeightTxt.setText(_days[i].stn1FirstHighHeight + " " + getString(R.string.unit_m));
                            stn2FirstHighHeightTxt.setText(_days[i].stn2FirstHighHeight + " " + getString(R.string.unit_m));
                            stn1FirstLowHeightTxt.setText(_days[i].stn1FirstLowHeight + " " + getString(R.string.unit_m));
                            stn2FirstLowHeightTxt.setText(_days[i].stn2FirstLowHeight + " " + getString(R.string.unit_m));
                            stn1FirstHighTimeTxt.setText(_days[i].stn1FirstHighTime);
                            stn2FirstHighTimeTxt.setText(_days[i].stn2FirstHighTime);
                            stn1FirstLowTimeTxt.setText(_days[i].stn1FirstLowTime);
                            stn2FirstLowTimeTxt.setText(_days[i].stn2FirstLowTime);
                            stn1SecondHighHeightTxt.setText(_days[i].stn1SecondHighHeight + " " + getString(R.string.unit_m));
                            stn2SecondHighHeightTxt.setText(_days[i].stn2SecondHighHeight + " " + getString(R.string.unit_m));
                            stn1SecondLowHeightTxt.setText(_days[i].stn1SecondLowHeight + " " + getString(R.string.unit_m));
                            stn2SecondLowHeightTxt.setText(_days[i].stn2SecondLowHeight + " " + getString(R.string.unit_m));
                            stn1SecondHighTimeTxt.setText(_days[i].stn1SecondHighTime);
                            stn2SecondHighTimeTxt.setText(_days[i].stn2SecondHighTime);
                            stn1SecondLowTimeTxt.setText(_days[i].stn1SecondLowTime);
                            stn2SecondLowTimeTxt.setText(_days[i].stn2SecondLowTime);

                            if(!isCancelled()){
                                publishProgress(marineDay);
                            }else{
                                return null;
                            }
                        }catch (Exception e){
                            // A failure on any later day returns null; rows already published stay
                            // in the list.
                            return null;
                        }
                    }
                    // Only whether this count is non-zero matters to onPostExecute.
                    return _days.length;
                }
            }

        }

        protected void onProgressUpdate(View... view) {
            // Runs on the main thread once per published row.
            if (!isCancelled()) {
                super.onProgressUpdate(view);
                // If getActivity() returns null because the fragment has been detached, the
                // NullPointerException is caught and the row is dropped.
                try {
                    LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.marine_list);
                    // Only the first view is read because each publishProgress call in
                    // doInBackground passes exactly one.
                    layout.addView(view[0]);
                } catch (NullPointerException e) {
                }
            }
        }

        /**
         * A null result from a failed or interrupted build leaves the screen as it is, with the
         * loading panel still shown.
         */
        protected void onPostExecute(Integer amountOfDays) {
            if(!isCancelled()){
                // The null check must come first: comparing a null Integer with 0 unboxes it and
                // throws.
                if(amountOfDays != null){
                    // Zero days: page_loaded is called, then InitializeApp gets this class, the
                    // title, the no_marine_data message and true. The offline path in
                    // initializeFragment makes the same call with an empty message and false.
                    if(amountOfDays == 0){
                        try {
                            ((MainActivity) getActivity()).page_loaded();
                            ((MainActivity) getActivity()).InitializeApp(Marine.class, getString(R.string.marine_page_title), getString(R.string.no_marine_data), true);
                        }catch (Exception ignored){

                        }
                    }else{

                        try {
                            // Success: the loading panel is swapped for the content, the refresh
                            // button hidden in initializeFragment comes back, and page_loaded is
                            // called. A NullPointerException from a detached fragment is ignored.
                            getActivity().findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                            getActivity().findViewById(R.id.marineContent).setVisibility(View.VISIBLE);

                            ((MainActivity) getActivity()).showRefreshButton();
                            ((MainActivity) getActivity()).page_loaded();
                        }catch (NullPointerException e){
                        }
                    }
                }
            }
        }
    }

    /**
     * Same name-to-drawable lookup as the inline calls in the task; it returns 0 when the package
     * has no drawable by that name.
     */
    private int getWeatherIcon(String icName) {
        return getResources().getIdentifier(icName, "drawable", getActivity().getPackageName());
    }


}

/*
 * Downloads the day's prayer schedule, shows six prayer names and times with the next upcoming
 * prayer highlighted, and counts down to it every second. initializeFragment binds the views and
 * starts PrayerTimesUserAsyncTask. Its onPostExecute passes the parsed model to updateUi, keeps it
 * in dataModelObj and starts updateRunnable. Each tick calls updateTime for activePrayer. Once
 * that prayer's time is reached, updateTime reruns updateUi on the stored model to pick the next
 * prayer. Prayer times are parsed in the fixed GMT+3 zone, and a shared preference chooses 24-hour
 * or 12-hour display.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PrayerTimes extends Fragment {

    // UI Components
    TextView hijriDate;
    /**
     * Holds the countdown text, which updateUi rewrites on each load and updateTime rewrites on
     * every tick.
     */
    TextView tillAthanMsgTextView;
    TextView[] prayerTimeTextViews;
    TextView[] prayerNamesTextViews;
    TextView activePrayerTime;
    TextView activePrayerName;

    /**
     * Kept so onDestroyView can cancel a download still in flight.
     */
    PrayerTimesUserAsyncTask task;
    /**
     * Created with the fragment, so updateRunnable runs on the thread that built the fragment,
     * normally the main thread.
     */
    Handler timerHandler = new Handler();
    /**
     * The upcoming prayer whose countdown is ticking. It is null before the first load and after
     * the day's last prayer has passed, and a null value ends the ticking.
     */
    Prayer activePrayer;
    /**
     * The model from the last successful load, kept so updateTime can rerun updateUi without a new
     * request.
     */
    PrayerDataModel dataModelObj;


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.prayer_times, container, false);

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        initializeFragment();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes pending ticks so no countdown update touches the views while the fragment is
        // paused.
        stopUpdating();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(task != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no result
            // reaches views that are gone.
            task.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        String auto_refresh_settings = sharedPreferences.getString("auto_refresh_settings", "on");
        // Restarts the one-second tick only when the stored auto_refresh_settings value differs
        // from "on". With the default "on", this method posts nothing.
        if(!auto_refresh_settings.equals("on")){
            timerHandler.postDelayed(updateRunnable, 1000);
        }
    }

    private void initializeFragment(){

        // With no connection, hands control to MainActivity.InitializeApp with this class and
        // title, and loads nothing.
        if(!((MainActivity) getActivity()).isConnected()){
            ((MainActivity) getActivity()).InitializeApp(PrayerTimes.class,getString(R.string.prayers_times_page_title),"",false);
        }else {

            // The loading panel stays up and the content stays hidden until onPostExecute receives
            // a non-null model.
            getActivity().findViewById(R.id.loadingPanel).setVisibility(View.VISIBLE);
            getActivity().findViewById(R.id.prayerTimesContent).setVisibility(View.GONE);
            ((MainActivity) getActivity()).hideRefreshButton();
            ((MainActivity) getActivity()).setCurrentFragmentClass(getClass());
            ((MainActivity) getActivity()).setCurrentFragmentTitle(getString(R.string.prayers_times_page_title));


            // Views are looked up on the activity, so the inflated layout must already be attached
            // when onViewCreated runs.
            hijriDate = (TextView) getActivity().findViewById(R.id.prayerHijriDate);
            tillAthanMsgTextView = (TextView) getActivity().findViewById(R.id.prayerTillMsg);
            activePrayerTime = (TextView) getActivity().findViewById(R.id.activePrayerTime);
            activePrayerName = (TextView) getActivity().findViewById(R.id.activePrayerName);

            // Row i here shows prayer i of the model in updateUi, so both arrays need six entries
            // in display order.
            prayerTimeTextViews = new TextView[]{
                    (TextView) getActivity().findViewById(R.id.Prayer1Time),
                    (TextView) getActivity().findViewById(R.id.Prayer2Time),
                    (TextView) getActivity().findViewById(R.id.Prayer3Time),
                    (TextView) getActivity().findViewById(R.id.Prayer4Time),
                    (TextView) getActivity().findViewById(R.id.Prayer5Time),
                    (TextView) getActivity().findViewById(R.id.Prayer6Time)
            };
            prayerNamesTextViews = new TextView[]{
                    (TextView) getActivity().findViewById(R.id.Prayer1Name),
                    (TextView) getActivity().findViewById(R.id.Prayer2Name),
                    (TextView) getActivity().findViewById(R.id.Prayer3Name),
                    (TextView) getActivity().findViewById(R.id.Prayer4Name),
                    (TextView) getActivity().findViewById(R.id.Prayer5Name),
                    (TextView) getActivity().findViewById(R.id.Prayer6Name)
            };
            // A new task is started on each initialization.
            task = new PrayerTimesUserAsyncTask();
            task.execute();
        }

    }

    private class PrayerTimesUserAsyncTask extends AsyncTask<URL, Void, PrayerDataModel> {
        HttpHandler handler = new HttpHandler();

        @Override
        protected PrayerDataModel doInBackground(URL... urls) {
            String random_string =  MainActivity.random_string();
            // The random req value makes each request URL differ from the last, so a cache keyed
            // on the URL does not return an earlier response.
            URL url = handler.createUrl("https://www.met.gov.kw/mobile_service/prayers.json?req="+random_string);
            String jsonResponse = "";
            // Perform HTTP request to the URL and receive a JSON response back
            try {
                // On IOException jsonResponse stays empty and is still handed to the parser. A
                // null result is handled in onPostExecute.
                jsonResponse = handler.makeHttpRequest(url);
            } catch (IOException e) {
                // Do nothing
            }

            // Extract relevant fields from the JSON response and create a PrayerDataModel object

            return handler.extractPrayerTimesFeatureFromJson(jsonResponse, getContext());
        }

        @Override
        protected void onPostExecute(PrayerDataModel prayerDataModel) {
            // A null model shows the no_prayers_data message through InitializeApp. Exceptions are
            // swallowed because the activity may be gone when the download finishes.
            if (prayerDataModel == null) {
                try{
                    ((MainActivity) getActivity()).page_loaded();
                    ((MainActivity) getActivity()).InitializeApp(PrayerTimes.class, getString(R.string.prayers_times_page_title), getString(R.string.no_prayers_data), true);
                }catch (Exception ex){
                    //ignore.
                }

                return;
            }
            updateUi(prayerDataModel);
            // Stored before the first tick is posted, so updateTime always has a model to pass
            // back to updateUi.
            dataModelObj = prayerDataModel;
            timerHandler.postDelayed(updateRunnable, 1000);
            // A NullPointerException here means the activity is detached, and the remaining UI
            // steps are skipped.
            try {
                ((MainActivity) getActivity()).page_loaded();
                getActivity().findViewById(R.id.loadingPanel).setVisibility(View.GONE);
                getActivity().findViewById(R.id.prayerTimesContent).setVisibility(View.VISIBLE);
                ((MainActivity) getActivity()).showRefreshButton();
            }catch (NullPointerException e){
                // do nothing
            }

        }
    }

    public void stopUpdating(){
        if(timerHandler!=null)
            timerHandler.removeCallbacks(updateRunnable);
    }

    /**
     * Reposts itself every second until stopUpdating, or until no prayer is active (before a load
     * or past the day's last prayer). Each tick recomputes the countdown for activePrayer only.
     */
    final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (activePrayer == null)
                return;
            updateTime(activePrayer);
            // Reposted after updateTime returns, so if a reload inside it cleared activePrayer,
            // the next tick stops.
            timerHandler.postDelayed(updateRunnable, 1000);
        }
    };

    private void updateUi(PrayerDataModel prayerDataModel){

        hijriDate.setText(prayerDataModel.getHijriDate());
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+3"));
        Date now = calendar.getTime();
        Prayer[] prayers = prayerDataModel.getPrayers();
        int nameTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 17,
                getContext().getResources().getDisplayMetrics());
        int timeTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35,
                getContext().getResources().getDisplayMetrics());

        // get prayer time setting
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        String prayer_24h_time_settings = sharedPreferences.getString("prayer_24h_time_settings", "on");

        // "NONE" means no upcoming prayer found yet. The first positive difference wins, so
        // prayers must be in chronological order. Past the day's last prayer none is found: no
        // prayer is then active and the next-prayer panel is empty.
        String remainingMsg = "NONE";
        // Cleared before the loop so that, when no later prayer exists, the next-prayer panel
        // stays empty.
        activePrayer = null;
        activePrayerName.setText("");
        activePrayerTime.setText("");
        tillAthanMsgTextView.setText("");

        // Expects the model to hold at least six prayers, because prayers[i] is read before the
        // try block.
        for (int i = 0; i < 6; i++){

            if(prayer_24h_time_settings.equals("on")){
                prayerTimeTextViews[i].setText(prayers[i].prayerTime);
                prayerNamesTextViews[i].setText(prayers[i].prayerName);
            }else{

                prayerTimeTextViews[i].setText(Html.fromHtml(to12hFormat(prayers[i].prayerTime)));
                prayerNamesTextViews[i].setText(prayers[i].prayerName);
            }


            SimpleDateFormat prayerDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            // Date and time strings are read as GMT+3 wall-clock times, while now is an absolute
            // instant, so the difference does not depend on the device zone.
            prayerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+3"));
            try {
                Date prayerDate = prayerDateFormat.parse(prayers[i].prayerDate+" "+prayers[i].prayerTime);
                long difference = prayerDate.getTime() - now.getTime();

                // Example: a difference of 3,723,500 ms gives second 3723, minute 62 and hour 1.
                // Then second becomes 3723 - 3720 = 3 and minute becomes 62 - 60 = 2, giving
                // 01:02:03.
                long second = difference / 1000;

                long minute = second / 60;
                long hour = minute / 60;
                second = second - (minute * 60);
                minute = minute - (60 * hour);

                // Only the first prayer with a positive difference becomes active. Every other
                // prayer gets the inactive background, including later future ones.
                if(remainingMsg.equals("NONE") && difference > 0){
                    remainingMsg = String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
                    tillAthanMsgTextView.setText(getString(R.string.remainingTimeMsg) + " " + remainingMsg);

                    if(prayer_24h_time_settings.equals("on")){
                        activePrayerTime.setText(prayers[i].prayerTime);
                    }else{
                        activePrayerTime.setText(Html.fromHtml(to12hFormat(prayers[i].prayerTime)));
                    }

                    activePrayerName.setText(prayers[i].prayerName);

                    prayerTimeTextViews[i].setBackgroundResource(R.drawable.active_prayer);
                    prayerNamesTextViews[i].setBackgroundResource(R.drawable.active_prayer);
                    activePrayer = prayers[i];
                }else{
                    prayerTimeTextViews[i].setBackgroundResource(R.drawable.inactive_prayer);
                    prayerNamesTextViews[i].setBackgroundResource(R.drawable.inactive_prayer);

                    // Past prayers are greyed out. A prayer at exactly the current millisecond
                    // (difference 0) is neither active nor greyed.
                    if(difference < 0){
                        prayerTimeTextViews[i].setTextColor(Color.LTGRAY);
                        prayerNamesTextViews[i].setTextColor(Color.LTGRAY);
                    }
                }

            }catch(Exception e){
                // A string that does not parse as yyyy/MM/dd HH:mm leaves that row's background
                // and colour as they were.
                e.printStackTrace();
            }

        }

    }

    public void updateTime(Prayer prayer) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT+3"));
        Date now = calendar.getTime();
        String remainingMsg;

        SimpleDateFormat prayerDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        prayerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+3"));
        try {
            Date prayerDate = prayerDateFormat.parse(prayer.prayerDate + " " + prayer.prayerTime);
            long difference = prayerDate.getTime() - now.getTime();

            long second = difference / 1000;

            long minute = second / 60;
            long hour = minute / 60;
            second = second - (minute * 60);
            minute = minute - (60 * hour);

            if (difference > 0) {
                remainingMsg = String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
                tillAthanMsgTextView.setText(getString(R.string.remainingTimeMsg) + " " + remainingMsg);

            } else if (difference <= 0) {
                // Once the time is reached, updateUi recomputes every row from dataModelObj. This
                // moves activePrayer to the next prayer, or to null after the last one.
                updateUi(dataModelObj);
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String to12hFormat(String json24h) {

        String[] strTime = json24h.split(":");
        int nHours = Integer.parseInt(strTime[0]);
        // Hours of 12 and above get PM, so 12:30 keeps 12 with PM. Hours above 12 drop by 12, and
        // hour 0 stays 00 with AM.
        String meridian = (nHours >= 12) ? getString(R.string.prayer_time_pm) : getString(R.string.prayer_time_am);
        nHours = (nHours > 12) ? nHours - 12 : nHours;
        // Example: "13:05" gives nHours 1 and returns "01:05 <small>PM</small>". Html.fromHtml in
        // updateUi renders the small tag.
        return (nHours<10)?"0"+nHours+":"+strTime[1]+" "+"<small>"+meridian+"</small>" : nHours+":"+strTime[1]+" "+"<small>"+meridian+"</small>";
    }
}

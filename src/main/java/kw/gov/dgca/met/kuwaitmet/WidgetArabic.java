/*
 * Arabic counterpart of Widget. It uses the same preference keys, the same feed and the same
 * nearest-station lookup, but with its own layout, refresh action and button id, Arabic labels and
 * units, and shortened wind directions. onUpdate and updateWidget build the views and click
 * handlers for each id and start a WidgetArabicAsyncTask, which fetches in the background and
 * pushes the filled views on the main thread. The refresh button broadcasts UPDATE_CLICKED back to
 * this class. Unlike Widget's onUpdate, this onUpdate does not start WidgetUpdate, and
 * WidgetUpdate refreshes only Widget's instances.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.IOException;
import java.net.URL;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetArabic extends AppWidgetProvider {

    /**
     * Replaced by a new Location on each onUpdate and updateWidget call, so earlier tasks keep
     * their own coordinates.
     */
    private Location widgetUserLocation;

    /**
     * Differs from Widget's action string, and onReceive matches against it before calling
     * updateWidget.
     */
    private static final String UPDATE_CLICKED = "widgetArabicButtonClick";

    public Location getWidgetUserLocation() {
        return widgetUserLocation;
    }

    public void setWidgetUserLocation(Location loc){
        widgetUserLocation = loc;
    }

    @Override
    public void onEnabled(Context context) {
        // Refresh all widgets when the first one is created
        try {
            super.onEnabled(context);
            updateWidget(context);
        } catch (Exception error) {

        }
    }

    /**
     * super.onReceive routes the standard widget broadcasts to onUpdate and onEnabled. Only the
     * refresh click is added here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            super.onReceive(context, intent);

            if (UPDATE_CLICKED.equals(intent.getAction())) {
                Log.v("WIDGET_DEBUG", "Got Clicked !");
                updateWidget(context);
            }

        } catch (Exception error) {

        }
    }

    /**
     * Handles only the ids the system passes in, while the refresh button goes through
     * updateWidget, which covers every instance.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them

        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        // The last stored user position is the default, with fixed coordinates used when none has
        // been saved.
        String lon = prefs.getString("user_last_lon", "47.9661");
        String lat = prefs.getString("user_last_lat", "29.2219");

        // "0" marks an unset widget coordinate, and both must be set to override. Widget lon "0"
        // with any lat keeps the user pair.
        String widget_lon = prefs.getString("widget_lon_settings", "0");
        String widget_lat = prefs.getString("widget_lat_settings", "0");

        if(!widget_lon.equals("0") && !widget_lat.equals("0")){
            lon = widget_lon;
            lat = widget_lat;
        }

        widgetUserLocation = new Location("");

        // parseDouble throws if a stored value is not numeric, so no widget is refreshed in that
        // case.
        widgetUserLocation.setLongitude(Double.parseDouble(lon));
        widgetUserLocation.setLatitude(Double.parseDouble(lat));

        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, MainActivity.class);

            // Request code 0 with an equal intent for every id, so all instances share this
            // open-app PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_arabic);

            WidgetArabicAsyncTask widgetAsyncTask = new WidgetArabicAsyncTask(context, widgetUserLocation, appWidgetId, appWidgetManager, remoteViews);

            // Tapping the widget opens the app, the button refreshes the widget
            remoteViews.setOnClickPendingIntent(R.id.mainWidgetLayout, pendingIntent);
            // The per-id request code keeps each instance's refresh PendingIntent distinct. Any
            // click still refreshes all of them.
            remoteViews.setOnClickPendingIntent(R.id.widgetArabicUpdateButton, getPendingSelfIntent(context, UPDATE_CLICKED, appWidgetId));

            widgetAsyncTask.execute();

        }
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action, int appWidgetId) {
        // Explicit to this class via getClass(), so the broadcast comes back to this provider's
        // onReceive.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Looks up every WidgetArabic id and refreshes each one with the same coordinate rules as
     * onUpdate.
     */
    public void updateWidget(Context context) {

        ComponentName thisWidget = new ComponentName(context, WidgetArabic.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        String lon = prefs.getString("user_last_lon", "47.9661");
        String lat = prefs.getString("user_last_lat", "29.2219");

        String widget_lon = prefs.getString("widget_lon_settings", "0");
        String widget_lat = prefs.getString("widget_lat_settings", "0");


        if(!widget_lon.equals("0") && !widget_lat.equals("0")){
            lon = widget_lon;
            lat = widget_lat;
        }

        widgetUserLocation = new Location("");

        widgetUserLocation.setLongitude(Double.parseDouble(lon));
        widgetUserLocation.setLatitude(Double.parseDouble(lat));

        // Logs the coordinates actually chosen after the override check.
        Log.v("WIDGET_DEBUG", "Long: " + widgetUserLocation.getLongitude() + " Lat: " + widgetUserLocation.getLatitude());

        for (int appWidgetId : appWidgetIds) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout_arabic);

            // The pushed views replace the widget's, so they carry the same click handlers as
            // onUpdate's.
            Intent intent = new Intent(context, MainActivity.class);
            remoteViews.setOnClickPendingIntent(R.id.mainWidgetLayout, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            remoteViews.setOnClickPendingIntent(R.id.widgetArabicUpdateButton, getPendingSelfIntent(context, UPDATE_CLICKED, appWidgetId));

            WidgetArabicAsyncTask widgetAsyncTask = new WidgetArabicAsyncTask(context, widgetUserLocation ,appWidgetId, appWidgetManager, remoteViews);
            widgetAsyncTask.execute();
        }
    }

    /**
     * Runs one request per widget. doInBackground parses the feed with Arabic text, and
     * onPostExecute fills and pushes that widget's views.
     */
    private class WidgetArabicAsyncTask extends AsyncTask<Void, Void, Void> {

        HttpHandler handler = new HttpHandler();

        /**
         * Written by this task's doInBackground and read in its onPostExecute, so a task reads only
         * its own result.
         */
        private StationsDataModel stnData;

        private final Context context;
        private Location userLocation;
        private int widget_id;
        private AppWidgetManager appWidgetManager;
        private RemoteViews views;

        public WidgetArabicAsyncTask(Context context, Location userLocation, int Appwidget_id, AppWidgetManager manager, RemoteViews views) {
            this.context = context;
            this.userLocation = userLocation;
            this.widget_id = Appwidget_id;
            this.appWidgetManager = manager;
            this.views = views;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            URL url = handler.createUrl("https://www.met.gov.kw/mobile_service/observations.json");
            // Perform HTTP request to the URL and receive a JSON response back
            String jsonResponse = "";
            try {
                // On IOException the response stays empty and is still passed to the parser.
                jsonResponse = handler.makeHttpRequest(url);
            } catch (IOException e) {
                // TODO Handle the IOException
            }
            // "ar" asks for Arabic text. A null result is handled in onPostExecute by skipping the
            // push.
            stnData = handler.extractObservationsFeatureFromJson(jsonResponse, userLocation, context, "ar");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Returning without a push leaves the widget showing its previous content.
            if(stnData == null) {
                Log.v("WIDGET_DEBUG", "Got no data !");
                return;
            }

            Station[] stns = stnData.getStns();
            int nearestStnIndex = stnData.getNearestStnIndex();

                // The index must lie in 0 to stns.length - 1. For example, -1 takes the dash
                // branch.
                if( !(nearestStnIndex < 0) && nearestStnIndex < stns.length ) {

                views.setTextViewText(R.id.widget_stn_name, stns[nearestStnIndex].stn_name);
                views.setTextViewText(R.id.widget_obs_time,  stns[nearestStnIndex].stn_obs_time);
                views.setTextViewText(R.id.widget_temp, stns[nearestStnIndex].stn_air_temp + "°C");
                views.setTextViewText(R.id.widget_ftemp, "المحسوسة \u202A" + stns[nearestStnIndex].stn_flike_temp + "°C");
                views.setTextViewText(R.id.widget_wnd_spd, stns[nearestStnIndex].stn_wnd_spd + " كم/ساعة");
                // Long direction names are shortened through getShortenWndDir, and other values
                // appear as received.
                views.setTextViewText(R.id.widget_wnd_dir, getShortenWndDir(stns[nearestStnIndex].stn_wnd_dir));
                views.setTextViewText(R.id.widget_vis, stns[nearestStnIndex].stn_vis + " كم");
                views.setTextViewText(R.id.widget_hum, stns[nearestStnIndex].stn_humidity + " %");
                views.setTextViewText(R.id.widget_prcp, stns[nearestStnIndex].stn_prcp + " ملم");

                // Replaces the widget's whole view, click handlers included. Unlike Widget, no
                // visibility change is made here.
                appWidgetManager.updateAppWidget(widget_id, views);
            }
                else{
                    // Shown when data arrived but no station index is usable.
                    views.setTextViewText(R.id.widget_stn_name, "-");
                    views.setTextViewText(R.id.widget_obs_time, "-");
                    views.setTextViewText(R.id.widget_temp, "-");
                    views.setTextViewText(R.id.widget_ftemp, "-");
                    views.setTextViewText(R.id.widget_wnd_spd, "-");
                    views.setTextViewText(R.id.widget_wnd_dir, "-");
                    views.setTextViewText(R.id.widget_vis, "-");
                    views.setTextViewText(R.id.widget_hum, "-");
                    views.setTextViewText(R.id.widget_prcp, "-");
                    appWidgetManager.updateAppWidget(widget_id, views);
                }
        }

        /**
         * Maps four longer two-word direction labels to abbreviated forms by exact string match,
         * and returns any other input unchanged.
         */
        private String getShortenWndDir(String inDir){
            if (inDir.equals("شمالية غربية"))
                return "ش.غربية";
            if (inDir.equals("شمالية شرقية"))
                return "ش.شرقية";
            if (inDir.equals("جنوبية غربية"))
                return "ج.غربية";
            if (inDir.equals("جنوبية شرقية"))
                return "ج.شرقية";

            return inDir;
        }
    }
}

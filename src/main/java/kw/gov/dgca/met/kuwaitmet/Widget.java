/*
 * Fills home-screen widgets with the latest readings from the weather station nearest a chosen
 * location. onUpdate and updateWidget both read coordinates from shared preferences, build one
 * RemoteViews per widget id, attach the open-app and refresh click handlers, and start a
 * WidgetAsyncTask for that id. Each task downloads the observations JSON on a background thread,
 * then on the main thread fills the views and pushes them to the AppWidgetManager. The refresh
 * button broadcasts UPDATE_CLICKED back to this class, and onReceive turns that into updateWidget.
 * onUpdate also starts WidgetUpdate, which calls updateWidget on a fresh instance at intervals.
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
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.net.URL;

/**
 * Implementation of App Widget functionality.
 */
public class Widget extends AppWidgetProvider {

    /**
     * Rebuilt from preferences on every onUpdate and updateWidget call. Each call makes a new
     * Location, so tasks already running keep the object they were given.
     */
    private Location widgetUserLocation;

    /**
     * Action carried by the refresh button's broadcast back to this provider. onReceive compares
     * against it to decide whether to refresh every widget.
     */
    private static final String UPDATE_CLICKED = "widgetButtonClick";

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
     * Receives only the ids the system asks to refresh. Unlike updateWidget, it does not hide the
     * main layout while the task runs.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Starts the periodic refresh; WidgetUpdate sets its repeating alarm when created.
        startWidgetUpdateService(context);

        // There may be multiple widgets active, so update all of them

        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        // Fall back to the last stored user position, or to fixed default coordinates when none
        // has been saved.
        String lon = prefs.getString("user_last_lon", "47.9661");
        String lat = prefs.getString("user_last_lat", "29.2219");

        // A widget-specific value stored as "0" counts as unset. The pair overrides the user
        // position only when both halves are set: lon "48.1" with lat "0" keeps the user pair for
        // both.
        String widget_lon = prefs.getString("widget_lon_settings", "0");
        String widget_lat = prefs.getString("widget_lat_settings", "0");

        if(!widget_lon.equals("0") && !widget_lat.equals("0")){
            lon = widget_lon;
            lat = widget_lat;
        }

        widgetUserLocation = new Location("");

        // Double.parseDouble throws on a stored string that is not a number, and that happens
        // before any widget is touched.
        widgetUserLocation.setLongitude(Double.parseDouble(lon));
        widgetUserLocation.setLatitude(Double.parseDouble(lat));

        for (int appWidgetId : appWidgetIds) {
            Intent intent = new Intent(context, MainActivity.class);

            // Every widget uses request code 0 and an equal intent, so all ids share one
            // PendingIntent that opens MainActivity.
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);

            // Each widget gets its own task and RemoteViews, and the views reach the widget only
            // when that task finishes.
            WidgetAsyncTask widgetAsyncTask = new WidgetAsyncTask(context, widgetUserLocation, appWidgetId, appWidgetManager, remoteViews);

            // Tapping the widget opens the app, the button refreshes the widget
            remoteViews.setOnClickPendingIntent(R.id.mainWidgetLayout, pendingIntent);
            // Using appWidgetId as the request code gives each widget a distinct PendingIntent.
            // The broadcast itself carries no id, and onReceive refreshes all widgets.
            remoteViews.setOnClickPendingIntent(R.id.widgetUpdateButton, getPendingSelfIntent(context, UPDATE_CLICKED, appWidgetId));

            widgetAsyncTask.execute();
        }
    }

    /**
     * Static so that WidgetAlarmReceiver can call it without a provider instance. Starting a
     * service that is already running just delivers another intent to it.
     */
    protected static void startWidgetUpdateService(Context context) {
        try {
            Intent intent = new Intent(context, WidgetUpdate.class);
            context.startService(intent);
        } catch (Exception error) {

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            // super.onReceive still dispatches the standard widget broadcasts to onUpdate,
            // onEnabled and the other callbacks. Only the refresh action is handled here on top of
            // that.
            super.onReceive(context, intent);

            if (UPDATE_CLICKED.equals(intent.getAction())) {
                updateWidget(context);
            }

        } catch (Exception error) {

        }
    }

    protected PendingIntent getPendingSelfIntent(Context context, String action, int appWidgetId) {
        // An explicit intent to this same class via getClass(), so the click lands in this
        // provider's onReceive.
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private int widgetsInstalled(Context context) {
        ComponentName thisWidget = new ComponentName(context, Widget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        return widgetIds.length;
    }

    /**
     * Refreshes every installed instance of this provider and looks the ids up itself. It relies
     * only on the context, which is why WidgetUpdate can call it on a newly constructed Widget.
     */
    public void updateWidget(Context context) {

        ComponentName thisWidget = new ComponentName(context, Widget.class);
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

        for (int appWidgetId : appWidgetIds) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget_layout);

            remoteViews.setViewVisibility(R.id.mainWidgetLayout, View.GONE);

            // The pushed views replace the widget's, so they carry the same click handlers as
            // onUpdate's.
            Intent intent = new Intent(context, MainActivity.class);
            remoteViews.setOnClickPendingIntent(R.id.mainWidgetLayout, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            remoteViews.setOnClickPendingIntent(R.id.widgetUpdateButton, getPendingSelfIntent(context, UPDATE_CLICKED, appWidgetId));

            WidgetAsyncTask widgetAsyncTask = new WidgetAsyncTask(context, widgetUserLocation , appWidgetId, appWidgetManager, remoteViews);
            widgetAsyncTask.execute();

        }
    }

    /**
     * Downloads the observations feed off the main thread, then fills one widget's views with the
     * nearest station's readings. There is one task per widget, so each makes its own request.
     */
    private class WidgetAsyncTask extends AsyncTask<Void, Void, Void> {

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

        public WidgetAsyncTask(Context context, Location userLocation, int Appwidget_id, AppWidgetManager manager, RemoteViews views) {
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
                // If IOException is thrown, jsonResponse stays the empty string and is still
                // passed to the parser below.
                jsonResponse = handler.makeHttpRequest(url);
            } catch (IOException e) {
                // TODO Handle the IOException
            }
            // "en" asks for English text. A null result makes onPostExecute return without
            // touching the widget.
            stnData = handler.extractObservationsFeatureFromJson(jsonResponse, userLocation, context,"en");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Nothing is pushed here, so the widget keeps whatever it last showed.
            if(stnData == null)
                return;

            Station[] stns = stnData.getStns();
            int nearestStnIndex = stnData.getNearestStnIndex();

            // Valid indexes run from 0 to stns.length - 1. With 5 stations, an index of -1 or 5
            // takes the dash branch.
            if( !(nearestStnIndex < 0) && nearestStnIndex < stns.length ) {

                views.setTextViewText(R.id.widget_stn_name, stns[nearestStnIndex].stn_name);
                views.setTextViewText(R.id.widget_obs_time, stns[nearestStnIndex].stn_obs_time);
                views.setTextViewText(R.id.widget_temp, stns[nearestStnIndex].stn_air_temp + "°C");
                views.setTextViewText(R.id.widget_ftemp, "Feels Like: \u202A" + stns[nearestStnIndex].stn_flike_temp + "°C");
                views.setTextViewText(R.id.widget_wnd_spd, stns[nearestStnIndex].stn_wnd_spd + "Km/h");
                views.setTextViewText(R.id.widget_wnd_dir, stns[nearestStnIndex].stn_wnd_dir);
                views.setTextViewText(R.id.widget_vis, stns[nearestStnIndex].stn_vis + " Km");
                views.setTextViewText(R.id.widget_hum, stns[nearestStnIndex].stn_humidity + " %");
                views.setTextViewText(R.id.widget_prcp, stns[nearestStnIndex].stn_prcp + "mm");

                views.setViewVisibility(R.id.mainWidgetLayout, View.VISIBLE);

                // Replaces the widget's whole view with these RemoteViews, including the click
                // handlers attached before the task ran.
                appWidgetManager.updateAppWidget(widget_id, views);
            }
            else{
                // Reached when data came back but no station index is in range. The layout is
                // still made visible and pushed, so the user sees dashes.
                views.setTextViewText(R.id.widget_stn_name, "-");
                views.setTextViewText(R.id.widget_obs_time, "-");
                views.setTextViewText(R.id.widget_temp, "-");
                views.setTextViewText(R.id.widget_ftemp, "-");
                views.setTextViewText(R.id.widget_wnd_spd, "-");
                views.setTextViewText(R.id.widget_wnd_dir, "-");
                views.setTextViewText(R.id.widget_vis, "-");
                views.setTextViewText(R.id.widget_hum, "-");
                views.setTextViewText(R.id.widget_prcp, "-");
                views.setViewVisibility(R.id.mainWidgetLayout, View.VISIBLE);
                appWidgetManager.updateAppWidget(widget_id, views);
            }
        }
    }
}

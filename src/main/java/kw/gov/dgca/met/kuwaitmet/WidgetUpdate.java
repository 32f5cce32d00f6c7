/*
 * Refreshes the English widgets on a schedule. onCreate sets an inexact repeating alarm whose
 * broadcast restarts this service through WidgetAlarmReceiver. Each delivered intent either calls
 * Widget.updateWidget on a new Widget while the screen is interactive, or cancels the alarm when
 * it is not.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;

public class WidgetUpdate extends IntentService {

    //User location
    private Location userLocation;
    private FusedLocationProviderClient mFusedLocationClient;

    //Update frequency in Seconds
    public static int UPDATE_FREQUENCY_SEC = 90;

    public WidgetUpdate(){
        super("WidgetUpdate");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pIntent = alarmIntent();

        // 90 s × 1000 = 90000 ms, so the first alarm fires about 90 s from now and then repeats
        // every 90 s. ELAPSED_REALTIME does not wake the device. An equal PendingIntent replaces
        // any earlier alarm.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                        + UPDATE_FREQUENCY_SEC * 1000,
                UPDATE_FREQUENCY_SEC * 1000,
                pIntent);
    }

    protected void cancel() {
        PendingIntent pIntent = alarmIntent();

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
    }

    /**
     * Builds an equal PendingIntent every time (same action, package and request code 0), which
     * lets cancel match the alarm set in onCreate.
     */
    private PendingIntent alarmIntent() {
        Log.d("WIDGET_LOG", "GOT CALLED !!");
        Intent intent = new Intent(WidgetAlarmReceiver.ACTION_REFRESH_MRP_ALARM);
        intent.setPackage(getApplicationContext().getPackageName());
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("WIDGET_LOG", "Handling INTENT");
        // With the screen off the alarm is cancelled, and the next start of this service sets it
        // again in onCreate.
        if( !isInteractive() ) {
            Log.d("WIDGET_LOG", "Screen OFF");
            cancel();
        }
        else {
            Widget newWidget = new Widget();
            newWidget.updateWidget(this);
            Log.d("WIDGET_LOG", "Screen ON Update");
        }
    }

    public boolean isInteractive() {
        PowerManager manager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        return manager.isInteractive();
    }
}

/*
 * Starts WidgetUpdate through Widget's static starter on each broadcast; its action constant is
 * the one WidgetUpdate's alarm sends.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WidgetAlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_REFRESH_MRP_ALARM = "kw.gov.dgca.met.kuwaitmet.ACTION_REFRESH_MRP_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        Widget.startWidgetUpdateService(context);
    }
}

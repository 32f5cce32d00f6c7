/*
 * Receives push messages through Firebase Cloud Messaging and turns each data payload into a
 * system notification that opens MainActivity when tapped. On Android 8.0 and later, onCreate
 * registers the notification channel before messages are handled, and each notification is built
 * for that channel. The message's "id" data value becomes the notification id, and its "body"
 * value the text, shown expanded with BigTextStyle. New registration tokens are only logged.
 */
package kw.gov.dgca.met.kuwaitmet;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Must match between createNotificationChannel and the builder, since from Android 8.0 a
     * notification posted to an unregistered channel is not shown.
     */
    private static final String CHANNEL_ID = "KuwaitMet";
    private static final String CHANNEL_DESCRIPTION = "KuwaitMet Notification Channel";

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
    }

    /**
     * Relies on the version check in onCreate. Registering the same channel id on each service
     * start updates the existing channel instead of adding a second one.
     */
    private void createNotificationChannel() {
        // Create the NotificationChannel, only on API 26+ because
        // the NotificationChannel class is not available before that
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_DESCRIPTION,
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription(CHANNEL_DESCRIPTION);

            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("NOTIFICATION", "Got Notification !");

        Intent intent;
        PendingIntent pendingIntent;
        NotificationCompat.BigTextStyle bigTextStyle;

        // The payload must carry a numeric "id": a missing or non-numeric value makes parseInt
        // throw, and no notification is shown. Messages with the same id replace each other's
        // notification.
        int id = Integer.parseInt(remoteMessage.getData().get("id"));

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        bigTextStyle = new NotificationCompat.BigTextStyle();
        intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of
        // stacking a new one. A mutability flag is required from Android 12.
        pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The body is used both as the collapsed text and as the expanded big text; no title is
        // set.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentText(remoteMessage.getData().get("body"))
                .setSmallIcon(R.drawable.pw_notification)
                .setStyle(bigTextStyle.bigText(remoteMessage.getData().get("body")))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // hide the notification after its selected
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // From Android 13, without the notification permission the message is dropped silently
        // after the notification has been built. Earlier versions have no such permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Posting with an id already on screen replaces that notification rather than adding
        // another.
        notificationManager.notify(id, notification);
    }

    @Override
    public void onNewToken(@NonNull String s) {
        // The token is only written to the log.
        Log.d(TAG, "Refreshed token: " + s);
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }
}

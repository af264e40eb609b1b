/*
 * Handles Firebase Cloud Messaging traffic for the app. A message with a non-empty data payload is
 * forwarded as a call event on the EventBus, and one with a notification payload is shown as a
 * system notification that opens MainActivity. The two checks are independent, so a message
 * carrying both payloads takes both paths. Each refreshed registration token is stored in shared
 * preferences under "fcmToken".
 */
package com.brirolor.wirelesstalk.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.brirolor.code.utils.SharedPreUtils;
import com.brirolor.global.eventbus.EventAction;
import com.brirolor.global.eventbus.EventData;
import com.brirolor.wirelesstalk.R;
import com.brirolor.wirelesstalk.page.main.MainActivity;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class FCMService extends FirebaseMessagingService {

    private static final String TAG = "FCMService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            String projectName = data.get("projectName");
            String msgType = data.get("messageType");
            String homeId = data.get("id");
            String homeName = data.get("name");

            Log.d(TAG, "Message data EventBus start ");
            // The complete data map is attached to the event, so subscribers read keys such as
            // projectName, messageType, id and name from it themselves.
            EventBus.getDefault().post(new EventData<>(EventAction.call, data));
            Log.d(TAG, "Message data EventBus end ");
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // Only the body is passed on; the notification title is always the fixed text set in
            // sendNotification.
            sendNotification(remoteMessage.getNotification().getBody());
        }
    }


    private void scheduleJob() {
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token received");
        sendRegistrationToServer(token);
    }

    // Stores the token locally.
    private void sendRegistrationToServer(String token) {
        // Each new token overwrites the one stored before, so only the latest is kept.
        SharedPreUtils.setString("fcmToken",token);
    }
    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are cleared so that
        // activity comes to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE stops the receiver from altering the intent, and newer Android versions
        // require a mutability flag here.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_IMMUTABLE);

        String channelId = "fcm_default_channel";
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("FCM Message")
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }
        // The fixed notification id 0 means each new message replaces the previous notification
        // instead of stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}

/*
 * Receives push intents on a background worker thread and checks the message type that Google
 * Cloud Messaging reports. For an ordinary data message it posts a notification built from the
 * "message" extra. Send-error and deleted types are recognised but produce nothing. Tapping the
 * notification opens MainActivity, and the wakeful hand-off is completed at the end of every
 * intent.
 */
package web.fulltank.comm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

public class GcmIntentService extends IntentService
{
    public GcmIntentService()
    {
        // The name labels the worker thread that IntentService uses to run onHandleIntent, one
        // intent at a time.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        Log.d("FullTank-PushNotification", "push notification arrived..");
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty())
        {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
            {

            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
            {

            }
            // If it's a regular GCM message, create notification
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
            {
                Log.d("FullTank-PushNotification", "message string" + extras.toString());
                // Prefixing "" always yields a non-null String, so a missing "message" key shows
                // the text null instead of throwing.
                showNotification("" + extras.getString("message"), getApplicationContext());
            }
        }
        // This sits outside all the checks, so it runs for empty extras and ignored message types
        // alike and ends the wakeful hand-off for every delivered intent.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    public void showNotification(String message, Context context)
    {

        NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // With request code 0 and no flags, a matching PendingIntent that already exists is reused
        // rather than a new one being created.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(context).
        setSmallIcon(R.drawable.app_icon_2x).
        setContentTitle("Full Tank").
        setStyle(new NotificationCompat.BigTextStyle().bigText(message)).
        setContentText(message).
        setSound(defaultSound).
        setLights(Color.RED, 500, 500).
        setAutoCancel(true);

        mBuilder.setContentIntent(contentIntent);

        // The fixed id of 1 makes each new push replace the previous notification instead of
        // stacking beside it.
        notificationManager.notify(1, mBuilder.build());
    }
}

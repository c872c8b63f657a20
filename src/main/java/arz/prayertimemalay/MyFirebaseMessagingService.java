/*
 * Handles incoming push messages by acting on the data payload's "title" entry. Six command titles
 * only write a value into the "iHealth" preferences, which the widget and the rest of the app
 * read. Any other title is passed with its "text" to sendNotification, which builds a notification
 * with a custom layout. In sendNotification, special titles choose what a tap does (an update
 * prompt, a share chooser, a link) or rewrite the text per language; the rest open the settings
 * activity. Every notification is posted under one id.
 */
package arz.prayertimemalay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives messages from Firebase Cloud Messaging and turns their data payload into preference
 * writes or a notification.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
        // The whole dispatch sits in one try block. A message without a "title" data entry, a
        // malformed number or a missing separator throws, and the catch only prints the stack
        // trace, so such a message changes nothing.
        try
        {
            // Mode 0 is Context.MODE_PRIVATE. The same "iHealth" file is read by sendNotification
            // and by the widget.
            final SharedPreferences preferences = getApplicationContext().getSharedPreferences("iHealth", 0);
            SharedPreferences.Editor editor = preferences.edit();

            // SetFlag and ClearFlag store true or false under the key given in text, but SetFlag
            // "popvm" is ignored once that flag is stored as false. SetInt and SetLong take the
            // value from the first two characters and the key from index 3 on, so "15:abc" stores
            // 15 under "abc". SetText splits at the first "@#", so "key@#value" stores "value"
            // under "key". AdID_Adv stores the text unchanged. commit() writes before the method
            // returns.
            if (remoteMessage.getData().get("title").equals("AdID_Adv"))
            { editor.putString("AdID_Adv", remoteMessage.getData().get("text")); editor.commit(); }
            else if (remoteMessage.getData().get("title").equals("SetFlag"))
            { if(remoteMessage.getData().get("text").equals("popvm") && !preferences.getBoolean("popvm",true )) return; editor.putBoolean(remoteMessage.getData().get("text"), true); editor.commit(); }
            else if (remoteMessage.getData().get("title").equals("ClearFlag"))
            { editor.putBoolean(remoteMessage.getData().get("text"), false); editor.commit(); }
			else if (remoteMessage.getData().get("title").equals("SetInt"))
            { editor.putInt(remoteMessage.getData().get("text").substring(3), Integer.valueOf(remoteMessage.getData().get("text").substring(0,2))); editor.commit(); }
			else if (remoteMessage.getData().get("title").equals("SetLong"))
            { editor.putLong(remoteMessage.getData().get("text").substring(3), Integer.valueOf(remoteMessage.getData().get("text").substring(0,2))); editor.commit(); }
            else if (remoteMessage.getData().get("title").equals("SetText"))
            { editor.putString(remoteMessage.getData().get("text").substring(0,remoteMessage.getData().get("text").indexOf("@#")),
			remoteMessage.getData().get("text").substring(remoteMessage.getData().get("text").indexOf("@#")+2)); editor.commit(); }
            else
                sendNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("text"));
        }
        catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * Builds and posts one notification, with the tap target and the text chosen by the title.
     */
    private void sendNotification(String title, String msg)
    {
        final SharedPreferences preferences = getApplicationContext().getSharedPreferences("iHealth", 0);

        // An empty title posts nothing. A null title throws here, and the catch in
        // onMessageReceived absorbs it.
        if(title.equals("")) return;
        Context applicationContext = getApplicationContext();
        Intent intent = new Intent(applicationContext, PrayerTimeSetting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This is the default tap target, the settings activity. The special-title branches below
        // replace it.
        PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext,0,intent, PendingIntent.FLAG_UPDATE_CURRENT);


        final RemoteViews remoteViews;
        // The language index selects text from the Texts arrays. Indices where lng%9 == 1 (1, 10,
        // …) get the notifya layout and, further down, their own labels.
        final int lng = preferences.getInt("language",0);
        String link = "";
        if(lng%9 == 1) remoteViews = new RemoteViews(applicationContext.getPackageName(), R.layout.notifya);
        else remoteViews = new RemoteViews(applicationContext.getPackageName(), R.layout.notify);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Channels exist only from Android O on. The channel is created again on every call;
        // repeating the same id is accepted by the platform, and the existing channel keeps its
        // importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("arz.prayertimemalay.2", "Channel two", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true); notificationChannel.setLightColor(Color.RED); notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC); NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The builder takes the channel id on every version; older versions ignore it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(applicationContext, "arz.prayertimemalay.2");
        notificationBuilder.setSmallIcon(R.drawable.ic_stm);
        notificationBuilder.setColor(0xff222222);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setAutoCancel(true);


        // The version number is read from msg characters 3 to 5. "ver3.1" gives "3.1", which is
        // above 2.9, so it is stored as "update-v" and the notification opens the store page.
        // "ver2.5" returns with nothing posted.
        if(title.equals("ServerPTApp"))
        {
            String up = msg.subSequence(3, 6).toString();
            if(!(Float.parseFloat(up)>2.9f)) return;
            preferences.edit().putFloat("update-v", Float.parseFloat(up)).commit();
            title = Texts.tupdate[lng];
            Uri uriUrl = Uri.parse("http://play.google.com/store/apps/details?id=arz.prayertimemalay");
            pendingIntent = PendingIntent.getActivity(this, 4, new Intent(Intent.ACTION_VIEW, uriUrl), PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        else if(title.equals("ServerPTShare"))
        {
            // The incoming text is replaced by a localised share text. A tap opens a chooser
            // labelled "Share Using" for language 0 and "Menggunakan" for other indices,
            // overridden by its own string when lng%9 == 1.
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            msg = Texts.admsg[lng*6+3];
            sharingIntent.setType("text/*"); sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hi, Try this App:\n"+ "http://play.google.com/store/apps/details?id=arz.prayertimemalay");
            String str = "Share Using"; if(lng != 0) str = "Menggunakan"; if(lng%9 == 1) str = "\u0628\u0627\u0633\u062a\u062e\u062f\u0627\u0645";
            title = "\u062c\u0632\u0627\u0643 \u0627\u0644\u0644\u0647 \u062e\u064a\u0631";
            pendingIntent = PendingIntent.getActivity(this, 4, Intent.createChooser(sharingIntent,str), PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        else if(title.contains("ServerPTLink"))
        {
            // msg must hold "Msg@" before "Link@". "NewsMsg@Read moreLink@<url>" gives the title
            // "News", the text "Read more" and the link "<url>". If a marker is missing, indexOf
            // returns -1 and substring throws.
            title = msg.substring(0, msg.indexOf("Msg@"));
            link = msg.substring(msg.indexOf("Link@")+5);
            msg = msg.substring(msg.indexOf("Msg@")+4, msg.indexOf("Link@"));
            Intent it;
            it = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            if(link.contains("fb://")) try { getPackageManager().getPackageInfo("com.facebook.katana", 0);
            it = new Intent(Intent.ACTION_VIEW, Uri.parse(link));}
            catch (Exception e) { it = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/"+link.substring(10))); }
            // Request codes 0, 4 and 5 keep the default, update/share and link PendingIntents
            // apart. FLAG_UPDATE_CURRENT updates an earlier one that has the same code.
            pendingIntent = PendingIntent.getActivity(this, 5, it, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        else
        {
            // ServerPTMsg and all ordinary titles take this branch, so a tap opens the settings
            // activity.
            pendingIntent = PendingIntent.getActivity(applicationContext,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
        }
        if(title.equals("ServerPTMsg"))
        {
            title = "\u0628\u0650\u0633\u0652\u0645\u0650 \u0627\u0644\u0644\u0647\u0650 \u0627\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u0670\u0646\u0650 \u0627\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0652\u0645\u0650";
            // Per-language text follows "@#" plus the language index, both skipped. For indices
            // below 2, the text is cut at the next "@#".
            if(msg.contains("@#")) { msg = msg.substring(msg.indexOf("@#" + lng)+("@#" + lng).length()); if(lng<2) msg = msg.substring(0, msg.indexOf("@#"));}
        }
        // The same title and text fill both the custom layout and the standard fields, so either
        // view shows them.
        remoteViews.setTextViewText(R.id.nottitle, title); remoteViews.setTextViewText(R.id.nottext, msg);
        notificationBuilder.setContentTitle(title); notificationBuilder.setContentText(msg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            remoteViews.setViewVisibility(R.id.stop, View.GONE);
            if (msg.contains("\n")) notificationBuilder.setCustomBigContentView(remoteViews);
            if (link.contains("fb://")) {
                notificationBuilder.setCustomBigContentView(remoteViews);
                remoteViews.setInt(R.id.enla, "setImageResource", R.drawable.makkahls);
                remoteViews.setInt(R.id.noticon, "setImageResource", R.drawable.fb);
                remoteViews.setInt(R.id.cnt, "setBackgroundColor", 0x77ffffff);
            }
            notificationBuilder.setContent(remoteViews);
        }
        NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification uses id 99, so a new one replaces any that is still showing instead
        // of stacking.
        notificationManager.notify(99 , notificationBuilder.build() /*Notification ID*/);
    }

}

/*
 * Home-screen widget provider that shows the day's prayer times and colours the current prayer's
 * row by how far through its period the clock is. It reads the times from a comma-separated string
 * in the "iHealth" preferences, or computes them from the stored coordinates. It also keeps a
 * marked, pending or missed state for each prayer. Every path ends in updateAppWidget: onUpdate
 * calls it once per instance, and onReceive first applies a tap action to the preferences and then
 * refreshes all instances. Static arrays and the static preferences handle are shared by the
 * update pass, etoa and notifyazan, and slot states are reloaded from and saved to the keys
 * St0..St7 on each update.
 */
package arz.prayertimemalay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class VerPrayertimebig extends AppWidgetProvider {
    /**
     * One flag per prayer, reloaded on every update; true shows the sound icon on the matching
     * notid view, false the muted one.
     */
    static boolean notifyset[]={false,false,false,false,false,false};
    /**
     * Time strings in "hh.mm am" form. Slots 0 and 2-5 are shown, slot 1 holds the second field,
     * and slots 6-8 repeat Fajr, so slot i+1 always gives the end of slot i's period.
     */
    static String PrayerNm[]={"","","","","","","","",""};
    /**
     * Per-slot state: 0 none, 1 tapped but unresolved, 2 marked while its period was open (green),
     * 3 period ended without being marked in time (red).
     */
    static int Prayerst[]={0,0,0,0,0,0,0,0};
    /**
     * Reassigned on each update and receive; etoa reads it, so it must be set before etoa runs.
     */
    static SharedPreferences preferences;
    /**
     * Eight row backgrounds, picked by "backg", which onReceive advances modulo 8.
     */
    static int backg[]={ R.drawable.clasi4,R.drawable.clasi10,R.drawable.clasi2,R.drawable.clasi3,
            R.drawable.clasi11,R.drawable.clasi5,R.drawable.clasi9,R.drawable.clasi12};
    /**
     * Row ids per slot; slots 1 and 6 have none, and the time loop skips them.
     */
    static int Prayerid[]={ R.id.Fajr,0,R.id.Dhuhr,R.id.Asr,R.id.Magrib,R.id.Isha,0,R.id.Tahjud};
    /**
     * Ten whole-widget backgrounds, picked by "backmg", which onReceive advances modulo 10.
     */
    static int backtan[]={R.drawable.kaaba,R.drawable.kubba, R.drawable.orangels,R.drawable.yelowls,
            R.drawable.makkahls,R.drawable.purplels,R.drawable.bluels,
            R.drawable.clearday,R.drawable.dayls,R.drawable.redls};
    /**
     * Status icon per slot; tapping it marks the prayer. Indexes match Prayerid.
     */
    static int Prayerbid[]={ R.id.Fajr1,0,R.id.Dhuhr1,R.id.Asr1,R.id.Magrib1,R.id.Isha1,0,R.id.Tahjud1};
    /**
     * Sound toggle icons in display order, indexed like notifyset rather than by slot.
     */
    static int notid[]={ R.id.Fajr2,R.id.Dhuhr2,R.id.Asr2,R.id.Magrib2,R.id.Isha2,R.id.Tahjud2};

    /**
     * Text lookups use lang*6 for names, lang*9 for status names and month+12*lang for months;
     * lang%9==1 switches word order and the am/pm markers.
     */
    static int lang=0;
    static NotificationManager mNotificationManager=null;
    /**
     * False only while handling an "updatewidget" broadcast, so a refresh triggered by a sibling
     * provider is not echoed back to it.
     */
    static boolean self=true;
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    /**
     * Rebuilds one instance: it reads settings and states, parses today's times, finds the current
     * period, then saves states, wires the taps and pushes the views. Times are compared as hh.mm
     * read as a decimal, so 5:12 am is 5.12; this orders correctly within a day even though it is
     * not a fraction of an hour.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.ver_prayertimebig);
        preferences=context.getSharedPreferences("iHealth",Context.MODE_PRIVATE);
        lang=  preferences.getInt("language",0);
        views.setInt(R.id.date, "setBackgroundResource",backg[preferences.getInt("backg", 0)]);
        views.setInt(R.id.sts, "setBackgroundResource",backg[preferences.getInt("backg", 0)]);
        views.setInt(R.id.backt, "setBackgroundResource",backtan[preferences.getInt("backmg", 0)]);
        views.setTextViewText( R.id.hrs,preferences.getBoolean("24hrs",false)?"24":"12");

        // Shows "X" when prayer warnings are off; tapping this view toggles "prwarn", not the
        // language.
        views.setTextViewText( R.id.lang,preferences.getBoolean("prwarn",true)?"  ":"X");
        for(int i=0;i<6;i++){
            // The keys are the first six entries of Texts.setname1, so the stored flags do not
            // change with the display language.
            notifyset[i]=preferences.getBoolean( Texts.setname1[i],false);
            if(notifyset[i]) views.setInt( notid[i], "setImageResource", R.drawable.sound);
            else views.setInt( notid[i], "setImageResource", R.drawable.nosound);
        }
        // Picks up taps that onReceive saved before the loop below resolves them.
        for (int i = 0; i < 8; i++) Prayerst[i] = preferences.getInt("St"+i,0);

        Calendar cal = Calendar.getInstance();
        views.setTextViewText(R.id.date,cal.get(Calendar.YEAR)+" "+ Texts.mons[cal.get(Calendar.MONTH)+12*preferences.getInt("language",0)]+" "+cal.get(Calendar.DAY_OF_MONTH));

        String today=preferences.getString("prayer_time", "");
        // The stored string is used only if it is non-empty and has a colon and a comma after
        // position 0. Otherwise times are computed from the saved coordinates, with fixed defaults
        // when none are saved.
        if(today.equals("")||(today.indexOf(":")<1)||(today.indexOf(",")<1)){
            Double latitude = Double.valueOf(preferences.getString("Latitude", "24.4683"));
            Double longitude  = Double.valueOf(preferences.getString("Longitude", "39.6108"));
            today=PrayTime.main(context,Calendar.getInstance(),latitude, longitude);
        }

        // Still unusable after computing, so the widget shows a notice and opens the settings
        // activity.
        if(today.equals("")||(today.indexOf(":")<1)||(today.indexOf(",")<1)) {
            views.setTextViewText(R.id.sts, "no data, open application first");
            Intent intea = new Intent(context, PrayerTimeSetting.class);
            intea.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intea);
        } else {

            // Each field is read as "hh:mm am" or "hh:mm pm". At least five commas are needed, or
            // indexOf returns -1 and substring throws. The PrayerNm copy swaps ':' for '.' so the
            // time can be parsed as a number later.
            PrayerNm[0] = today.substring(0, today.indexOf(","));
            PrayerNm[0] = PrayerNm[0].replace(":", ".");
            views.setTextViewText(R.id.Fajr, Texts.setname1[lang * 6] + "\n" + etoa(today.substring(0, today.indexOf(","))));

            // The second field goes into slot 1 only to mark the end of Fajr's period; it gets no
            // row.
            today = today.substring(today.indexOf(",") + 1);
            PrayerNm[1] = today.substring(0, today.indexOf(","));
            PrayerNm[1] = PrayerNm[1].replace(":", ".");
            today = today.substring(today.indexOf(",") + 1);
            PrayerNm[2] = today.substring(0, today.indexOf(","));
            PrayerNm[2] = PrayerNm[2].replace(":", ".");
            views.setTextViewText(R.id.Dhuhr, Texts.setname1[lang * 6 + 1] + "\n" + etoa(today.substring(0, today.indexOf(","))));

            today = today.substring(today.indexOf(",") + 1);
            PrayerNm[3] = today.substring(0, today.indexOf(","));
            PrayerNm[3] = PrayerNm[3].replace(":", ".");
            views.setTextViewText(R.id.Asr, Texts.setname1[lang * 6 + 2] + "\n" + etoa(today.substring(0, today.indexOf(","))));

            today = today.substring(today.indexOf(",") + 1);
            PrayerNm[4] = today.substring(0, today.indexOf(","));
            PrayerNm[4] = PrayerNm[4].replace(":", ".");
            views.setTextViewText(R.id.Magrib, Texts.setname1[lang * 6 + 3] + "\n" + etoa(today.substring(0, today.indexOf(","))));

            // Skips the sixth field if a sixth comma follows it. Isha then gets the seventh field
            // onward; without that comma it gets the sixth field.
            today = today.substring(today.indexOf(",") + 1);
            today = today.substring(today.indexOf(",") + 1);
            PrayerNm[5] = today;
            PrayerNm[5] = PrayerNm[5].replace(":", ".");
            views.setTextViewText(R.id.Isha, Texts.setname1[lang * 6 + 4] + "\n" + etoa(today));

            // Slot 6 ends Isha, slot 7 is Tahajud's base time, and slot 8 ends Tahajud.
            PrayerNm[7] = PrayerNm[0];
            PrayerNm[6] = PrayerNm[0];
            PrayerNm[8] = PrayerNm[0];
            // Shows the Tahajud name, then Fajr's name followed by the signed minute offset, e.g.
            // "-30" by default.
            views.setTextViewText(R.id.Tahjud, Texts.setname1[lang * 6 + 5] + "\n" + Texts.setname1[lang * 6] + preferences.getInt("Tahajud+", -30));

            views.setInt(Prayerbid[6], "setImageResource", R.drawable.blackc);


            for (int i = 0; i < 8; i++) {
                if (i == 1|| i == 6) continue;
                // Minutes are zero-padded so 9:05 reads 9.05, not 9.5.
                Double cl = Double.valueOf("" + cal.get(Calendar.HOUR_OF_DAY) + "." + (cal.get(Calendar.MINUTE) < 10 ? "0" : "") + cal.get(Calendar.MINUTE));
                // Relies on the fixed layout: characters 0-4 are hh.mm and 6-7 are am/pm, and pm
                // adds 12.
                Double st = Double.valueOf(PrayerNm[i].substring(0, 5)) + (PrayerNm[i].substring(6, 8).equals("pm") ? 12 : 0);
                Double en = Double.valueOf(PrayerNm[i + 1].substring(0, 5)) + (PrayerNm[i + 1].substring(6, 8).equals("pm") ? 12 : 0);

                // Corrects the 12 o'clock hours. 12:30 am reads 12.30 and drops to 0.30, while
                // 12:30 pm reads 24.30 and the next step brings it back to 12.30.
                st = st - (st >= 12 && st < 13 ? 12 : 0);
                en = en - (en >= 12 && en < 13 ? 12 : 0);
                st = st - (st >= 24 ? 12 : 0);
                en = en - (en >= 24 ? 12 : 0);
                // Anything earlier than Fajr is pushed past 24, so the day runs from Fajr to the
                // next Fajr; at 1:15 am with Fajr at 5.12, the clock becomes 25.15.
                cl = cl + (cl < (Double.valueOf(PrayerNm[0].substring(0, 5)) + (PrayerNm[0].substring(6, 8).equals("pm") ? 12 : 0)) ? 24 : 0);
                st = st + (st < (Double.valueOf(PrayerNm[0].substring(0, 5)) + (PrayerNm[0].substring(6, 8).equals("pm") ? 12 : 0)) ? 24 : 0);
                en = en + (en < (Double.valueOf(PrayerNm[0].substring(0, 5)) + (PrayerNm[0].substring(6, 8).equals("pm") ? 12 : 0)) ? 24 : 0);

                // Tahajud starts at Fajr plus the offset. For 05:12 am with -30, 5*60+12-30 = 282
                // minutes, which becomes 4.42 and then 28.42, placing it late in the Fajr-to-Fajr
                // day.
                if (i == 7) {
                    st = (Double.valueOf(PrayerNm[i].substring(0, 3)) + (PrayerNm[i].substring(6, 8).equals("pm") ? 12 : 0)) * 60 + Double.valueOf(PrayerNm[i].substring(3, 5))
                            + preferences.getInt("Tahajud+", -30);
                    st = (st.intValue() % 60) / 100.0 + st.intValue() / 60 + 24;
                }

                // These periods end at the next day's Fajr, so an end read as 5.12 becomes 29.12.
                // Isha therefore overlaps Tahajud, and Tahajud's status text wins because it is
                // written last.
                if (i == 7 || i == 5) {
                    en = en + 24;
                }

                // Default look for a slot that is not current: a plain icon on a translucent dark
                // row.
                views.setInt(Prayerbid[i], "setImageResource", R.drawable.blackcn);
                views.setInt(Prayerid[i], "setBackgroundColor", 0x55000000);

                // Only slots whose period has begun are changed. A tap made before the period
                // starts keeps state 1 until then.
                if (st <= cl) {

                    // A pending tap resolves to done if the period is still open, or to missed if
                    // it has closed.
                    if (Prayerst[i] == 1 && en > cl) Prayerst[i] = 2;
                    else if (Prayerst[i] == 1 && en <= cl) Prayerst[i] = 3;

                    if (en > cl) {
                        // With Fajr current and Asr's state nonzero, Fajr's own state is cleared
                        // too; together with the loop below, this resets the previous day's marks.
                        if (i == 0 && Prayerst[3] > 0) Prayerst[i] = 0;
                        // The i < 6 test never changes inside this loop, so it only stops Tahajud
                        // from clearing anything. Isha leaves slot 7 alone because their periods
                        // overlap.
                        for (int z = i + 1; i < 6 && z < 8; z++) {
                            if (i == 5 && z == 7) continue;
                            Prayerst[z] = 0;
                        }
                        // progress through the current period, scaled to 60..219
                        int prc = (int) ((PrayerStatus.hours(cl) - PrayerStatus.hours(st)) / (PrayerStatus.hours(en) - PrayerStatus.hours(st)) * 159) + 60;
                        if(Prayerst[i]!=2) {
                            views.setTextViewText(R.id.sts, Texts.Prayertg[lang * 9 + i] + " " + Texts.tpt[lang]);
                            if(lang%9==1)
                                views.setTextViewText(R.id.sts,  Texts.tpt[lang] + " " + Texts.Prayertg[lang * 9 + i]);
                            // Fires past about a third of the period ((110-60)/159). The name
                            // index skips slot 1: prayers 0,2,3,4,5,7 map to names 0..5. It repeats
                            // on every update until the prayer is marked done; notification id 1
                            // replaces the previous one.
                            if (prc > 110 && preferences.getBoolean("prwarn", true)) notifyazan(context, lang * 6 + (i < 2 ? i : i == 7 ? 5 : (i - 1)));
                        }
                        // The row shifts from green to red as the period passes. At prc 60 it is
                        // red 60 and green 169; at prc 219 it is red 219 and green 10. Blue is
                        // zero and the colour is opaque.
                        int col = (prc << 16) | ((229 - prc) << 8) | 0xff000000;
                        views.setInt(Prayerid[i], "setBackgroundColor", col);
                        views.setInt(Prayerbid[i], "setImageResource", R.drawable.blackc);
                    } else {
                        // A period that ended unmarked turns red and becomes missed; a marked one
                        // keeps state 2 and is painted green below.
                        if (Prayerst[i] != 2) {
                            views.setInt(Prayerbid[i], "setImageResource", R.drawable.redc);
                            Prayerst[i] = 3;

                            views.setTextViewText(R.id.sts, "");
                            views.setInt(Prayerid[i], "setBackgroundColor", 0x55000000);
                        }
                    }
                }
                // Checked even when the period has not started, so any slot in state 2 shows green
                // with no status text.
                if (Prayerst[i] == 2) {
                    views.setInt(Prayerbid[i], "setImageResource", R.drawable.greenc);
                    views.setTextViewText(R.id.sts, "");
                }

            }
        }

        // Saves the resolutions and resets made above, so the next update and onReceive start from
        // them.
        SharedPreferences.Editor editor=preferences.edit();
        for (int i=0;i<8;i++) {
            editor.putInt("St"+i,Prayerst[i]);
        }
        editor.commit();

        // Reused for every broadcast with only the action changed. Because the actions differ,
        // each PendingIntent stays separate despite the shared request code, and
        // FLAG_CANCEL_CURRENT replaces only the one with the same action.
        Intent intent2 = new Intent(context, VerPrayertimebig.class);

        Intent intent = new Intent(context, PrayerTimeSetting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        for(int z=0;z<8;z++) {

            views.setOnClickPendingIntent(Prayerid[z], pendingIntent);

            // The slot index is the action's last character, which onReceive parses back.
            intent2.setAction("updatewidgeup"+z);
            PendingIntent pendingIntentb = PendingIntent.getBroadcast(context, appWidgetId, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent( Prayerbid[z], pendingIntentb);
        }
        for(int z=0;z<6;z++) {
            intent2.setAction("updatewidgeset"+z);
            PendingIntent pendingIntentside = PendingIntent.getBroadcast(context, appWidgetId, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent( notid[z], pendingIntentside);
        }
        intent2.setAction("updatewidgelang");
        PendingIntent pendingIntentlang = PendingIntent.getBroadcast(context, appWidgetId, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent( R.id.lang, pendingIntentlang);
        intent2.setAction("updatewidgebackg");
        PendingIntent pendingIntentbackg = PendingIntent.getBroadcast(context, appWidgetId, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent( R.id.backg, pendingIntentbackg);
        intent2.setAction("updatewidgebackmg");
        PendingIntent pendingIntentbackmg = PendingIntent.getBroadcast(context, appWidgetId, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent( R.id.backmg, pendingIntentbackmg);
        intent2.setAction("updatewidge24");
        PendingIntent pendingIntent24 = PendingIntent.getBroadcast(context, appWidgetId, intent2, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent( R.id.hrs, pendingIntent24);

        // Asks the other two providers to refresh as well.
        if(self){
            Intent intent0 = new Intent(context, PrayerStatus.class);
            intent0.setAction("updatewidget");
            PendingIntent pendingIntent0 = PendingIntent.getBroadcast(context,0, intent0, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                pendingIntent0.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            Intent intent0b = new Intent(context, VerPrayertime.class);
            intent0b.setAction("updatewidget");
            PendingIntent pendingIntent0b = PendingIntent.getBroadcast(context,0, intent0b, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                pendingIntent0b.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        // None of the view changes above appear until this call.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onReceive(Context context,Intent intent) {
        preferences=context.getSharedPreferences("iHealth",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=  preferences.edit();

        if (intent.getAction()==null) return;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        String action = intent.getAction();
        // Cancels the notification that notifyazan posts under id 1, without refreshing the
        // widget.
        if (action.contains("stopnotify")) {
            mNotificationManager =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(1);
            return;
        }

        if ("updatewidget".equals(intent.getAction()))self=false; else self=true;

        if (action.contains("updatewidgeup")) {
            // Reads a single digit, so only indexes 0-7 work.
            int indx = Integer.valueOf(action.substring(action.length() - 1, action.length()));
            Prayerst[indx] = preferences.getInt("St"+indx,0);
            // Sets the slot to pending (1) unless it is already done (2); the refresh below
            // resolves 1 into 2 or 3.
            Prayerst[indx]=(Prayerst[indx]!=2?1:2);
            editor.putInt("St"+indx, Prayerst[indx]);
            editor.commit();
        }

        if (action.contains("updatewidgeset")) {
            int indx = Integer.valueOf(action.substring(action.length() - 1, action.length()));
            // Toggles the stored preference, which outlives the process.
            editor.putBoolean( Texts.setname1[indx], !preferences.getBoolean(Texts.setname1[indx], false));
            editor.commit();
        }

        if (action.contains("updatewidgelang")) {
            editor.putBoolean("prwarn", !preferences.getBoolean("prwarn",true));
            editor.commit();
        }
        if (action.contains("updatewidgebackg")) {
            editor.putInt("backg", ( preferences.getInt("backg", 0)+1)%8);
            editor.commit();
        }
        if (action.contains("updatewidgebackmg")) {
            editor.putInt("backmg", ( preferences.getInt("backmg", 0)+1)%10);
            editor.commit();
        }
        if (action.contains("updatewidge24")) {
            editor.putBoolean("24hrs", !preferences.getBoolean("24hrs",false));
            editor.commit();
        }
        ComponentName thisWidget = new ComponentName(context, VerPrayertimebig.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        // Refreshes every instance of this widget, not only the one tapped.
        onUpdate(context, appWidgetManager, appWidgetIds);
    }



    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int ne = 0; ne < N; ne++) {

        }
    }
    /**
     * Formats a "hh:mm am/pm" time for display. In 24-hour mode pm adds 12, and the 12 o'clock
     * hours are corrected: 12 am becomes (12+12)%24 = 0 and 12 pm becomes (24+12)%24 = 12, giving
     * "00:30" or "12:30".
     */
    public static String etoa(String in){
        String out=in;
        if(preferences.getBoolean("24hrs",false)){
           int hr=Integer.valueOf(out.substring(0,2)),mn=Integer.valueOf(out.substring(3,5));
           hr+=(out.contains("pm")?12:0);
           if(hr%12==0){
               hr=(hr+12)%24;
           }
           out=(hr<10?"0":"")+hr+":"+(mn<10?"0":"")+mn;
        }
        // Does nothing after a 24-hour conversion, since no am/pm is left to replace.
        if(preferences.getInt("language",0)%9==1)  out=out.replace("am","ص").replace("pm","م");
        return out;
    }
    /**
     * Posts the prayer notification for name index numb, which is lang*6 plus 0-5. Its stop button
     * broadcasts stopnotify to this class, and the fixed id 1 makes each call replace the last one
     * instead of stacking.
     */
    public static void notifyazan(Context context, int numb){
        Intent intent = new Intent(context, VerPrayertimebig.class);
        intent.setAction("stopnotify");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent2 = new Intent(context, PrayerTimeSetting.class);
        intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code numb+1 keeps one activity PendingIntent per name index apart from the
        // others.
        PendingIntent pendingIntent2= PendingIntent.getActivity(context, numb+1, intent2, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        RemoteViews expandedView = new RemoteViews(context.getPackageName(), (lang%9==1?R.layout.notifya:R.layout.notify));
        expandedView.setInt(R.id.notify, "setBackgroundColor", 0xffff5555);
        expandedView.setTextViewText(R.id.nottitle,Texts.setname1[numb]+" "+Texts.tpt[lang]);
        if(lang==1)
        expandedView.setTextViewText(R.id.nottitle,Texts.tpt[lang]+" "+Texts.setname1[numb]);

        expandedView.setTextViewText(R.id.nottext,Texts.tpmsg[lang]);
        expandedView.setOnClickPendingIntent( R.id.stop, pendingIntent);
        // Channels exist only from Android O; registering the same id again does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel= new NotificationChannel("arz.prayertimemalay", "Channel One", NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
        // Uses the same channel id that was registered above.
        NotificationCompat.Builder builder =new NotificationCompat.Builder(context, "arz.prayertimemalay");

        builder.setSmallIcon(R.drawable.ic_st);
            builder.setColor(Color.WHITE);
            builder.setSound(alarmSound);
            builder.setContentTitle(Texts.setname1[numb]+" "+Texts.tpt[lang]);
            if(lang==1)
                builder.setContentTitle(Texts.tpt[lang]+" "+Texts.setname1[numb]);
            builder.setContentText(Texts.tpmsg[lang]);
            builder.setContentIntent(pendingIntent);
        // On these versions the custom view replaces the standard layout, and tapping the
        // notification opens settings instead of sending stopnotify.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder.setContent(expandedView);

            builder.setCustomBigContentView(expandedView);
            builder.setContentIntent(pendingIntent2);
        }


        mNotificationManager =  (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify( 1, builder.build());

    }

}

/*
 * Drives a home-screen widget that shows five prayer times, colours the period now running, and
 * tracks a state and a sound toggle for each prayer. Taps come back as broadcasts whose action
 * ends in an index. onReceive stores the change in the "iHealth" preferences, then refreshes every
 * instance through onUpdate and updateAppWidget. Per-prayer states live in static arrays and are
 * saved as St0 to St5, so they outlast the process. updateAppWidget loads preferences before etoa
 * uses them, and when self is set it also sends "updatewidget" to two other widget classes.
 */
package arz.prayertimemalay;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import java.util.Calendar;

public class PrayerStatus extends AppWidgetProvider
{
    /**
     * These static fields are shared by every instance and by the static helpers. preferences must
     * be assigned by updateAppWidget or onReceive before etoa runs.
     */
    static SharedPreferences preferences;
    static boolean[] notifyset = new boolean[] {false,false,false,false,false};
    /**
     * There are seven slots. Slots 0 to 5 hold parsed times in "hh.mm xm" form. Slot 6 copies slot
     * 0 so that the last period has an end.
     */
    static String[] PrayerNm = new String[] { "", "", "","","","","" };
    /**
     * Per-prayer states are saved as St0 to St5. A tap sets 1. An update turns 1 into 2 if the
     * period is still running, or into 3 if it has ended. 3 is also set when a period ends while
     * not in state 2, and 0 means reset.
     */
    static int[] Prayerst = new int[] { 0,0,0,0,0,0 };
    /**
     * Index 1 holds 0 because the second time has no row. The status loop skips that index.
     */
    static int[] Prayerid = new int[] { R.id.Fajr,0,R.id.Dhuhr,R.id.Asr, R.id.Magrib, R.id.Isha};
    static int[] Prayerbid = new int[] { R.id.Fajr1,0,R.id.Dhuhr1,R.id.Asr1, R.id.Magrib1, R.id.Isha1};
    /**
     * Sound icons are indexed 0 to 4 with no gap, unlike the arrays above.
     */
    static int[] notid = new int[] { R.id.Fajr2,R.id.Dhuhr2,R.id.Asr2, R.id.Magrib2, R.id.Isha2};
    /**
     * self is cleared when this provider receives "updatewidget", so that refresh does not send
     * broadcasts to the other two widget classes again.
     */
    static boolean self = true;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds)            updateAppWidget(context, appWidgetManager, appWidgetId);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        for (int id: appWidgetIds) { }
    }

    @Override
    public void onEnabled(Context context) { }

    @Override
    public void onDisabled(Context context) {    }

    /**
     * Rebuilds one instance in this order: read settings and states, parse the times, colour the
     * current period, save the states, attach tap handlers, push the views. The save has to follow
     * the loop because the loop moves states on.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.prayer_status);
        preferences = context.getSharedPreferences("iHealth", 0);
        final int lng = preferences.getInt("language",  0);

        for(int i=0; i<5; i++)
        {
            // The keys are the first five entries of Texts.setname2 for every language. The labels
            // below use the offset lng*5.
            notifyset[i] = preferences.getBoolean(Texts.setname2[i], false);
            if(notifyset[i]) remoteViews.setInt(notid[i], "setImageResource", R.drawable.sound);
            else remoteViews.setInt(notid[i], "setImageResource", R.drawable.nosound);
        }

        for(int i=0; i<6; i++) Prayerst[i] = preferences.getInt("St"+i, 0);

        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH runs from 0 to 11, and each language has a block of twelve names.
        // Language 1 in March reads mons[14].
        remoteViews.setTextViewText(R.id.date, cal.get(Calendar.YEAR)+" "+Texts.mons[preferences.getInt("language",0)*12+ cal.get(Calendar.MONTH)]
                +" "+cal.get(Calendar.DAY_OF_MONTH));
        String prtime = preferences.getString("prayer_time", "");
        // A stored string is used only if it is non-empty and both ':' and ',' appear after its
        // first character. Otherwise the times are computed from the stored coordinates, or from
        // these defaults when none are stored.
        if(prtime.equals("") || prtime.indexOf(":")<1 || prtime.indexOf(",")<1)
        {
            Double latitude = Double.valueOf(preferences.getString("Latitude","24.4683"));
            Double longitude = Double.valueOf(preferences.getString("Longitude","39.6108"));
            prtime = PrayTime.main(context, Calendar.getInstance(), latitude, longitude);
        }
         // The string has seven comma-separated fields like "05:42 am". Field 1 is kept but not
         // shown, field 5 is skipped, and field 6 fills slot 5. Each field needs a two-digit hour
         // and a space before am/pm, because later code reads characters 0–4 and 6–7.
         if(!prtime.equals("") && prtime.indexOf(":")>0 && prtime.indexOf(",")>0)
        {
            PrayerNm[0] = prtime.substring(0, prtime.indexOf(","));  PrayerNm[0] = PrayerNm[0].replace(":",".");
            remoteViews.setTextViewText(R.id.Fajr, Texts.setname2[0+lng*5]+"\n"+etoa(prtime.substring(0, prtime.indexOf(","))) );
            prtime = prtime.substring( prtime.indexOf(",") + 1 );
            PrayerNm[1] = prtime.substring(0, prtime.indexOf(",")); PrayerNm[1] = PrayerNm[1].replace(":",".");
            prtime = prtime.substring( prtime.indexOf(",") + 1 );
            PrayerNm[2] = prtime.substring(0, prtime.indexOf(",")); PrayerNm[2] = PrayerNm[2].replace(":",".");
            remoteViews.setTextViewText(R.id.Dhuhr, Texts.setname2[1+lng*5]+"\n"+etoa(prtime.substring(0, prtime.indexOf(","))) );
            prtime = prtime.substring( prtime.indexOf(",") + 1 );
            PrayerNm[3] = prtime.substring(0, prtime.indexOf(",")); PrayerNm[3] = PrayerNm[3].replace(":",".");
            remoteViews.setTextViewText(R.id.Asr, Texts.setname2[2+lng*5]+"\n"+etoa(prtime.substring(0, prtime.indexOf(","))) );
            prtime = prtime.substring( prtime.indexOf(",") + 1 );
            PrayerNm[4] = prtime.substring(0, prtime.indexOf(",")); PrayerNm[4] = PrayerNm[4].replace(":",".");
            remoteViews.setTextViewText(R.id.Magrib, Texts.setname2[3+lng*5]+"\n"+etoa(prtime.substring(0, prtime.indexOf(","))) );
            prtime = prtime.substring( prtime.indexOf(",") + 1 );
            prtime = prtime.substring( prtime.indexOf(",") + 1 );
            PrayerNm[5] = prtime; PrayerNm[5] = PrayerNm[5].replace(":",".");
            remoteViews.setTextViewText(R.id.Isha, Texts.setname2[4+lng*5]+"\n"+etoa(prtime) );

            PrayerNm[6] = PrayerNm[0];
            // Slot 1 serves only as the end of period 0, and slot 6 only as the end of period 5.
            for (int i=0; i<=5; i++)
            {
                if(i==1 || i==6) continue;

                // The current time is written as hour.minute, with minutes zero-padded so 14:05
                // reads 14.05 rather than 14.5.
                Double cur = Double.valueOf(cal.get(Calendar.HOUR_OF_DAY)+"."+(cal.get(Calendar.MINUTE)<10?"0":"")+cal.get(Calendar.MINUTE));
                Double strt = Double.valueOf(PrayerNm[i].substring(0,5)) + (PrayerNm[i].substring(6, 8).equals("pm") ? 12 : 0);
                Double end = Double.valueOf(PrayerNm[i+1].substring(0,5)) + (PrayerNm[i+1].substring(6, 8).equals("pm") ? 12 : 0);
                // These lines fix midnight and noon. "12.10 am" gives 12.10, which moves to 0.10.
                // "12.15 pm" gives 24.15, which moves back to 12.15.
                strt -= (strt >=12 && strt< 13)?12:0; end -= (end >=12 && end< 13)?12:0;
                strt = strt-(strt>=24?12:0); end = end-(end>=24?12:0);
                // Times earlier than the first time are pushed to the next day, so the day runs
                // from that first time. With the first time at 05.40, 01.10 becomes 25.10.
                if(cur<Double.valueOf(PrayerNm[0].substring(0,5)) + (PrayerNm[0].substring(6, 8).equals("pm") ? 12 : 0)) cur += 24;
                if(strt<Double.valueOf(PrayerNm[0].substring(0,5)) + (PrayerNm[0].substring(6, 8).equals("pm") ? 12 : 0)) strt += 24;
                if(end<Double.valueOf(PrayerNm[0].substring(0,5)) + (PrayerNm[0].substring(6, 8).equals("pm") ? 12 : 0)) end += 24;
                // The last period ends at the next day's first time.
                if(i==5) end+=24;

                // Grey is the default and is overwritten below when the period is running.
                remoteViews.setInt(Prayerbid[i], "setImageResource", R.drawable.blackcn);
                remoteViews.setInt(Prayerid[i], "setBackgroundColor", 0x55000000);
                if(strt <= cur)
                {
                    if(Prayerst[i]==1) { if(end>cur) Prayerst[i] = 2; else {Prayerst[i] = 3; } }
                    if(end>cur)
                    {
                        // While a period runs, every later state resets to 0. In period 0, its own
                        // state also resets when state 4 is non-zero.
                        if(Prayerst[4]!=0&&i == 0) Prayerst[i]=0;
                        for(int k=i+1; k<6; k++)  Prayerst[k]=0;
                        // Values run from 60 to 219. Halfway through a period gives
                        // (int)(0.5*159)+60 = 139. The share is taken in hours, not hour.minute.
                        int it = (int)(((hours(cur)-hours(strt))/(hours(end)-hours(strt)))*159)+60;
                        // The status line names the running prayer unless its state is 2. For
                        // lng%9 == 1 the two words swap order.
                        if(Prayerst[i]!=2)
                        {
                            remoteViews.setTextViewText(R.id.sts, Texts.Prayertg[i+lng*9]+" "+ Texts.tpt[lng]); if(lng%9==1) remoteViews.setTextViewText(R.id.sts, Texts.tpt[lng]+" "+ Texts.Prayertg[i+lng*9]);
                        }
                        // colour shifts from green towards red as the prayer period elapses
                        remoteViews.setInt(Prayerid[i], "setBackgroundColor", (0xff<<24)|(it<<16)|((229-it)<<8));
                        remoteViews.setInt(Prayerbid[i], "setImageResource", R.drawable.blackc);
                    }
                    else
                        if(Prayerst[i]!=2) { remoteViews.setInt(Prayerbid[i], "setImageResource", R.drawable.redc); Prayerst[i]=3; remoteViews.setTextViewText(R.id.sts, ""); remoteViews.setInt(Prayerid[i], "setBackgroundColor", 0x55000000);}
                }
                // State 2 wins whether the period is running or over: the circle turns green and
                // the status line is cleared.
                if(Prayerst[i]==2)
                {
                    remoteViews.setTextViewText(R.id.sts, ""); remoteViews.setInt(Prayerbid[i], "setImageResource", R.drawable.greenc);
                }
            }
        }
        else
        {
            // When no usable times exist, the widget shows a prompt and starts the settings
            // activity itself.
            remoteViews.setTextViewText(R.id.sts, "no data, open application first");
            Intent intent = new Intent(context, PrayerTimeSetting.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        SharedPreferences.Editor editor = preferences.edit();
        // The states are saved after the loop, so the next run and onReceive see the states as
        // moved on.
        for(int i=0; i<6; i++)  editor.putInt("St"+i, Prayerst[i] );
        editor.commit();

        // One intent is reused with a different action for each view. Because the action takes
        // part in intent matching, each PendingIntent stays separate despite sharing a request
        // code, and FLAG_CANCEL_CURRENT replaces an earlier one with the same action.
        Intent intent = new Intent(context, PrayerStatus.class);

        Intent it = new Intent(context, PrayerTimeSetting.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent starIntent = PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_UPDATE_CURRENT);
        for(int i=0; i<6; i++)
        {
            // Tapping a row opens the settings activity. Tapping its circle sends "updatewidgeup"
            // plus the row index back to onReceive.
            remoteViews.setOnClickPendingIntent(Prayerid[i], starIntent);
            intent.setAction("updatewidgeup"+i);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(Prayerbid[i], pendingIntent);
        }
        for(int i=0; i<5; i++)
        {
            // Each sound icon sends "updatewidgeset" plus an index from 0 to 4, and onReceive
            // toggles the matching flag.
            intent.setAction("updatewidgeset"+i);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            remoteViews.setOnClickPendingIntent(notid[i], pendingIntent);
        }
        Uri uriUrl = Uri.parse("http://play.google.com/store/apps/details?id=arz.islamiceventmanager");
        it = new Intent(Intent.ACTION_VIEW, uriUrl);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the date opens a store page for another package.
        remoteViews.setOnClickPendingIntent(R.id.date, PendingIntent.getActivity(context, appWidgetId, it, PendingIntent.FLAG_CANCEL_CURRENT));

        // The broadcasts are fired at once to the two other widget classes, each with the action
        // "updatewidget".
        if(self)
        {
            Intent prayerintent = new Intent(context, VerPrayertime.class);
            prayerintent.setAction("updatewidget");
            PendingIntent pendingIntentCheck = PendingIntent.getBroadcast(context, 0, prayerintent, PendingIntent.FLAG_CANCEL_CURRENT);
            try { pendingIntentCheck.send();
            } catch (PendingIntent.CanceledException e) { e.printStackTrace(); }

            prayerintent = new Intent(context, VerPrayertimebig.class);
            prayerintent.setAction("updatewidget");
            pendingIntentCheck = PendingIntent.getBroadcast(context, 0, prayerintent, PendingIntent.FLAG_CANCEL_CURRENT);
            try { pendingIntentCheck.send();
            } catch (PendingIntent.CanceledException e) { e.printStackTrace(); }
        }

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
    /**
     * super.onReceive is not called. Every broadcast with an action, including the system's widget
     * update, therefore ends here in a refresh of all instances.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        preferences = context.getSharedPreferences("iHealth", 0);
        SharedPreferences.Editor editor = preferences.edit();

        if(intent.getAction()==null) return;

        if ("updatewidget".equals(intent.getAction())) self = false;
        else self = true;

        AppWidgetManager manager = AppWidgetManager.getInstance(context);

        String data = intent.getAction();
        // The index is the last character, so only single digits work. "updatewidgeup3" sets state
        // 3 to 1, or leaves it at 2.
        if(data.contains("updatewidgeup")) { int k = Integer.valueOf(data.substring(data.length()-1, data.length())); Prayerst[k]=preferences.getInt("St"+k, 0); Prayerst[k]=(Prayerst[k]==2?2:1);  editor.putInt("St"+k, Prayerst[k] ); editor.commit();}
        // This toggles the stored preference, which outlives the process.
        if(data.contains("updatewidgeset")) { int s = Integer.valueOf(data.substring(data.length()-1, data.length())); editor.putBoolean(Texts.setname2[s], !preferences.getBoolean(Texts.setname2[s], false) ); editor.commit(); }

        ComponentName thisWidget = new ComponentName( context, PrayerStatus.class);
        int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
        // Every instance is rebuilt, not only the one tapped, because the state is shared.
        onUpdate(context, manager, appWidgetIds);
    }
    /** Turns an hour.minute number into hours: 14.30 gives 14.5. */
    static double hours(double t)
    {
        return (int)t + (t - (int)t) * 100 / 60;
    }

    /**
     * Formats one "hh:mm xm" time for display, using preferences that must already be loaded.
     */
    static public String etoa(String time)
    {
        if(preferences.getBoolean("24hrs", false))
        {
            int h = Integer.valueOf(time.substring(0, 2));
            int m = Integer.valueOf(time.substring(3, 5));
            // Noon and midnight map correctly. "01:30 pm" gives 13. "12:05 am" gives 12, then 24,
            // then 0, so "00:05". "12:05 pm" gives 24, then 36, then 12, so "12:05".
            h+= (time.contains("pm")?12:0); if(h%12==0) {h += 12; h %= 24;}
            time = (h>=10?"":"0")+h+":"+(m>=10?"":"0")+m;
        }
        int lng = preferences.getInt("language", 0);
        // For lng%9 == 1, am and pm are replaced by single letters. A 24-hour string no longer
        // contains them, so it passes through unchanged.
        if(lng%9==1) time = time.replace("am","\u0635");
        if(lng%9==1) time = time.replace("pm","\u0645");
        return time;
    }

}

/*
 * Drives a home-screen prayer-time widget. updateAppWidget reads the "iHealth" preferences and a
 * comma-separated prayer_time string, draws each prayer's time, and colours whichever period is
 * running by how much of it has passed. Per-slot states, set to 0 through 3 by this code, live in
 * the static Prayerst array and are saved as St0 to St7 after every refresh, so taps handled in
 * onReceive and later refreshes see the same values. onReceive turns each click action into a
 * preference change and then redraws every instance through onUpdate. notifyazan posts one
 * reminder notification with id 1, which the stopnotify action cancels.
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
public class VerPrayertime extends AppWidgetProvider {
    /**
     * One flag per toggle slot, refilled on each refresh from the preferences keyed by the first
     * six Texts.setname1 names.
     */
    static boolean[] notifyset={false,false,false,false,false,false};
    /**
     * Times in "hh.mm xx" form after parsing; slots 6, 7 and 8 are copies of slot 0, so the i+1
     * lookup for Isha and Tahajud lands on Fajr.
     */
    static String[] PrayerNm={"","","","","","","","",""};
    /**
     * A tap sets 1; a refresh turns it into 2 if the tap falls inside the slot's period, or 3
     * after it. A period that ends without a 2 is also set to 3, and 0 clears the state.
     */
    static int[] Prayerst={0,0,0,0,0,0,0,0};
    static SharedPreferences preferences;
    /**
     * Indexed by the backg preference, which onReceive cycles modulo 8, the length of this array.
     */
    static int[] backg={R.drawable.clasi4,R.drawable.clasi10,R.drawable.clasi2,R.drawable.clasi3,R.drawable.clasi11,R.drawable.clasi5,R.drawable.clasi9,R.drawable.clasi12};

    /**
     * Slots 1 and 6 hold 0 and are skipped by the main loop.
     */
    static int[] Prayerid={R.id.Fajr,0,R.id.Dhuhr,R.id.Asr,R.id.Magrib,R.id.Isha,0,R.id.Tahjud};
    /**
     * Indexed by backmg, which onReceive cycles modulo 10.
     */
    static int[] backtan={R.drawable.kaaba,R.drawable.kubba,R.drawable.orangels,R.drawable.yelowls,R.drawable.makkahls,R.drawable.purplels,R.drawable.bluels,R.drawable.clearday,R.drawable.dayls,R.drawable.redls};
    static int[] Prayerbid={R.id.Fajr1,0,R.id.Dhuhr1,R.id.Asr1,R.id.Magrib1,R.id.Isha1,0,R.id.Tahjud1};
    /**
     * Six toggle icons indexed by name slot 0 to 5, so unlike the arrays above there is no gap.
     */
    static int[] notid={R.id.Fajr2,R.id.Dhuhr2,R.id.Asr2,R.id.Magrib2,R.id.Isha2,R.id.Tahjud2};
    /**
     * Texts arrays are read at offsets of lang*6, lang*9 or lang*12; lang%9==1 selects the
     * reversed word order and the notifya layout.
     */
    static int lang=0;
    static NotificationManager mNotificationManager=null;
    /**
     * False only while an exact "updatewidget" broadcast is handled, so that refresh does not
     * broadcast to PrayerStatus and VerPrayertimebig again.
     */
    static boolean self=true;
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds)
        {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        for (int appWidgetId : appWidgetIds)
        {
        }
    }
    @Override
    public void onEnabled(Context context) { }
    @Override
    public void onDisabled(Context context) { }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,int appWidgetId)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(),R.layout.ver_prayertime);
        // Kept in the static field because etoa, called below, reads the preferences through it.
        preferences= context.getSharedPreferences("iHealth", Context.MODE_PRIVATE);
        lang=preferences.getInt("language",0);
        views.setInt(R.id.date,"setBackgroundResource",backg[preferences.getInt("backg",0)]);
        views.setInt(R.id.sts,"setBackgroundResource",backg[preferences.getInt("backg",0)]);
        views.setInt(R.id.backt,"setBackgroundResource",backtan[preferences.getInt("backmg",0)]);
        views.setTextViewText(R.id.hrs,preferences.getBoolean("24hrs",false)?"24":"12");
        // The lang view shows the prwarn flag: blank when reminders are on, X when off. Tapping it
        // toggles prwarn in onReceive.
        views.setTextViewText(R.id.lang,preferences.getBoolean("prwarn",true)?"  ":"X");
        for(int i=0;i<6;i++)
        {
            notifyset[i]=preferences.getBoolean(Texts.setname1[i],false);
            if(notifyset[i])
                views.setInt(notid[i],"setImageResource",R.drawable.sound);
            else
                views.setInt(notid[i],"setImageResource",R.drawable.nosound);
        }
        // Restores the states saved by the previous refresh or by a tap handled in onReceive.
        for(int i=0;i<8;i++) Prayerst[i]=preferences.getInt("St"+i,0);

        Calendar Cal=Calendar.getInstance();
        // Month names are stored twelve per language, so the month index is offset by language*12.
        views.setTextViewText(R.id.date,""+Cal.get(Cal.YEAR)+" "+Texts.mons[Cal.get(Cal.MONTH)+(preferences.getInt("language",0)*12)]+" "+Cal.get(Cal.DAY_OF_MONTH));
        String prtime=preferences.getString("prayer_time","");

        // A usable string has ':' and ',' after its first character. Otherwise the times are
        // computed from the stored coordinates, with the defaults below when none are stored.
        if(prtime.equals("") || prtime.indexOf(":")<1 || prtime.indexOf(",")<1)
        {
            final Double Latitude = Double.valueOf(preferences.getString("Latitude","24.4683"));
            final Double Longitude = Double.valueOf(preferences.getString("Longitude","39.6108"));
            prtime=PrayTime.main(context,Calendar.getInstance(),Latitude,Longitude);
        }
        // NEW_TASK is required because the context here is not an activity.
        if(prtime.equals("") || prtime.indexOf(":")<1 || prtime.indexOf(",")<1) {
            views.setTextViewText(R.id.sts, "no data, open application first");
            Intent intent = new Intent(context, PrayerTimeSetting.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        else
        {
            // Each ':' becomes '.', so "05:42 am" is stored as "05.42 am" for numeric parsing,
            // while etoa still gets the colon form. The second field is stored but not drawn; it
            // is the end of the Fajr period.
            PrayerNm[0]=prtime.substring(0,prtime.indexOf(","));
            PrayerNm[0]=PrayerNm[0].replace(":",".");
            views.setTextViewText(R.id.Fajr,Texts.setname1[lang*6]+"\n"+etoa(prtime.substring(0,prtime.indexOf(","))));
            prtime=prtime.substring(prtime.indexOf(",")+1);

            PrayerNm[1]=prtime.substring(0,prtime.indexOf(","));
            PrayerNm[1]=PrayerNm[1].replace(":",".");
            prtime=prtime.substring(prtime.indexOf(",")+1);
            PrayerNm[2]=prtime.substring(0,prtime.indexOf(","));
            PrayerNm[2]=PrayerNm[2].replace(":",".");
            views.setTextViewText(R.id.Dhuhr,Texts.setname1[1+lang*6]+"\n"+etoa(prtime.substring(0,prtime.indexOf(","))));

            prtime=prtime.substring(prtime.indexOf(",")+1);
            PrayerNm[3]=prtime.substring(0,prtime.indexOf(","));
            PrayerNm[3]=PrayerNm[3].replace(":",".");
            views.setTextViewText(R.id.Asr,Texts.setname1[2+lang*6]+"\n"+etoa(prtime.substring(0,prtime.indexOf(","))));

            prtime=prtime.substring(prtime.indexOf(",")+1);
            PrayerNm[4]=prtime.substring(0,prtime.indexOf(","));
            PrayerNm[4]=PrayerNm[4].replace(":",".");
            views.setTextViewText(R.id.Magrib,Texts.setname1[3+lang*6]+"\n"+etoa(prtime.substring(0,prtime.indexOf(","))));

            // Drops the sixth field unread; everything after the sixth comma becomes Isha, so the
            // string needs at least seven fields.
            prtime=prtime.substring(prtime.indexOf(",")+1);
            prtime=prtime.substring(prtime.indexOf(",")+1);
            PrayerNm[5]=prtime;
            PrayerNm[5]=PrayerNm[5].replace(":",".");
            views.setTextViewText(R.id.Isha,Texts.setname1[4+lang*6]+"\n"+etoa(prtime));

            PrayerNm[7]=PrayerNm[6]=PrayerNm[8]=PrayerNm[0];
            // Shows the Fajr name followed by the signed offset in minutes, e.g. the Fajr label
            // then -30 with the default.
            views.setTextViewText(R.id.Tahjud,Texts.setname1[5+lang*6]+"\n"+Texts.setname1[lang*6]+preferences.getInt("Tahajud+",-30));

            views.setInt(Prayerbid[6],"setImageResource",R.drawable.blackc);

            for(int i=0;i<8;i++)
            {
                if(i==1||i==6) continue;
                // Clock time as an h.mm decimal: 14:05 gives 14.05. Zero-padding the minutes keeps
                // 14:05 below 14:50.
                Double CurTime= Double.valueOf(""+Cal.get(Cal.HOUR_OF_DAY)+"."+(Cal.get(Cal.MINUTE)<10?"0":"")+Cal.get(Cal.MINUTE));
                // Adds 12 for pm. Each time needs at least 8 characters in "hh.mm xx" form, or
                // substring throws.
                Double current= Double.valueOf(PrayerNm[i].substring(0,5))+ (PrayerNm[i].substring(6,8).equals("pm")?12:0);
                Double next= Double.valueOf(PrayerNm[i+1].substring(0,5))+ (PrayerNm[i+1].substring(6,8).equals("pm")?12:0);
                // Normalises the 12 o'clock hour: "12.30 am" reads 12.30 and drops to 0.30; "12.30
                // pm" reads 24.30 and drops to 12.30 two lines below.
                current=current-((current>=12&&current<13)?12:0);
                next=next-((next>=12&&next<13)?12:0);
                current=current-(current>=24?12:0);
                next=next-(next>=24?12:0);

                // times before Fajr belong to the end of the previous prayer day
                if((CurTime<Double.valueOf(PrayerNm[0].substring(0,5))+(PrayerNm[0].substring(6,8).equals("pm")?12:0))) CurTime+=24;
                // Applies the same next-day shift to current and next, so a period that crosses
                // midnight still has next greater than current.
                if((current<Double.valueOf(PrayerNm[0].substring(0,5))+(PrayerNm[0].substring(6,8).equals("pm")?12:0))) current+=24;
                if((next<Double.valueOf(PrayerNm[0].substring(0,5))+(PrayerNm[0].substring(6,8).equals("pm")?12:0))) next+=24;
                // Tahajud starts at Fajr plus the offset. Example: "05.42 am" gives 5*60+42=342,
                // minus the default 30 gives 312, which becomes 5.12 and then 29.12, so the window
                // runs to the next Fajr at 29.42.
                if(i==7)
                {
                    current= (Double.valueOf(PrayerNm[i].substring(0,3))+(PrayerNm[i].substring(6,8).equals("pm")?12:0))*60+ Double.valueOf(PrayerNm[i].substring(3,5));

                    current+=preferences.getInt("Tahajud+",-30);
                    int intpart=current.intValue();
                    current=(double)(intpart%60)/100+(intpart/60);
                    current+=24;
                }

                // Isha and Tahajud end at the next day's Fajr, but their next is the unshifted
                // Fajr copy, so 24 is added here.
                if(i==7 || i==5) next+=24;

                // The look of a slot outside its period; the branches below override it.
                views.setInt(Prayerbid[i],"setImageResource",R.drawable.blackcn);
                views.setInt(Prayerid[i], "setBackgroundColor", Color.argb(85, 0, 0, 0));

                if(current<=CurTime)
                {
                    // A pending tap is resolved against this period: 2 if the period is still
                    // running, 3 if it has ended.
                    if(Prayerst[i]==1)
                    {
                        if(next>CurTime) Prayerst[i]=2;
                        else Prayerst[i]=3;
                    }
                    if(next>CurTime)
                    {
                        // On the first Fajr refresh after a day that left an Asr state, Fajr's
                        // state is reset. The loop below clears Asr on the same pass, so later
                        // refreshes in the same Fajr period keep Fajr's state.
                        if(i==0 && (Prayerst[3]>0)) Prayerst[i]=0;
                        // While a period runs, it clears every later slot, e.g. Dhuhr (i=2) clears
                        // 3 to 7. Isha skips slot 7 because Tahajud's window lies inside Isha's,
                        // and Tahajud (i=7) clears nothing.
                        for (int j = i; i<6 && j+1<8; j++) if(!(i==5&&j+1==7)) Prayerst[j+1]=0;
                        // progress through the current prayer period, scaled to 60..219
                        int prog=(int)(((PrayerStatus.hours(CurTime) - PrayerStatus.hours(current)) / (PrayerStatus.hours(next) - PrayerStatus.hours(current))) * 159)+60;
                        // Inside the Tahajud window both Isha and Tahajud are active; since i=7
                        // comes last, its text and colour are the ones left in the views.
                        if(Prayerst[i]!=2)
                        {
                            views.setTextViewText(R.id.sts, Texts.Prayertg[(lang*9)+i]+" "+Texts.tpt[lang]);
                            if((lang%9)==1)
                                views.setTextViewText(R.id.sts, Texts.tpt[lang]+" "+Texts.Prayertg[(lang*9)+i]);
                            // prog above 110 means about a third of the period (50 of 159) has
                            // passed. The index maps loop slots 0,2,3,4,5,7 to name slots 0..5. This
                            // repeats on each refresh until the prayer is done.
                            if(prog>110&&preferences.getBoolean("prwarn",true)) notifyazan(context,lang*6+(i<2?i:i==7?5:i-1));
                        }
                        // Red rises and green falls as the period passes: prog 60 gives
                        // (60,169,0), and 219 gives (219,10,0).
                        int color= Color.argb(255, prog, 229-prog, 0);
                        views.setInt(Prayerid[i], "setBackgroundColor", color);
                        views.setInt(Prayerbid[i],"setImageResource",R.drawable.blackc);
                    }
                    else
                    {
                        // A period that ended without a 2 gets redc and state 3.
                        if(Prayerst[i]!=2)
                        {
                            views.setInt(Prayerbid[i],"setImageResource",R.drawable.redc);
                            Prayerst[i]=3;
                            views.setTextViewText(R.id.sts, "");
                            views.setInt(Prayerid[i], "setBackgroundColor", Color.argb(85, 0, 0, 0));
                        }
                    }
                }
                // A 2 overrides both the default look and the active-period look, and it clears
                // the status line.
                if(Prayerst[i]==2)
                {
                    views.setInt(Prayerbid[i],"setImageResource",R.drawable.greenc);
                    views.setTextViewText(R.id.sts, "");
                }

            }
        }

        SharedPreferences.Editor editor = preferences.edit();
        for(int i=0;i<8;i++) editor.putInt("St"+i,Prayerst[i]);
        // commit writes synchronously, so the states are stored before the views are pushed.
        editor.commit();


        Intent intent = new Intent(context, VerPrayertime.class);
        Intent intent1 = new Intent(context, PrayerTimeSetting.class);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        // Tapping any time label opens the settings activity.
        PendingIntent p = PendingIntent.getActivity(context, 0,intent1,  PendingIntent.FLAG_UPDATE_CURRENT);

        for(int i=0;i<8;i++)
        {
            views.setOnClickPendingIntent(Prayerid[i], p);
            // All these PendingIntents share the request code appWidgetId; the actions differ, so
            // each is a separate PendingIntent. onReceive parses the trailing slot digit.
            intent.setAction("updatewidgeup"+i);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent,PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(Prayerbid[i], pendingIntent);
        }
        for(int i=0;i<6;i++)
        {
            // The digit is a name slot from 0 to 5 and picks the Texts.setname1 key to toggle.
            intent.setAction("updatewidgeset"+i);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent,PendingIntent.FLAG_CANCEL_CURRENT);
            views.setOnClickPendingIntent(notid[i], pendingIntent);
        }
        intent.setAction("updatewidgelang");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent,PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.lang, pendingIntent);
// back
        intent.setAction("updatewidgebackg");
        pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent,PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.backg, pendingIntent);
        intent.setAction("updatewidgebackmg");
        pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent,PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.backmg, pendingIntent);
//hrs
        intent.setAction("updatewidge24");
        pendingIntent = PendingIntent.getBroadcast(context, appWidgetId, intent,PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.hrs, pendingIntent);

        // Asks the other two providers to redraw as well, using the exact "updatewidget" action.
        if(self) {
            Intent intent1bc = new Intent(context, PrayerStatus.class);
            intent1bc.setAction("updatewidget");
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent1bc, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            Intent intent2bc = new Intent(context, VerPrayertimebig.class);
            intent2bc.setAction("updatewidget");
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent2bc, PendingIntent.FLAG_CANCEL_CURRENT);
            try {
                pendingIntent2.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
        // None of the changes above are shown until the views are pushed here.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * n is a Texts.setname1 index: lang*6 plus the name slot.
     */
    public static void notifyazan(Context c , int n)
    {
        Intent intent1 = new Intent(c, VerPrayertime.class);
        intent1.setAction("stopnotify");
        // Request code 0 with UPDATE_CURRENT makes every call reuse one stop PendingIntent.
        PendingIntent p1 = PendingIntent.getBroadcast(c, 0,intent1, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intent = new Intent(c, PrayerTimeSetting.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
        // Request code n+1 keeps a separate activity PendingIntent for each name index.
        PendingIntent p = PendingIntent.getActivity(c, n+1,intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        RemoteViews remoteViews = new RemoteViews(c.getPackageName(),(lang%9==1?R.layout.notifya: R.layout.notify));
        remoteViews.setInt(R.id.notify, "setBackgroundColor", 0xffff5555);
        remoteViews.setTextViewText(R.id.nottitle, Texts.setname1[n] + " "+Texts.tpt[lang] );
        if(lang==1) remoteViews.setTextViewText(R.id.nottitle, Texts.tpt[lang] + " "+Texts.setname1[n] );
        remoteViews.setTextViewText(R.id.nottext, Texts.tpmsg[lang]);
        remoteViews.setOnClickPendingIntent(R.id.stop,p1);


        String CHANNEL_ID = "arz.prayertimemalay";
        // On API 26 and later a channel must exist before posting; creating one again with the
        // same id on each call is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "Channel One";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c,CHANNEL_ID);

        builder.setSmallIcon(R.drawable.ic_st);
        builder.setColor(Color.WHITE);
        builder.setSound(alarmSound);
        builder.setContentTitle( Texts.setname1[n] + " "+Texts.tpt[lang] );
        if(lang==1) builder.setContentTitle( Texts.tpt[lang] + " "+Texts.setname1[n]  );
        builder.setContentText( Texts.tpmsg[lang]);
        // Tapping the body sends stopnotify unless the custom-view branch below replaces it with
        // the settings activity.
        builder.setContentIntent(p1);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            builder.setContent(remoteViews);
            builder.setCustomBigContentView(remoteViews);
            builder.setContentIntent(p);
        }
        mNotificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is always 1, so a new reminder replaces the one shown and stopnotify cancels
        // whichever is there.
        mNotificationManager.notify(1,builder.build());

    }

    @Override
    public void onReceive(Context context, Intent i)
    {
        // super.onReceive is not called. Every non-null action except stopnotify, including the
        // platform's own update broadcast, therefore ends in onUpdate for all instances.
        preferences= context.getSharedPreferences("iHealth", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if(i.getAction()==null) return;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        String s=i.getAction();
        if(s.contains("stopnotify"))
        {
            mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancel(1);
            return;
        }

       if("updatewidget".equals(i.getAction())) self=false; else self=true;

        if(s.contains("updatewidgeup"))
        {

            // The slot digit is the last character. A tap sets 1 unless the slot already holds 2,
            // and the redraw below resolves the 1 against the clock.
            String v=s.substring(s.length()-1,s.length());
            int n=Integer.valueOf(v);
            Prayerst[n]=preferences.getInt("St"+n,0);
            Prayerst[n]=(Prayerst[n]!=2)?1:2;
            editor.putInt("St"+n,Prayerst[n]);
            editor.commit();

        }
        if(s.contains("updatewidgeset"))
        {

            String v=s.substring(s.length()-1,s.length());
            int n=Integer.valueOf(v);
            // Toggles the stored preference, which outlives the process.
            editor.putBoolean(Texts.setname1[n],!preferences.getBoolean(Texts.setname1[n],false));
            editor.commit();

        }
        if(s.contains("updatewidgelang"))
        {
            editor.putBoolean("prwarn",!preferences.getBoolean("prwarn",true));
            editor.commit();
        }
        if(s.contains("updatewidgebackg"))
        {
            int n=preferences.getInt("backg",0);
            // Cycles through 0 to 7, matching the length of backg.
            editor.putInt("backg",(n+1)%8);
            editor.commit();
        }
        if(s.contains("updatewidgebackmg"))
        {
            int n=preferences.getInt("backmg",0);
            // Cycles through 0 to 9, matching the length of backtan.
            editor.putInt("backmg",(n+1)%10);
            editor.commit();
        }
        if(s.contains("updatewidge24"))
        {
            editor.putBoolean("24hrs",!preferences.getBoolean("24hrs",false));
            editor.commit();
        }

        ComponentName thisWidget = new ComponentName(context, VerPrayertime.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

                onUpdate(context, appWidgetManager,appWidgetIds);
    }

    /**
     * Expects "hh:mm am" or "hh:mm pm". In 24-hour mode, "12:15 am" goes 12, 24, 0 to give
     * "00:15"; "12:15 pm" goes 24, 36, 12; "07:05 pm" gives "19:05". It reads the static
     * preferences, so updateAppWidget must set them first.
     */
    public static String etoa(String e)
    {
        if(preferences.getBoolean("24hrs",false))
        {
            int h = Integer.valueOf(e.substring(0, 2)) + (e.contains("pm") ? 12 : 0);
            int m = Integer.valueOf(e.substring(3, 5));
            if (h % 12 == 0) h += 12;
            h %= 24;
            e = (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
        }
        // Only 12-hour strings still hold am or pm, so the Arabic suffixes replace them in that
        // mode alone.
        if((preferences.getInt("language",0)%9)==1)
            e=e.replace("am","ص").replace("pm","م");
        return e;
    }
}

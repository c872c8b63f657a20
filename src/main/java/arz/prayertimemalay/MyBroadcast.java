/*
 * Receives the alarm, button and system broadcasts for the prayer features and routes each one.
 * Boot reschedules alarms and starts AzanSvc with "bootcomp"; a phone-state change becomes a stop;
 * unlocking may start MyService. Other intents carry a "name" extra: "stop" stops AzanSvc and
 * cancels notification 1. A prayer name either starts AzanSvc for audio or posts a silent
 * notification, may schedule a "<name>p" follow-up alarm, reschedules all alarms after slot 5,
 * records the next prayer and sends "update_widget" to three receivers. setalarms and notifyazan
 * read the lang, azan and preferences fields that onReceive sets.
 */
package arz.prayertimemalay;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import arz.prayertimemalay.islamicmessages.MyService;

import com.google.firebase.crash.FirebaseCrash;

import java.util.Calendar;

public class MyBroadcast extends BroadcastReceiver {
	NotificationManager mNotificationManager = null;
	/**
	 * Slots 0 to 4 are parsed from the time string and slot 5 is derived from slot 0, each as a
	 * 24-hour hour and minute.
	 */
	int[] prayerhr = {0, 0, 0, 0, 0, 0},
			   prayermn = {0, 0, 0, 0, 0, 0};
	/**
	 * azan is only a flag here: -1 on the boot path, otherwise its initial 0.
	 */
	int azan = 0, lang = 0;
	SharedPreferences preferences = null;

	/**
	 * Same notification as AzanSvc.notifyazan, but posted with notify under id 1 for prayers whose
	 * audio is off; the stop branch cancels that id.
	 */
	public void notifyazan(Context context, int pr) {
		PendingIntent ptpIntent;
		Intent stopservice;

		stopservice = new Intent(context, MyBroadcast.class);
		stopservice.putExtra("name", "stop");

		// Request code 0 with FLAG_UPDATE_CURRENT means every stop button shares one
		// PendingIntent.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, stopservice, PendingIntent.FLAG_UPDATE_CURRENT);
		Intent prayerTimeSetting = new Intent(context, PrayerTimeSetting.class);
		prayerTimeSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ptpIntent = PendingIntent.getActivity(context, pr + 1, prayerTimeSetting, PendingIntent.FLAG_UPDATE_CURRENT);

		int layoutRes = lang % 9 == 1 ? R.layout.notifya : R.layout.notify;
		final RemoteViews rv = new RemoteViews(context.getPackageName(), layoutRes);
		rv.setTextViewText(R.id.nottitle, Texts.setname1[pr] + " " + Texts.tpt[lang]);
		if (lang == 1) {
			rv.setTextViewText(R.id.nottitle, Texts.tpt[lang] + " " + Texts.setname1[pr]);
		}
		rv.setTextViewText(R.id.nottext, Texts.tpmsg[lang]);
		rv.setOnClickPendingIntent(R.id.stop, pendingIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//Creating a notification channel
			String mNotifyChannelId = "arz.prayertimemalay",
					   mNotifyChannelName = "Channel One";
			NotificationChannel notificationChannel = new NotificationChannel(
					mNotifyChannelId,
					mNotifyChannelName,
					NotificationManager.IMPORTANCE_HIGH);

			//Configuring notification channel
			notificationChannel.enableLights(true);
			notificationChannel.setLightColor(Color.RED);
			notificationChannel.setShowBadge(true);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			NotificationManager nManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nManager.createNotificationChannel(notificationChannel);
		}

		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(context, "arz.prayertimemalay");
		mNotifyBuilder.setSmallIcon(R.drawable.ic_st);
		mNotifyBuilder.setColor(Color.WHITE);
		mNotifyBuilder.setContentTitle(Texts.setname1[pr] + " " + Texts.tpt[lang]);
		if (lang == 1) {
			mNotifyBuilder.setContentTitle(Texts.tpt[lang] + " " + Texts.setname1[pr]);
		}
		mNotifyBuilder.setContentText(Texts.tpmsg[lang]);
		mNotifyBuilder.setContentIntent(pendingIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mNotifyBuilder.setContent(rv);
			mNotifyBuilder.setContentIntent(ptpIntent);
		}

		mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(1, mNotifyBuilder.build());
	}

	/**
	 * Same parsing and slot-5 derivation as AzanSvc.setalarms. Alarms use request codes 1 to 6 and
	 * target this receiver, so they replace any alarm AzanSvc set for the same slot.
	 */
	public void setalarms(Context context) {
		AlarmManager am;
		Intent intent;
		String prayerTimeString = "";
		Calendar dt = Calendar.getInstance();

		dt.add(Calendar.DATE, 1);
		prayerTimeString = PrayTime.main(context, dt, Double.valueOf(preferences.getString("Latitude", "" + 24.4683)), Double.valueOf(preferences.getString("Longitude", "" + 39.6108)));
		if (prayerTimeString.equals("") || prayerTimeString.indexOf(":") < 1 || prayerTimeString.indexOf(",") < 1) {
			prayerTimeString = preferences.getString("prayer_time", "");
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("prayer_time", prayerTimeString);
		editor.commit();

		if ((!prayerTimeString.equals("")) && (prayerTimeString.indexOf(":") >= 1) && (prayerTimeString.indexOf(",") >= 1)) {
			for (int ci = 0; ci < 5; ci++) {
				prayerhr[ci] = Integer.valueOf(prayerTimeString.substring(0, prayerTimeString.indexOf(":")));
				prayerTimeString = prayerTimeString.substring(prayerTimeString.indexOf(":") + 1);
				prayermn[ci] = Integer.valueOf(prayerTimeString.substring(0, prayerTimeString.indexOf(" ")));
				prayerTimeString = prayerTimeString.substring(prayerTimeString.indexOf(" ") + 1);
				String am_pm = ci != 4 ? prayerTimeString.substring(0, prayerTimeString.indexOf(",")) : prayerTimeString;
				if (am_pm.equals("pm")) {
					prayerhr[ci] += 12;
				}
				prayerhr[ci] = prayerhr[ci] % 12 == 0 ? (prayerhr[ci] + 12) % 24 : prayerhr[ci];
				if (ci < 4) {
					prayerTimeString = prayerTimeString.substring(prayerTimeString.indexOf(",") + 1);
				}
				if (ci == 0 || ci == 3) {
					prayerTimeString = prayerTimeString.substring(prayerTimeString.indexOf(",") + 1);
				}
			}

			prayermn[5] = preferences.getInt("Tahajud+", -30);
			prayerhr[5] = prayerhr[0] == 0 ? 24 : prayerhr[0];
			prayerhr[5] -= prayermn[0] + prayermn[5] >= 0 ? 0 : 1;
			prayermn[5] = prayermn[0] + prayermn[5] >= 0 ? prayermn[0] + prayermn[5] : prayermn[0] + 60 + prayermn[5];

			am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			intent = new Intent(context, MyBroadcast.class);
			PendingIntent pendingIntent;

			for (int n = 0; n < 6; n++) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				intent.putExtra("name", Texts.setname1[n]);
				pendingIntent = PendingIntent.getBroadcast(context, n + 1, intent, 0);
				// Outside boot, slot 5 always moves to tomorrow, because setalarms runs when the
				// slot-5 alarm fires and that slot's next occurrence is the next day. Other slots
				// move only if their time today has passed.
				if ((azan != -1 && n == 5) || calendar.get(Calendar.HOUR_OF_DAY) > prayerhr[n] || calendar.get(Calendar.HOUR_OF_DAY) == prayerhr[n] && calendar.get(Calendar.MINUTE) >= prayermn[n]) {
					calendar.add(Calendar.DATE, 1);
				}
				calendar.set(Calendar.HOUR_OF_DAY, prayerhr[n]);
				calendar.set(Calendar.MINUTE, prayermn[n]);
				calendar.set(Calendar.SECOND, 0);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
					}
					else {
						// From KitKat until Marshmallow this uses a waking alarm within a
						// 10-second window.
						am.setWindow(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), 10000, pendingIntent);
					}
				}
				else {
					am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				}
			}
		}
		else {
			// No usable string: it is reported, and no alarm is set or cancelled.
			FirebaseCrash.report(new Exception(prayerTimeString));
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// lang is read before any branch because notifyazan uses it.
		preferences = context.getSharedPreferences("iHealth", Context.MODE_PRIVATE);
		lang = preferences.getInt("language", 0);
		if (intent.getAction() != null) {
			// Setting azan to -1 before setalarms keeps slot 5 from being forced to tomorrow on
			// boot. On O and later AzanSvc must call startForeground, which its "bootcomp" branch
			// does.
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
				Intent serviceIntent = new Intent(context, AzanSvc.class);
				serviceIntent.setAction("bootcomp");
				azan = -1;
				setalarms(context);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					context.startForegroundService(serviceIntent);
				}
				else {
					context.startService(serviceIntent);
				}
				return;
			}
			else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
				// Rewrites the extra to "stop" so the stop branch below silences the azan when the
				// phone state changes.
				intent.putExtra("name", "stop");
			}
			else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				Calendar now = Calendar.getInstance();
				boolean popv = preferences.getBoolean("popv", false);
				String strToday = preferences.getString("today", "-");
				boolean popvm = preferences.getBoolean("popvm", false);
				// Starts MyService on unlock when either popup option is on; on Marshmallow and
				// later, only if drawing overlays is allowed.
				if (popv || popvm) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if (Settings.canDrawOverlays(context)) {
							context.startService(new Intent(context, MyService.class));
						}
					} else {
						context.startService(new Intent(context, MyService.class));
					}
				}
				return;
			}
		}
		//startservice corresponding action
		if (intent.getStringExtra("name").equals("stop")) {
			//stop service
			Intent serviceIntent = new Intent(context, AzanSvc.class);
			serviceIntent.setAction(intent.getStringExtra("name"));
			context.stopService(serviceIntent);
			mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (mNotificationManager != null) {
				mNotificationManager.cancel(1);
			}
		}
		else {

			// Every slot whose name the extra contains is handled, so a "<name>p" extra also
			// matches its base slot.
			for (int n = 0; n < 6; n++) {
				if (intent.getStringExtra("name").contains(Texts.setname1[n])) {
					// A true boolean stored under the prayer name means play audio through
					// AzanSvc; otherwise the silent notification shows when "prnot" is on (default
					// true).
					boolean frunning = preferences.getBoolean(Texts.setname1[n], false);
					if (frunning) {
						Intent serviceIntent = new Intent(context, AzanSvc.class);
						serviceIntent.setAction(intent.getStringExtra("name"));
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							context.startForegroundService(serviceIntent);
						}
						else {
							context.startService(serviceIntent);
						}
					}
					else if (preferences.getBoolean("prnot", true)) {
						notifyazan(context, lang * 6 + n);
					}
					AlarmManager alarmm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					PendingIntent postpone = null;
					Intent ptintent = new Intent(context, MyBroadcast.class);
					int prayerTimeDiff = 0;
					// Only a base alarm, not a "p" one, schedules the follow-up: "<name>+p"
					// minutes later, with extra "<name>p" and request code n + 10, apart from 0
					// and 1 to 6. For example, 10 minutes gives now + 600000 ms. Nothing is
					// scheduled when the delay is 0 or "ptnotify" is off.
					if (intent.getStringExtra("name").contains(Texts.setname1[n]) && !intent.getStringExtra("name").contains(Texts.setname1[n] + "p")) {
						prayerTimeDiff = preferences.getInt(Texts.setname1[n] + "+p", 0);
						ptintent.putExtra("name", Texts.setname1[n] + "p");
						postpone = PendingIntent.getBroadcast(context, n + 10, ptintent, 0);
					}
					if (prayerTimeDiff > 0 && preferences.getBoolean("ptnotify", false)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								alarmm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + prayerTimeDiff * 60 * 1000, postpone);
							}
							else {
								alarmm.setWindow(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + prayerTimeDiff * 60 * 1000, 10000, postpone);
							}
						}
						else {
							alarmm.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + prayerTimeDiff * 60 * 1000, postpone);
						}
					}

					// The slot-5 alarm triggers scheduling of all six slots for their coming
					// times.
					if (n == 5) {
						setalarms(context);
					}
					// Stores the next of the five daily slots: slot 2 gives 3 and slot 4 wraps to
					// 0; slot 5 leaves it unchanged.
					if (n != 5) {
						preferences.edit().putInt("nextpray", (n + 1) % 5).commit();
					}
				}


				// These sends sit inside the loop, so they run on each of its six passes, matched
				// or not, asking PrayerStatus, VerPrayertime and VerPrayertimebig to update.
				Intent updateIntent = new Intent(context, PrayerStatus.class); //ALL WIDGETS
				updateIntent.setAction("update_widget");
				// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this target, and send
				// fires the broadcast immediately.
				PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				try {
					pendingUpdate.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
				updateIntent = new Intent(context, VerPrayertime.class);
				updateIntent.setAction("update_widget");
				pendingUpdate = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				try {
					pendingUpdate.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
				updateIntent = new Intent(context, VerPrayertimebig.class);
				updateIntent.setAction("update_widget");
				pendingUpdate = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				try {
					pendingUpdate.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

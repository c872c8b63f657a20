/*
 * Plays the chosen call-to-prayer sound as a started, unbound foreground service. MyBroadcast
 * starts it with an action string that holds a prayer name (optionally with a "p" suffix) or
 * "bootcomp". onStartCommand reads the "iHealth" preferences, matches the name to a slot and posts
 * the foreground notification through notifyazan. It then plays a raw resource, a custom mp3 or
 * the default alarm ringtone, optionally followed by a dua clip. A stop button, an "AlarmStop"
 * broadcast or an error also ends it, and onDestroy releases the player and clears "iqamat";
 * setalarms parses tomorrow's times and sets six alarms to MyBroadcast.
 */
package arz.prayertimemalay;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class AzanSvc extends Service {
	/**
	 * Current player; it is replaced when the dua follows and set to null after each release, so
	 * onDestroy only releases a live one.
	 */
	MediaPlayer mp = null;

	/**
	 * Sound table indexed by the stored "<name>Azan" choice: the 0 at index 3 means the default
	 * alarm ringtone, index 12 (length - 2) means a custom mp3, and the last entry plays for "p"
	 * actions. prayerhr and prayermn hold 24-hour times for six slots, lang indexes the Texts
	 * arrays, and azan is the chosen index, or -1 on the boot path.
	 */
	int azans[] = {
			R.raw.qitaami,
			R.raw.azan21,
			R.raw.jazairi,
			0,		//going to ringtone
			R.raw.pak,
			R.raw.mustapha,
			R.raw.madinah,
			R.raw.makkah,
			R.raw.hosari,
			R.raw.malay,
			R.raw.fajr,
			R.raw.aqsa,
			0,
			R.raw.iqamat
	},
		   prayerhr[] = {0, 0, 0, 0, 0, 0},
		   prayermn[] = {0, 0, 0, 0, 0, 0},
		   lang = 0,
		   azan = 0;
	/**
	 * Assigned at the top of onStartCommand; setalarms reads it, so it must run after that.
	 */
	SharedPreferences preferences;

	public AzanSvc() {
	}

	/**
	 * Builds the prayer notification and makes this service foreground with id 1, the id
	 * MyBroadcast cancels on stop. pr indexes Texts.setname1 directly, and callers pass lang * 6 +
	 * prayer slot.
	 */
	public void notifyazan(Context context, int pr) {
		PendingIntent ptpIntent;
		Intent stopservice;

		// The stop button broadcasts name "stop" back to MyBroadcast, which stops this service and
		// cancels notification 1.
		stopservice = new Intent(context, MyBroadcast.class);
		stopservice.putExtra("name", "stop");

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, stopservice, PendingIntent.FLAG_UPDATE_CURRENT);
		Intent prayerTimeSetting = new Intent(context, PrayerTimeSetting.class);
		prayerTimeSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code pr + 1 keeps one settings PendingIntent per title index.
		ptpIntent = PendingIntent.getActivity(context, pr + 1, prayerTimeSetting, PendingIntent.FLAG_UPDATE_CURRENT);

		// Layout notifya is used when lang % 9 is 1, e.g. lang 1 or 10.
		int layoutRes = lang % 9 == 1 ? R.layout.notifya : R.layout.notify;
		final RemoteViews rv = new RemoteViews(context.getPackageName(), layoutRes);
		rv.setTextViewText(R.id.nottitle, Texts.setname1[pr] + " " + Texts.tpt[lang]);
		// Language 1 puts the Texts.tpt word before the prayer name instead of after it.
		if (lang == 1) {
			rv.setTextViewText(R.id.nottitle, Texts.tpt[lang] + " " + Texts.setname1[pr]);
		}
		rv.setTextViewText(R.id.nottext, Texts.tpmsg[lang]);
		rv.setOnClickPendingIntent(R.id.stop, pendingIntent);

		// On Android O and later the builder below posts to channel "arz.prayertimemalay", so that
		// channel must exist first.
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
			NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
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
		// The stop broadcast is the tap action only below Honeycomb; from Honeycomb on, a tap
		// opens PrayerTimeSetting and stopping goes through the custom view's stop button.
		mNotifyBuilder.setContentIntent(pendingIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mNotifyBuilder.setContent(rv);
			mNotifyBuilder.setContentIntent(ptpIntent);
		}

		// startForeground meets the startForegroundService requirement on O and later, including
		// the boot path, which removes the notification right after.
		startForeground(1, mNotifyBuilder.build());
	}

	/**
	 * Computes tomorrow's times from the stored Latitude and Longitude (defaults 24.4683,
	 * 39.6108), caches the string as "prayer_time", parses five times plus a derived sixth and
	 * sets one alarm per slot.
	 */
	public void setalarms() {
		AlarmManager am;
		Intent intent;
		String prayerTimeString;
		Calendar dt = Calendar.getInstance();

		dt.add(Calendar.DATE, 1);
		prayerTimeString = PrayTime.main(this, dt, Double.valueOf(preferences.getString("Latitude", "" + 24.4683)), Double.valueOf(preferences.getString("Longitude", "" + 39.6108)));
		// A result with no ':' or ',' past index 0 counts as failed and the cached string is used
		// instead; whichever string is chosen is written back.
		if (prayerTimeString.equals("") || prayerTimeString.indexOf(":") < 1 || prayerTimeString.indexOf(",") < 1) {
			prayerTimeString = preferences.getString("prayer_time", "");
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("prayer_time", prayerTimeString);
		editor.commit();

		// Expected form: seven comma-separated fields such as "5:30 am,X,1:05 pm,4:20 pm,7:15
		// pm,X,8:30 pm". Fields two and six are skipped by the extra cut after ci 0 and ci 3, and
		// the last field has no trailing comma.
		if ((!prayerTimeString.equals("")) && (prayerTimeString.indexOf(":") >= 1) && (prayerTimeString.indexOf(",") >= 1)) {
			for (int ci = 0; ci < 5; ci++) {
				prayerhr[ci] = Integer.valueOf(prayerTimeString.substring(0, prayerTimeString.indexOf(":")));
				prayerTimeString = prayerTimeString.substring(prayerTimeString.indexOf(":") + 1);
				prayermn[ci] = Integer.valueOf(prayerTimeString.substring(0, prayerTimeString.indexOf(" ")));
				prayerTimeString = prayerTimeString.substring(prayerTimeString.indexOf(" ") + 1);
				// The last field is taken whole, so it must be exactly "am" or "pm" with nothing
				// after it.
				String am_pm = ci != 4 ?
									   prayerTimeString.substring(0, prayerTimeString.indexOf(",")) :
									   prayerTimeString;
				if (am_pm.equals("pm")) {
					prayerhr[ci] += 12;
				}
				// Converts 12-hour to 24-hour: 12 am becomes (12 + 12) % 24 = 0, 12 pm becomes 24
				// then 36 % 24 = 12, and 1 pm stays 13.
				prayerhr[ci] = prayerhr[ci] % 12 == 0 ? (prayerhr[ci] + 12) % 24 : prayerhr[ci];
				if (ci < 4) {
					prayerTimeString = prayerTimeString.substring(prayerTimeString.indexOf(",") + 1);
				}
				if (ci == 0 || ci == 3) {
					prayerTimeString = prayerTimeString.substring(prayerTimeString.indexOf(",") + 1);
				}
			}

			// Slot 5 is slot 0 shifted by the "Tahajud+" minutes (default -30), borrowing an hour
			// when the minutes go negative: 5:10 gives 4:40, and 0:10 starts from hour 24 to give
			// 23:40.
			prayermn[5] = preferences.getInt("Tahajud+", -30);
			prayerhr[5] = prayerhr[0] == 0 ? 24 : prayerhr[0];
			prayerhr[5] -= prayermn[0] + prayermn[5] >= 0 ? 0 : 1;
			prayermn[5] = prayermn[0] + prayermn[5] >= 0 ? prayermn[0] + prayermn[5] : prayermn[0] + 60 + prayermn[5];

			am = (AlarmManager) getSystemService(ALARM_SERVICE);
			intent = new Intent(this, MyBroadcast.class);
			PendingIntent pendingIntent;

			// Request codes 1 to 6 identify each slot's PendingIntent, so rescheduling a slot
			// replaces its previous alarm.
			for (int n = 0; n < 6; n++) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				intent.putExtra("name", Texts.setname1[n]);
				pendingIntent = PendingIntent.getBroadcast(this, n + 1, intent, 0);
				// A time already reached today moves to tomorrow; slot 4 also always moves to
				// tomorrow unless azan is -1.
				if ((azan != -1 && n == 4) || calendar.get(Calendar.HOUR_OF_DAY) > prayerhr[n] || calendar.get(Calendar.HOUR_OF_DAY) == prayerhr[n] && calendar.get(Calendar.MINUTE) >= prayermn[n]) {
					calendar.add(Calendar.DATE, 1);
				}
				calendar.set(Calendar.HOUR_OF_DAY, prayerhr[n]);
				calendar.set(Calendar.MINUTE, prayermn[n]);
				calendar.set(Calendar.SECOND, 0);
				// Marshmallow and later fire exactly even in Doze; KitKat to Lollipop allow a
				// 10-second window with a non-waking RTC alarm; older versions use set, which is
				// exact there.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
					}
					else {
						am.setWindow(AlarmManager.RTC, calendar.getTimeInMillis(), 10000, pendingIntent);
					}
				}
				else {
					am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				}
			}
		}
		else {
			// Neither the computed nor the cached string has the expected separators, so it is
			// reported to Firebase Crash and no alarms are set.
			FirebaseCrash.report(new Exception(prayerTimeString));
		}
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		preferences = this.getSharedPreferences("iHealth", MODE_PRIVATE);
		boolean always = preferences.getBoolean("always", false);
		lang = preferences.getInt("language", 0);

		// A start with no intent or no action has nothing to play and stops at once.
		if (intent == null) {
			this.stopSelf();
			return START_NOT_STICKY;
		}
		if (intent.getAction() == null) {
			this.stopSelf();
			return START_NOT_STICKY;
		}

		String message = intent.getAction();
		// Boot start: notifyazan's startForeground meets the foreground-service requirement, then
		// the notification is dropped and the service stops without sound.
		if (message.equals("bootcomp")) {
			azan = -1;
			notifyazan(this, 0);
			stopForeground(true);
			this.stopSelf();
			return START_NOT_STICKY;
		}

		int pr = 0;

		// Every slot whose name the action contains is checked and the last match wins; a
		// "<name>p" action matches its slot too. The sound choice defaults to 10 for slot 0 and 0
		// for the rest.
		for (int n = 0; n < 6; n++) {
			if (message.contains(Texts.setname1[n])) {
				azan = preferences.getInt(Texts.setname1[n] + "Azan", n == 0 ? 10 : 0);
				pr = n;
			}
		}

		// Registered only past the early returns, which is why onDestroy guards
		// unregisterReceiver.
		this.registerReceiver(this.stopServiceReceiver, new IntentFilter("AlarmStop"));
		// Get an instance of AudioManager for checking the ringer mode
		AudioManager mgrAudio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		//notify
		notifyazan(this, lang * 6 + pr);

		// Audio plays only when forced by "always" or when the ringer is normal; vibration below
		// is decided separately.
		if (always || mgrAudio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			try {
				mp = new MediaPlayer();
				mp.setAudioStreamType(AudioManager.STREAM_ALARM);
				// A "p" action plays the last table entry and sets "iqamat" so the completion
				// handler skips the dua.
				if(message.contains(Texts.setname1[pr] + "p")) {
					preferences.edit().putBoolean("iqamat", true).commit();
					mp.setDataSource(this, Uri.parse("android.resource://arz.prayertimemalay/" + azans[azans.length - 1]));
				}
				else if (azan == azans.length - 2) {
					// Custom sound is the file custom_<slot + 1>.mp3 in the private "azan"
					// directory, e.g. custom_1.mp3 for slot 0; if it is absent, the first table
					// entry plays.
					File f = new File(getDir("azan", Context.MODE_PRIVATE).getAbsolutePath() + File.separator + "custom_" + (pr + 1) + ".mp3");
					if (f.exists()) {
						mp.setDataSource(this, Uri.fromFile(f));
					}
					else {
						mp.setDataSource(this, Uri.parse("android.resource://arz.prayertimemalay/" + azans[0]));
					}
				} else if (azan != 3) {
					mp.setDataSource(this, Uri.parse("android.resource://arz.prayertimemalay/" + azans[azan]));
				} else {
					mp.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
				}
				mp.prepare();
				mp.start();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer p) {
						try {
							p.release();
							mp = null;
							// The ringtone choice, the "nodua" preference or a set "iqamat" flag
							// ends the service after the first clip; otherwise the dua resource
							// plays next and its own completion stops the service.
							if (azan == 3 || preferences.getBoolean("nodua", false) || preferences.getBoolean("iqamat", false)) {
								preferences.edit().putBoolean("iqamat", false).commit();
								AzanSvc.this.stopSelf();
							}
							else {
								mp = new MediaPlayer();
								mp.setAudioStreamType(AudioManager.STREAM_ALARM);
								mp.setDataSource(getApplicationContext(), Uri.parse("android.resource://arz.prayertimemalay/" + R.raw.dua));
								mp.prepare();
								mp.start();
								mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer p) {
										p.release();
										mp = null;
										AzanSvc.this.stopSelf();
									}
								});
							}
						} catch (IOException e) {
							AzanSvc.this.stopSelf();
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				this.stopSelf();
			}
		}

		// Vibrates for one second whenever the ringer is not silent, whether or not audio plays.
		if (mgrAudio.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
			Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(1000);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Reloads preferences so this does not depend on onStartCommand having run, and clears
		// "iqamat" so a stop during the iqamat clip does not carry over to the next start.
		preferences = this.getSharedPreferences("iHealth", MODE_PRIVATE);
		preferences.edit().putBoolean("iqamat", false).commit();
		// Releases a player still running when the service is stopped early.
		if (mp != null) {
			mp.release();
		}
		// unregisterReceiver throws if the receiver was never registered, as on the null-intent
		// and boot paths.
		try {
				this.unregisterReceiver(this.stopServiceReceiver);
			} catch (Exception e) {
			}
	}

	/**
	 * An "AlarmStop" broadcast stops the service, which leads to onDestroy's cleanup.
	 */
	public BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			AzanSvc.this.stopSelf();
		}
	};
}

/*
 * Robolectric tests of the prayer-time flow. They cover the settings screen, the alarms
 * MyBroadcast schedules at boot and when an alarm fires, AzanSvc's choice of sound and how it
 * ends, ringer-mode handling, the stop paths, and PrayTime's output. Each test runs with UTC as
 * the default zone, and every sound AzanSvc can load is registered with a 1000 ms duration. Idling
 * the looper past that duration fires the completion callbacks. Expected alarm lists are derived
 * from the stored "prayer_time" string and compared with what AlarmManager holds.
 */
package arz.prayertimemalay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CopyingPendingIntent.class)
public class PrayerTimesTest {
	/**
	 * Indexed so that entry n is the alarm with request code n + 1, matching the keys that
	 * alarmList and expected produce.
	 */
	static final String[] NAMES = {"Fajr", "Dhuhr", "Asr", "Maghrib", "Isha", "Tahajud"};
	Application ctx = RuntimeEnvironment.getApplication();
	SharedPreferences p = ctx.getSharedPreferences("iHealth", 0);
	/**
	 * Captured before setUp switches to UTC so tearDown can restore the zone for other tests.
	 */
	TimeZone tz = TimeZone.getDefault();

	@Before
	public void setUp() {
		// With UTC as the default, %tR and the HH:mm formatter print the same clock the app used
		// to schedule, so alarm strings compare as text.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// ShadowMediaPlayer can only prepare a source that has MediaInfo, here 1000 ms long with
		// no preparation delay. The azan sounds, the dua and the default alarm tone are all
		// registered.
		for (int id : new AzanSvc().azans) {
			media(Uri.parse("android.resource://arz.prayertimemalay/" + id));
		}
		media(Uri.parse("android.resource://arz.prayertimemalay/" + R.raw.dua));
		media(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(tz);
	}

	void media(Uri u) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, u), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Takes either a Uri or a raw resource id, the two forms that play is given.
	 */
	DataSource src(Object u) {
		return DataSource.toDataSource(ctx, u instanceof Uri ? (Uri) u : Uri.parse("android.resource://arz.prayertimemalay/" + u));
	}

	/**
	 * Runs main-looper work that is due within ms of fake time. Passing 1001 runs past the 1000 ms
	 * sounds, which fires their completion callbacks.
	 */
	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * idle(0) runs the receivers and any work they post before the test checks the results.
	 */
	void send(Intent i) {
		ctx.sendBroadcast(i);
		idle(0);
	}

	Intent alarm(String name) {
		return new Intent(ctx, MyBroadcast.class).putExtra("name", name);
	}

	NotificationManager nm() {
		return ctx.getSystemService(NotificationManager.class);
	}

	List<ScheduledAlarm> alarms() {
		return shadowOf(ctx.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	/**
	 * A TreeMap keyed by request code gives a stable order, for example "{1=Fajr 05:10, …}". Each
	 * alarm is also checked to be an RTC_WAKEUP broadcast to MyBroadcast that is allowed while
	 * idle.
	 */
	String alarmList() {
		TreeMap<Integer, String> m = new TreeMap<>();
		for (ScheduledAlarm a : alarms()) {
			ShadowPendingIntent s = shadowOf(a.operation);
			assertTrue(a.isAllowWhileIdle() && a.type == AlarmManager.RTC_WAKEUP && s.isBroadcast());
			assertEquals(MyBroadcast.class.getName(), s.getSavedIntent().getComponent().getClassName());
			m.put(s.getRequestCode(), s.getSavedIntent().getStringExtra("name") + " " + String.format("%tR", a.triggerAtTime));
		}
		return m.toString();
	}

	/**
	 * Fields 0, 2, 3, 5 and 6 of the string give Fajr, Dhuhr, Asr, Maghrib and Isha. Tahajud
	 * reuses field 0 minus 1800000 ms, so Fajr "05:10 am" yields "6=Tahajud 04:40".
	 */
	String expected(String pt) throws Exception {
		SimpleDateFormat in = new SimpleDateFormat("hh:mm a", Locale.US), out = new SimpleDateFormat("HH:mm");
		String[] f = pt.split(",");
		int[] idx = {0, 2, 3, 5, 6, 0};
		TreeMap<Integer, String> m = new TreeMap<>();
		for (int n = 0; n < 6; n++) {
			m.put(n + 1, NAMES[n] + " " + out.format(new Date(in.parse(f[idx[n]]).getTime() - (n == 5 ? 1800000 : 0))));
		}
		return m.toString();
	}

	/**
	 * Scheduling is expected to store the next day's times in prayer_time, so comparisons use
	 * tomorrow's PrayTime string.
	 */
	String tomorrow(double lat, double lng) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		return PrayTime.main(ctx, c, lat, lng);
	}

	AzanSvc start(String action) {
		// Sends the action as the prayer name, which is how the alarms start the service.
		return Robolectric.buildService(AzanSvc.class, new Intent(action, null, ctx, AzanSvc.class)).create().startCommand(0, 1).get();
	}

	/**
	 * Checks the first sound, idles just past its 1000 ms, and then either expects the dua and a
	 * second 1001 ms, or expects stopSelf right away when dua is false.
	 */
	AzanSvc play(String action, Object sound, boolean dua) {
		AzanSvc s = start(action);
		assertEquals(src(sound), shadowOf(s.mp).getDataSource());
		idle(1001);
		assertEquals(!dua, shadowOf(s).isStoppedBySelf());
		if (dua) {
			assertEquals(src(R.raw.dua), shadowOf(s.mp).getDataSource());
			idle(1001);
		}
		assertTrue(shadowOf(s).isStoppedBySelf());
		return s;
	}

	@Test
	public void settingShowsTimesAndSavesPlace() throws Exception {
		AppWidgetManager wm = AppWidgetManager.getInstance(ctx);
		// The widget exists before the activity starts, so the refresh broadcast has a
		// PrayerStatus view to redraw.
		int w = shadowOf(wm).createWidgets(PrayerStatus.class, R.layout.prayer_status, 1)[0];
		Activity a = Robolectric.buildActivity(PrayerTimeSetting.class).setup().get();
		String[] f = PrayTime.main(ctx, Calendar.getInstance(), 24.4683, 39.6108).split(",");
		// Fields 1 and 5, sunrise and sunset, are left out. Language 0 gives the English names.
		assertEquals("Fajr  " + f[0] + "\nDhuhr  " + f[2] + "\nAsr  " + f[3] + "\nMaghrib  " + f[4] + "\nIsha  " + f[6], ((TextView) a.findViewById(R.id.times)).getText().toString());
		((EditText) a.findViewById(R.id.latitude)).setText("3.139");
		((EditText) a.findViewById(R.id.longitude)).setText("101.6869");
		((Spinner) a.findViewById(R.id.language)).setSelection(2);
		// Language 2 switches names to Malay, which the Subuh checks below rely on.
		a.findViewById(R.id.save).performClick();
		idle(0);
		assertEquals("3.139", p.getString("Latitude", ""));
		assertEquals("101.6869", p.getString("Longitude", ""));
		assertEquals(2, p.getInt("language", 0));
		// substring(0, 8) is Fajr's "hh:mm am" at the new place.
		assertTrue(((TextView) a.findViewById(R.id.times)).getText().toString().startsWith("Subuh  " + PrayTime.main(ctx, Calendar.getInstance(), 3.139, 101.6869).substring(0, 8)));
		// Saving reschedules. prayer_time becomes tomorrow's times for the new coordinates, and
		// the alarm list is derived from it.
		assertEquals(tomorrow(3.139, 101.6869), p.getString("prayer_time", ""));
		assertEquals(expected(p.getString("prayer_time", "")), alarmList());
		assertTrue(((TextView) shadowOf(wm).getViewFor(w).findViewById(R.id.Fajr)).getText().toString().startsWith("Subuh\n"));
	}

	@Test
	public void bootSchedulesAlarmsAndStartsService() throws Exception {
		long now = System.currentTimeMillis();
		// Boot uses the default coordinates because none are saved.
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(tomorrow(24.4683, 39.6108), p.getString("prayer_time", ""));
		assertEquals(expected(p.getString("prayer_time", "")), alarmList());
		for (ScheduledAlarm a : alarms()) {
			// Each alarm falls after the broadcast and no more than 86400000 ms (one day) after
			// the moment of this check.
			assertTrue(a.triggerAtTime > now && a.triggerAtTime - 86400000 <= System.currentTimeMillis());
		}
		Intent i = shadowOf(ctx).getNextStartedService();
		assertEquals("bootcomp", i.getAction());
		// The "bootcomp" start posts foreground notification 1, removes it, and stops itself
		// without creating a player.
		AzanSvc s = Robolectric.buildService(AzanSvc.class, i).create().startCommand(0, 1).get();
		assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
		assertTrue(shadowOf(s).isForegroundStopped() && shadowOf(s).getNotificationShouldRemoved() && shadowOf(s).isStoppedBySelf());
		assertNull(s.mp);
	}

	@Test
	public void prayerAlarmPlaysOrNotifies() {
		AppWidgetManager wm = AppWidgetManager.getInstance(ctx);
		int w = shadowOf(wm).createWidgets(PrayerStatus.class, R.layout.prayer_status, 1)[0];
		// Asr's flag is true, so its alarm starts AzanSvc instead of posting notification 1.
		// Isha's flag is unset, so Isha posts the notification, with a Malay title under language
		// 2.
		p.edit().putBoolean("Asr", true).putInt("language", 2).commit();
		send(alarm("Asr"));
		Intent i = shadowOf(ctx).getNextStartedService();
		assertEquals("Asr", i.getAction());
		assertEquals(AzanSvc.class.getName(), i.getComponent().getClassName());
		assertNull(shadowOf(nm()).getNotification(1));
		// nextpray moves to the slot after the one that fired. Asr gives 3, and Isha wraps to 0.
		assertEquals(3, p.getInt("nextpray", 0));
		send(alarm("Isha"));
		assertNull(shadowOf(ctx).getNextStartedService());
		assertEquals("Isyak telah tiba", shadowOf(nm()).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(0, p.getInt("nextpray", -1));
		assertTrue(((TextView) shadowOf(wm).getViewFor(w).findViewById(R.id.Fajr)).getText().toString().startsWith("Subuh\n"));
	}

	@Test
	public void followUpAlarmAndTahajudRescheduleWithAmPmParsing() {
		// Latitude 90 makes PrayTime return "", so the Tahajud alarm has no day to rebuild and
		// schedules nothing. "Dhuhr+p" 10 makes Dhuhr schedule a follow-up 600000 ms later, with
		// request code 11.
		p.edit().putBoolean("ptnotify", true).putInt("Dhuhr+p", 10).putBoolean("prnot", false).putString("Latitude", "90").commit();
		send(alarm("Tahajud"));
		assertEquals("{}", alarmList());
		long now = System.currentTimeMillis();
		send(alarm("Dhuhr"));
		assertEquals(0, shadowOf(nm()).size());
		ScheduledAlarm a = alarms().get(0);
		assertEquals("{11=Dhuhrp " + String.format("%tR", a.triggerAtTime) + "}", alarmList());
		assertEquals(now + 600000, a.triggerAtTime, 5000);
		// The follow-up alarm schedules nothing further, so exactly one alarm remains.
		send(alarm("Dhuhrp"));
		assertEquals(1, alarms().size());
		// Fajr at 12:10 am must become 00:10, which checks that am/pm is read and not only the
		// hour digits.
		String pt = "12:10 am,06:00 am,12:30 pm,01:15 pm,07:00 pm,07:00 pm,08:05 pm";
		p.edit().putString("prayer_time", pt).commit();
		// Tahajud schedules from the stored string and leaves it unchanged.
		send(alarm("Tahajud"));
		assertEquals(pt, p.getString("prayer_time", ""));
		assertEquals("{1=Fajr 00:10, 2=Dhuhr 12:30, 3=Asr 13:15, 4=Maghrib 19:00, 5=Isha 20:05, 6=Tahajud 23:40, 11=Dhuhrp " + String.format("%tR", a.triggerAtTime) + "}", alarmList());
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		for (ScheduledAlarm t : alarms()) {
			// Request code 6 is Tahajud, which lands on tomorrow's date at 23:40.
			if (shadowOf(t.operation).getRequestCode() == 6) {
				assertEquals(String.format("%tF", c), String.format("%tF", t.triggerAtTime));
			}
		}
		// At boot, with Fajr at 05:10 am, Tahajud falls 30 minutes earlier at 04:40.
		p.edit().putString("prayer_time", pt.replace("12:10", "05:10")).commit();
		send(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(alarmList().contains("6=Tahajud 04:40"));
	}

	@Test
	public void prayTimeFormatOrderAndPole() throws Exception {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
		// Calendar months count from 0, so this is 15 March 2024.
		c.set(2024, 2, 15);
		String s = PrayTime.main(ctx, c, 3.139, 101.6869);
		assertTrue(s, s.matches("(\\d\\d:\\d\\d [ap]m,){6}\\d\\d:\\d\\d [ap]m"));
		String[] f = s.split(",");
		assertTrue(f[2], f[2].matches("01:\\d\\d pm"));
		SimpleDateFormat in = new SimpleDateFormat("hh:mm a", Locale.US);
		for (int i = 1; i < 7; i++) {
			// Times must rise through the day. Only fields 4 and 5, sunset and Maghrib, may be
			// equal.
			assertTrue(s, in.parse(f[i - 1]).getTime() < in.parse(f[i]).getTime() || i == 5 && f[4].equals(f[5]));
		}
		// On 21 June at latitude 89 the sun does not set, so no Fajr is computed and the result is
		// "".
		c.set(2024, 5, 21);
		assertEquals("", PrayTime.main(ctx, c, 89.0, 0.0));
	}

	@Test
	public void azanPlaysCallThenDua() {
		// DhuhrAzan 5 selects the mustapha sound, followed by the dua.
		p.edit().putInt("DhuhrAzan", 5).commit();
		AzanSvc s = play("Dhuhr", R.raw.mustapha, true);
		assertEquals(1, shadowOf(s).getLastForegroundNotificationId());
		assertNotNull(shadowOf(s).getLastForegroundNotification().contentView.apply(ctx, null).findViewById(R.id.stop));
		assertEquals(1000, shadowOf(ctx.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void azanSoundChoicesAndEndings() throws Exception {
		// With IshaAzan 12, Isha plays qitaami until custom_5.mp3 exists in the azan directory,
		// and plays that file afterwards. AsrAzan 3 plays the default alarm tone with no dua.
		p.edit().putInt("IshaAzan", 12).putInt("AsrAzan", 3).commit();
		play("Fajr", R.raw.fajr, true);
		play("Isha", R.raw.qitaami, true);
		File f = new File(ctx.getDir("azan", 0), "custom_5.mp3");
		f.createNewFile();
		media(Uri.fromFile(f));
		play("Isha", Uri.fromFile(f), true);
		play("Asr", RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM), false);
		// Maghribp plays the iqamat sound, and the "iqamat" flag is true only while it plays.
		AzanSvc s = start("Maghribp");
		assertTrue(p.getBoolean("iqamat", false));
		assertEquals(src(R.raw.iqamat), shadowOf(s.mp).getDataSource());
		idle(1001);
		assertTrue(shadowOf(s).isStoppedBySelf());
		assertFalse(p.getBoolean("iqamat", true));
		// With nodua set, Dhuhr's default qitaami ends the service without a dua.
		p.edit().putBoolean("nodua", true).commit();
		play("Dhuhr", R.raw.qitaami, false);
	}

	@Test
	public void ringerModeDecidesSoundAndVibration() {
		AudioManager am = ctx.getSystemService(AudioManager.class);
		// Silent gives neither sound nor vibration. Vibrate gives a 1000 ms vibration but no
		// sound. "always" plays sound even in vibrate mode.
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertNull(start("Asr").mp);
		assertEquals(0, shadowOf(ctx.getSystemService(Vibrator.class)).getMilliseconds());
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		assertNull(start("Asr").mp);
		assertEquals(1000, shadowOf(ctx.getSystemService(Vibrator.class)).getMilliseconds());
		p.edit().putBoolean("always", true).commit();
		assertTrue(start("Asr").mp.isPlaying());
	}

	@Test
	public void stopButtonPhoneStateAndAlarmStop() {
		// The notification's stop button and a phone-state broadcast each stop AzanSvc from
		// outside and cancel notification 1. Only AlarmStop makes the service stop itself.
		AzanSvc s = start("Isha");
		send(alarm("Asr"));
		assertNotNull(shadowOf(nm()).getNotification(1));
		shadowOf(s).getLastForegroundNotification().contentView.apply(ctx, null).findViewById(R.id.stop).performClick();
		idle(0);
		assertEquals(AzanSvc.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(nm()).getNotification(1));
		send(alarm("Asr"));
		send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		assertEquals(AzanSvc.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
		assertNull(shadowOf(nm()).getNotification(1));
		assertFalse(shadowOf(s).isStoppedBySelf());
		send(new Intent("AlarmStop"));
		assertTrue(shadowOf(s).isStoppedBySelf());
	}
}

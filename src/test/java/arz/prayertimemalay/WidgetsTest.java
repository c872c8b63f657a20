/*
 * Tests the three home-screen widget providers, pairing provider P[k] with layout L[k]. A fixed
 * prayer_time string makes every slot's time known. at() moves the local clock by changing only
 * the default zone. make(), refresh() and tap() each idle the main looper, so the provider's
 * update has redrawn before a view is read. Checks cover labels, status text, the circle icons
 * held in St0 to St7, background colours, warning notification 1 and 24-hour output.
 */
package arz.prayertimemalay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CopyingPendingIntent.class)
public class WidgetsTest {
	/**
	 * Seven fields in PrayTime order: Fajr, sunrise, Dhuhr, Asr, sunset, Maghrib and Isha.
	 */
	static final String TIMES = "05:00 am,06:30 am,12:30 pm,03:30 pm,07:00 pm,07:00 pm,08:30 pm";
	/**
	 * P and L are parallel, so index k picks a provider and its layout.
	 */
	static final Class[] P = {PrayerStatus.class, VerPrayertime.class, VerPrayertimebig.class};
	static final int[] L = {R.layout.prayer_status, R.layout.ver_prayertime, R.layout.ver_prayertimebig};
	final TimeZone zone = TimeZone.getDefault();
	final Application app = RuntimeEnvironment.getApplication();
	final SharedPreferences prefs = app.getSharedPreferences("iHealth", 0);

	@After
	public void restore() {
		TimeZone.setDefault(zone);
	}

	// Puts the local clock at h:m by choosing the zone offset.
	void at(int h, int m) {
		Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// Minutes from UTC to the wanted time, folded into -720..719. Example: wanting 14:00 at
		// 20:30 UTC gives 840 - 1230 = -390, then (-390 + 2160) % 1440 = 330, and 330 - 720 =
		// -390, a UTC-6:30 zone.
		int d = ((h * 60 + m - u.get(Calendar.HOUR_OF_DAY) * 60 - u.get(Calendar.MINUTE)) % 1440 + 2160) % 1440 - 720;
		// Only the zone changes, so the local date can move a day either way.
		TimeZone.setDefault(new SimpleTimeZone(d * 60000, "T"));
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	int make(int k) {
		// Creating the widget triggers the provider's update, and idle lets it finish before the
		// view is read.
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(P[k], L[k]);
		idle();
		return id;
	}

	View view(int id) {
		return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
	}

	void refresh(int k) {
		app.sendBroadcast(new Intent(app, P[k]).setAction("updatewidget"));
		idle();
	}

	void tap(int id, int viewId) {
		view(id).findViewById(viewId).performClick();
		idle();
	}

	ShadowNotificationManager notes() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static int img(View v, int id) {
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	static int color(View v, int id) {
		return ((ColorDrawable) v.findViewById(id).getBackground()).getColor();
	}

	@Test
	public void prayerStatusShowsAndTaps() {
		at(14, 0);
		// Language 1 takes names from setname2 entries 5 to 9.
		prefs.edit().putString("prayer_time", TIMES).putInt("language", 1).commit();
		int id = make(0);
		View v = view(id);
		Calendar c = Calendar.getInstance();
		assertEquals(c.get(Calendar.YEAR) + " " + Texts.mons[12 + c.get(Calendar.MONTH)] + " " + c.get(Calendar.DAY_OF_MONTH), text(v, R.id.date));
		assertEquals(Texts.setname2[5] + "\n05:00 \u0635", text(v, R.id.Fajr));
		assertEquals(Texts.setname2[8] + "\n07:00 \u0645", text(v, R.id.Magrib));
		assertEquals(Texts.setname2[9] + "\n08:30 \u0645", text(v, R.id.Isha));
		assertEquals(Texts.tpt[1] + " " + Texts.Prayertg[11], text(v, R.id.sts));
		// At 14:00 Dhuhr is the current slot, so its cell carries a colour.
		// colourTurnsRedAndWarnsPastAThird checks how that colour changes.
		assertEquals(0xff8b5a00, color(v, R.id.Dhuhr));
		tap(id, R.id.Dhuhr1);
		v = view(id);
		// A tap on the first circle marks the slot done: St2 (field 2, Dhuhr) becomes 2, the icon
		// turns green and the status line clears.
		assertEquals(2, prefs.getInt("St2", 0));
		assertEquals(R.drawable.greenc, img(v, R.id.Dhuhr1));
		assertEquals("", text(v, R.id.sts));
		// The second icon toggles the azan flag named after the prayer and shows the sound icon.
		tap(id, R.id.Isha2);
		assertTrue(prefs.getBoolean("Isha", false));
		assertEquals(R.drawable.sound, img(view(id), R.id.Isha2));
		// The prayer cell opens PrayerTimeSetting, and the date opens the store listing.
		view(id).findViewById(R.id.Dhuhr).performClick();
		assertEquals(PrayerTimeSetting.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		view(id).findViewById(R.id.date).performClick();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("play.google.com"));
	}

	@Test
	public void verPrayertimeWarnsAndToggles() {
		at(14, 0);
		// Starting at 7 and 9, one tap each brings both to 0, so each wraps after its last choice.
		// A further tap gives 1.
		prefs.edit().putString("prayer_time", TIMES).putInt("backg", 7).putInt("backmg", 9).commit();
		int id = make(1);
		View v = view(id);
		// Tahajud has no stored time, so the row shows it relative to Fajr.
		assertEquals("Tahajud\nFajr-30", text(v, R.id.Tahjud));
		assertEquals("Isha\n08:30 pm", text(v, R.id.Isha));
		assertEquals("Dhuhr Time", text(v, R.id.sts));
		// At 14:00 this provider posts warning notification 1, and the stop view in its layout
		// cancels it.
		Notification n = notes().getNotification(1);
		assertNotNull(n);
		n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.stop).performClick();
		idle();
		assertNull(notes().getNotification(1));
		// The lang button here clears prwarn and shows "X", and no warning is posted again.
		tap(id, R.id.lang);
		assertFalse(prefs.getBoolean("prwarn", true));
		assertEquals("X", text(view(id), R.id.lang));
		assertNull(notes().getNotification(1));
		tap(id, R.id.hrs);
		assertTrue(prefs.getBoolean("24hrs", false));
		assertEquals("24", text(view(id), R.id.hrs));
		tap(id, R.id.backg);
		tap(id, R.id.backmg);
		assertEquals(0, prefs.getInt("backg", -1));
		assertEquals(0, prefs.getInt("backmg", -1));
		tap(id, R.id.backmg);
		assertEquals(1, prefs.getInt("backmg", -1));
	}

	@Test
	public void verPrayertimeBigRendersAndTaps() {
		at(14, 0);
		prefs.edit().putString("prayer_time", TIMES).commit();
		int id = make(2);
		View v = view(id);
		assertEquals("Tahajud\nFajr-30", text(v, R.id.Tahjud));
		assertEquals("Dhuhr Time", text(v, R.id.sts));
		assertNotNull(notes().getNotification(1));
		notes().getNotification(1).contentView.apply(app, new FrameLayout(app)).findViewById(R.id.stop).performClick();
		idle();
		assertNull(notes().getNotification(1));
		tap(id, R.id.Dhuhr2);
		assertTrue(prefs.getBoolean("Dhuhr", false));
		assertEquals(R.drawable.sound, img(view(id), R.id.Dhuhr2));
	}

	@Test
	public void tahajudRowFollowsStatusRules() {
		// 04:45 is after Tahajud (Fajr 05:00 minus 30, so 04:30) and before Fajr, so the Tahajud
		// row is current.
		at(4, 45);
		for (int k = 1; k < 3; k++) {
			// Preferences are shared across both providers, so St7 is reset before each one.
			prefs.edit().putString("prayer_time", TIMES).putInt("St7", 0).commit();
			int id = make(k);
			assertEquals("Tahajud Time", text(view(id), R.id.sts));
			assertEquals(R.drawable.blackc, img(view(id), R.id.Tahjud1));
			tap(id, R.id.Tahjud1);
			assertEquals(2, prefs.getInt("St7", 0));
			assertEquals(R.drawable.greenc, img(view(id), R.id.Tahjud1));
		}
	}

	@Test
	public void noTimesAsksToOpenApp() {
		// Latitude 90 leaves PrayTime empty, so each provider shows the notice and starts
		// PrayerTimeSetting.
		prefs.edit().putString("Latitude", "90").commit();
		for (int k = 0; k < 3; k++) {
			assertEquals("no data, open application first", text(view(make(k)), R.id.sts));
			assertEquals(PrayerTimeSetting.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void doneAndMissedRules() {
		for (int k = 0; k < 3; k++) {
			at(14, 0);
			SharedPreferences.Editor e = prefs.edit().putString("prayer_time", TIMES);
			for (int i = 0; i < 8; i++) e.putInt("St" + i, 0);
			e.commit();
			int id = make(k);
			// At 14:00 Fajr is past and unmarked, so the first draw sets it to 3 with a red icon,
			// and a tap does not undo that. Asr is still ahead, and a tap leaves it at 0.
			assertEquals(3, prefs.getInt("St0", 0));
			assertEquals(R.drawable.redc, img(view(id), R.id.Fajr1));
			tap(id, R.id.Fajr1);
			assertEquals(3, prefs.getInt("St0", 0));
			assertEquals(R.drawable.redc, img(view(id), R.id.Fajr1));
			tap(id, R.id.Asr1);
			assertEquals(0, prefs.getInt("St3", -1));
			tap(id, R.id.Dhuhr1);
			assertEquals(2, prefs.getInt("St2", 0));
			assertEquals(R.drawable.greenc, img(view(id), R.id.Dhuhr1));
			// At 16:00 Asr (15:30) is current. Dhuhr keeps its done state, and Asr shows black.
			at(16, 0);
			refresh(k);
			View v = view(id);
			assertEquals(2, prefs.getInt("St2", 0));
			assertEquals(R.drawable.greenc, img(v, R.id.Dhuhr1));
			assertEquals(R.drawable.blackc, img(v, R.id.Asr1));
			assertEquals("Asr Time", text(v, R.id.sts));
		}
	}

	@Test
	public void colourTurnsRedAndWarnsPastAThird() {
		// 12:31 is one minute into Dhuhr. At 15:20, 170 of the 180 minutes from Dhuhr 12:30 to Asr
		// 15:30 have passed.
		at(12, 31);
		prefs.edit().putString("prayer_time", TIMES).commit();
		int[] ids = new int[3], start = new int[3];
		for (int k = 0; k < 3; k++) {
			ids[k] = make(k);
			start[k] = color(view(ids[k]), R.id.Dhuhr);
			// In an ARGB int, bits 8 to 15 are green and bits 16 to 23 are red. The early colour
			// is more green than red.
			assertTrue((start[k] >> 8 & 255) > (start[k] >> 16 & 255));
		}
		assertNull(notes().getNotification(1));
		at(15, 20);
		for (int k = 0; k < 3; k++) {
			refresh(k);
			int late = color(view(ids[k]), R.id.Dhuhr);
			assertTrue((late >> 16 & 255) > (start[k] >> 16 & 255));
			assertTrue((late >> 8 & 255) < (start[k] >> 8 & 255));
		}
		assertNotNull(notes().getNotification(1));
	}

	@Test
	public void twentyFourHourTimes() {
		at(14, 0);
		// Isha at 12:10 am must print as 00:10 in 24-hour mode, not as 12:10.
		prefs.edit().putString("prayer_time", TIMES.replace("08:30 pm", "12:10 am")).putBoolean("24hrs", true).commit();
		for (int k = 0; k < 3; k++) {
			View v = view(make(k));
			assertTrue(text(v, R.id.Fajr).endsWith("\n05:00"));
			assertTrue(text(v, R.id.Dhuhr).endsWith("\n12:30"));
			assertTrue(text(v, R.id.Asr).endsWith("\n15:30"));
			assertTrue(text(v, R.id.Isha).endsWith("\n00:10"));
		}
	}
}

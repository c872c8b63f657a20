/*
 * Drives the phrase screen (MainActivity) and its floating popup (MyService) under Robolectric,
 * checking them against the "iHealth" preferences. Each test opens the activity or builds the
 * service and acts on views by id. It then reads back preference keys, the shadow application's
 * queues of started and stopped services and activities, the clipboard, and the views the service
 * added to the window manager. A helper that reads a queue empties it, so a later call sees only
 * what happened after the earlier one.
 */
package arz.prayertimemalay.islamicmessages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import arz.prayertimemalay.PrayerTimeSetting;
import arz.prayertimemalay.R;

import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class IslamicMessagesTest {
	/**
	 * The share text must end with this store page, and the rate button must open it as its data
	 * string.
	 */
	static final String STORE = "http://play.google.com/store/apps/details?id=arz.islamiceventmanager";
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Tests write keys such as "popv", "popvm", "size" and "tray" here before opening the activity
	 * or service, and read them back afterwards.
	 */
	SharedPreferences prefs = app.getSharedPreferences("iHealth", 0);
	/**
	 * Cell heights and text sizes are checked as fractions of heightPixels.
	 */
	DisplayMetrics dm = app.getResources().getDisplayMetrics();

	@Before
	public void setUp() {
		// Overlay permission is granted by default, so the pop and unlock paths start the service
		// unless a test revokes it.
		ShadowSettings.setCanDrawOverlays(true);
		// adl is static on MainActivity, so without this reset its value would carry over from an
		// earlier test.
		MainActivity.adl = false;
	}

	/**
	 * setup() runs create, start and resume; draining both service queues afterwards keeps a start
	 * made during startup out of later assertions.
	 */
	MainActivity open() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		started();
		stopped();
		return a;
	}

	/**
	 * Pulls intents until the queue returns null and reports whether any of them named MyService;
	 * |= keeps looping after a match, so the queue is always left empty and intents for other
	 * components are discarded too.
	 */
	boolean took(Supplier<Intent> next) {
		boolean any = false;
		for (Intent i; (i = next.get()) != null; )
			any |= MyService.class.getName().equals(i.getComponent().getClassName());
		return any;
	}

	boolean started() {
		return took(shadowOf(app)::getNextStartedService);
	}

	boolean stopped() {
		return took(shadowOf(app)::getNextStoppedService);
	}

	boolean popv() {
		return prefs.getBoolean("popv", false);
	}

	void click(MainActivity a, int id) {
		a.findViewById(id).performClick();
	}

	/**
	 * For a size of 15 and a heightPixels of 800, the minimum height must be 800 / 15 = 53
	 * (integer division) and the text size 800 / 30f ≈ 26.67, within 0.5.
	 */
	void assertCell(View v, int i, int size) {
		TextView t = (TextView) v;
		assertEquals(MainActivity.lbl[i], t.getText().toString());
		assertEquals(dm.heightPixels / size, t.getMinHeight());
		assertEquals(dm.heightPixels / (size * 2f), t.getTextSize(), 0.5);
	}

	/**
	 * Robolectric's window manager shadow keeps the views added to it, so this lists what the
	 * service currently shows over other apps.
	 */
	List<View> windows(MyService s) {
		return ((ShadowWindowManagerImpl) Shadow.extract(s.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	String clip() {
		return ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void gridOfPhrasesResizedBySeekBarAndBackOpensPrayerTimes() {
		MainActivity a = open();
		GridView g = a.findViewById(R.id.lists);
		SeekBar s = a.findViewById(R.id.big);
		assertEquals(29, g.getAdapter().getCount());
		// Progress 2 goes with a grid size of 15, and progress 3 below stores a size of 10.
		assertCell(g.getAdapter().getView(0, null, g), 0, 15);
		assertEquals(3, s.getMax());
		assertEquals(2, s.getProgress());
		s.setProgress(3);
		assertEquals(10, prefs.getInt("size", 0));
		assertEquals(29, g.getAdapter().getCount());
		assertCell(g.getAdapter().getView(28, null, g), 28, 10);
		// Back is consumed, finishes the screen and opens the prayer time settings instead.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(a.isFinishing());
		assertEquals(PrayerTimeSetting.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void popButtonTurnsPopupOnAndOffAskingForOverlayFirst() {
		MainActivity a = open();
		click(a, R.id.pop);
		assertTrue(popv());
		assertTrue(started());
		click(a, R.id.pop);
		assertFalse(popv());
		assertTrue(stopped());
		// Turning the popup off stops the service without starting it again.
		assertFalse(started());
		// Without overlay permission, the click asks for it in system settings for this package
		// and starts no service.
		ShadowSettings.setCanDrawOverlays(false);
		click(a, R.id.pop);
		assertFalse(started());
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, r.intent.getAction());
		assertEquals("package:arz.prayertimemalay", r.intent.getDataString());
		ShadowSettings.setCanDrawOverlays(true);
		// Once permission is granted, the returned result, even with code 0, starts the service
		// and sets popv.
		shadowOf(a).receiveResult(r.intent, 0, null);
		assertTrue(started());
		assertTrue(popv());
	}

	@Test
	public void trayOrientationAndWhatsAppChoicesAreStored() {
		MainActivity a = open();
		click(a, R.id.switc2);
		assertFalse(prefs.getBoolean("tray", true));
		assertTrue(((CheckBox) a.findViewById(R.id.switc2)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.switc1)).isChecked());
		click(a, R.id.switc1);
		assertTrue(prefs.getBoolean("tray", false));
		click(a, R.id.gp1);
		assertTrue(prefs.getBoolean("ori", false));
		assertTrue(((CheckBox) a.findViewById(R.id.hor)).isChecked());
		click(a, R.id.gp2);
		assertFalse(prefs.getBoolean("ori", true));
		assertTrue(((CheckBox) a.findViewById(R.id.ver)).isChecked());
		click(a, R.id.wapp);
		assertTrue(prefs.getBoolean("wapp", false));
		click(a, R.id.wapp);
		assertFalse(prefs.getBoolean("wapp", true));
	}

	@Test
	public void restartsKeepPopupStateAndCancStopsItUnlessForced() {
		// popv is set before opening, so the popup is already marked on.
		prefs.edit().putBoolean("popv", true).commit();
		MainActivity a = open();
		SeekBar s = a.findViewById(R.id.big);
		// Each action changes a setting the popup uses; the seek bar moves between 0 and 1, so its
		// progress always changes.
		Runnable[] restarts = {() -> s.setProgress(s.getProgress() == 0 ? 1 : 0), () -> click(a, R.id.switc2), () -> click(a, R.id.gp1)};
		for (Runnable r : restarts) {
			r.run();
			assertTrue(popv());
			// & rather than && reads both queues even when the first is false, so neither carries
			// entries into the next round.
			assertTrue(stopped() & started());
		}
		// swt turns the popup off and stops it.
		click(a, R.id.swt);
		assertFalse(popv());
		assertTrue(stopped());
		assertFalse(started());
		for (Runnable r : restarts) {
			r.run();
			assertFalse(popv());
		}
		// Drains anything left by the loop above, so the next check sees only the swt click.
		started();
		prefs.edit().putBoolean("popvm", true).commit();
		click(a, R.id.swt);
		assertFalse(popv());
		// With popvm set, swt still clears popv, yet the service is started.
		assertTrue(started());
	}

	boolean unlock() {
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		// Idling the main looper runs the receivers for the broadcast before the service queue is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		return started();
	}

	@Test
	public void unlockStartsPopupWhenOnAndOverlayAllowed() {
		// With neither popv nor popvm set, unlocking starts nothing; either key alone is enough,
		// but not without overlay permission.
		assertFalse(unlock());
		prefs.edit().putBoolean("popvm", true).commit();
		assertTrue(unlock());
		prefs.edit().putBoolean("popvm", false).putBoolean("popv", true).commit();
		assertTrue(unlock());
		ShadowSettings.setCanDrawOverlays(false);
		assertFalse(unlock());
	}

	@Test
	public void popupShowsPhrasesOverAppsAndSendsTappedOne() {
		// size 20 sets the cell scale, ori true a horizontal popup, and wapp true sending on tap.
		prefs.edit().putInt("size", 20).putBoolean("ori", true).putBoolean("wapp", true).commit();
		ServiceController<MyService> c = Robolectric.buildService(MyService.class).create();
		List<View> views = windows(c.get());
		assertEquals(1, views.size());
		LinearLayout popup = (LinearLayout) views.get(0);
		// Child 0 of the popup is the fold toggle, and child 1 is the scroller that holds one view
		// per phrase.
		ViewGroup scroller = (ViewGroup) popup.getChildAt(1);
		LinearLayout phrases = (LinearLayout) scroller.getChildAt(0);
		assertEquals(LinearLayout.HORIZONTAL, popup.getOrientation());
		assertEquals(LinearLayout.HORIZONTAL, phrases.getOrientation());
		assertEquals(View.VISIBLE, scroller.getVisibility());
		assertEquals(29, phrases.getChildCount());
		assertCell(phrases.getChildAt(4), 4, 20);
		phrases.getChildAt(4).performClick();
		// The copied text comes from txt, while the cell shows the matching entry of lbl.
		assertEquals(MainActivity.txt[4], clip());
		Intent send = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.whatsapp", send.getPackage());
		assertEquals(MainActivity.txt[4], send.getStringExtra(Intent.EXTRA_TEXT));
		// The toggle folds the phrase list away; destroying the service then removes the window.
		popup.getChildAt(0).performClick();
		assertEquals(View.GONE, scroller.getVisibility());
		c.destroy();
		assertTrue(windows(c.get()).isEmpty());
	}

	@Test
	public void popupColumnStartsFoldedAndWithoutWhatsAppOnlyCopies() {
		// With tray false the popup is a vertical column that starts folded.
		prefs.edit().putBoolean("tray", false).commit();
		MyService s = Robolectric.buildService(MyService.class).create().get();
		LinearLayout popup = (LinearLayout) windows(s).get(0);
		ScrollView scroller = (ScrollView) popup.getChildAt(1);
		LinearLayout phrases = (LinearLayout) scroller.getChildAt(0);
		assertEquals(LinearLayout.VERTICAL, popup.getOrientation());
		assertEquals(LinearLayout.VERTICAL, phrases.getOrientation());
		assertEquals(View.GONE, scroller.getVisibility());
		popup.getChildAt(0).performClick();
		assertEquals(View.VISIBLE, scroller.getVisibility());
		phrases.getChildAt(0).performClick();
		assertEquals(MainActivity.txt[0], clip());
		// With wapp unset, a tap only copies and starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void shareOffersChooserWithStoreLinkAndRateOpensStorePage() {
		MainActivity a = open();
		click(a, R.id.share);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));
		click(a, R.id.star);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(STORE, view.getDataString());
	}

	@Test
	public void adButtonShowsNothingWithoutServerAndResumePreloads() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// The ad class's loadAd always reports a failed load and isLoaded stays false, so the
		// click opens nothing but sets adl.
		click(c.get(), R.id.gett);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(MainActivity.adl);
		// Pausing and resuming resets adl to false.
		c.pause().resume();
		assertFalse(MainActivity.adl);
	}
}

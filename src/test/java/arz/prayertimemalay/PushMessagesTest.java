/*
 * Feeds data messages with "title" and "text" keys to MyFirebaseMessagingService.onMessageReceived
 * and checks the effects. Command titles write a value from the text into the "iHealth"
 * preferences and post nothing. ServerPT titles and any other non-empty title post notification
 * 99. The tests read that notification's title, body and saved tap intent.
 */
package arz.prayertimemalay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("iHealth", 0);
	MyFirebaseMessagingService svc = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

	void push(String title, String text) {
		svc.onMessageReceived(new RemoteMessage.Builder("to@x").addData("title", title).addData("text", text).build());
	}

	Notification posted() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(99);
	}

	Intent tap(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	String text(Notification n, String key) {
		return n.extras.getCharSequence(key).toString();
	}

	@Test
	public void commandsStoreValues() {
		// SetInt and SetLong take "value:key", SetText takes "key@#value", and SetFlag and
		// ClearFlag take a bare key.
		push("AdID_Adv", "ca-app-1");
		push("SetFlag", "prwarn");
		push("SetFlag", "nodua");
		push("ClearFlag", "nodua");
		push("SetInt", "15:Tahajud+");
		push("SetLong", "15:delay");
		push("SetText", "city@#Kuala Lumpur");
		assertEquals("ca-app-1", prefs.getString("AdID_Adv", ""));
		assertTrue(prefs.getBoolean("prwarn", false));
		assertFalse(prefs.getBoolean("nodua", true));
		assertEquals(15, prefs.getInt("Tahajud+", 0));
		assertEquals(15L, prefs.getLong("delay", 0));
		assertEquals("Kuala Lumpur", prefs.getString("city", ""));
		assertNull(posted());
	}

	@Test
	public void setFlagNeverTurnsPopvmBackOn() {
		// popvm can be set only once. After a ClearFlag, a later SetFlag leaves it false.
		push("SetFlag", "popvm");
		assertTrue(prefs.getBoolean("popvm", false));
		push("ClearFlag", "popvm");
		push("SetFlag", "popvm");
		assertFalse(prefs.getBoolean("popvm", true));
	}

	@Test
	public void newVersionPostsUpdateNoticeOpeningStore() {
		// ver2.5 posts nothing, while ver3.1 posts the update notice. The number after "ver" is
		// stored as a float in update-v.
		push("ServerPTApp", "ver2.5");
		assertNull(posted());
		push("ServerPTApp", "ver3.1");
		Notification n = posted();
		assertEquals(Texts.tupdate[0], text(n, Notification.EXTRA_TITLE));
		assertEquals(Intent.ACTION_VIEW, tap(n).getAction());
		assertEquals("http://play.google.com/store/apps/details?id=arz.prayertimemalay", tap(n).getDataString());
		assertEquals(3.1f, prefs.getFloat("update-v", 0), 0);
	}

	@Test
	public void shareAndLinkNotificationsOpenTheirTargets() {
		// ServerPTShare ignores its text and posts a chooser that wraps an ACTION_SEND of the
		// store listing.
		push("ServerPTShare", "");
		Intent chooser = tap(posted());
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=arz.prayertimemalay"));
		// The text is split at "Msg@" and "Link@": title before, body between, link after.
		// Trailing spaces stay, giving "Eid " and "Mubarak ".
		push("ServerPTLink", "Eid Msg@Mubarak Link@http://x.org/e");
		Notification n = posted();
		assertEquals("Eid ", text(n, Notification.EXTRA_TITLE));
		assertEquals("Mubarak ", text(n, Notification.EXTRA_TEXT));
		assertEquals("http://x.org/e", tap(n).getDataString());
		push("ServerPTLink", "Eid Msg@Mubarak Link@fb://page/12345");
		assertEquals(Intent.ACTION_VIEW, tap(posted()).getAction());
		assertEquals("https://www.facebook.com/12345", tap(posted()).getDataString());
	}

	@Test
	public void messageShowsTextOfUsersLanguage() {
		// ServerPTMsg carries one text per language after "@#n". The title is fixed, and the body
		// is the part for the stored language, which is 0 when unset.
		push("ServerPTMsg", "@#0Peace@#1Salam@#2Damai");
		Notification n = posted();
		assertEquals("\u0628\u0650\u0633\u0652\u0645\u0650 \u0627\u0644\u0644\u0647\u0650 \u0627\u0644\u0631\u064e\u0651\u062d\u0652\u0645\u0670\u0646\u0650 \u0627\u0644\u0631\u064e\u0651\u062d\u0650\u064a\u0652\u0645\u0650", text(n, Notification.EXTRA_TITLE));
		assertEquals("Peace", text(n, Notification.EXTRA_TEXT));
		prefs.edit().putInt("language", 2).commit();
		push("ServerPTMsg", "@#0Peace@#1Salam@#2Damai");
		assertEquals("Damai", text(posted(), Notification.EXTRA_TEXT));
	}

	@Test
	public void otherTitlePostsPlainNoticeAndEmptyTitleNothing() {
		// An empty title posts nothing. Any unrecognised title is shown as is, and tapping it
		// opens PrayerTimeSetting.
		push("", "ignored");
		assertNull(posted());
		push("Ramadan", "starts tomorrow");
		Notification n = posted();
		assertEquals("Ramadan", text(n, Notification.EXTRA_TITLE));
		assertEquals("starts tomorrow", text(n, Notification.EXTRA_TEXT));
		assertEquals(PrayerTimeSetting.class.getName(), tap(n).getComponent().getClassName());
	}
}

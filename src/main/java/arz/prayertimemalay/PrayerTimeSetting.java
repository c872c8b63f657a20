package arz.prayertimemalay;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;

/**
 * The launcher screen: today's five prayer times, and the place and language they are shown for.
 */
public class PrayerTimeSetting extends Activity {
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prayer_time_setting);
		// "iHealth" is the file every other part of the app reads.
		preferences = getSharedPreferences("iHealth", MODE_PRIVATE);
		((EditText) findViewById(R.id.latitude)).setText(preferences.getString("Latitude", "" + 24.4683));
		((EditText) findViewById(R.id.longitude)).setText(preferences.getString("Longitude", "" + 39.6108));
		((Spinner) findViewById(R.id.language)).setSelection(preferences.getInt("language", 0));
		refresh();
	}

	public void save(View v) {
		EditText latitude = findViewById(R.id.latitude), longitude = findViewById(R.id.longitude);
		try {
			Double.valueOf(latitude.getText().toString());
			Double.valueOf(longitude.getText().toString());
		} catch (NumberFormatException e) {
			latitude.setError("?");
			return;
		}
		preferences.edit()
				.putString("Latitude", latitude.getText().toString())
				.putString("Longitude", longitude.getText().toString())
				.putInt("language", ((Spinner) findViewById(R.id.language)).getSelectedItemPosition())
				.commit();
		refresh();
	}

	/**
	 * Schedules the six alarms with MyBroadcast.setalarms, which also stores "prayer_time", then
	 * refreshes the widgets and shows today's times.
	 */
	void refresh() {
		MyBroadcast alarms = new MyBroadcast();
		alarms.preferences = preferences;
		// As at boot, every slot still ahead today is scheduled for today.
		alarms.azan = -1;
		alarms.setalarms(this);
		// One provider refreshes the other two.
		sendBroadcast(new Intent(this, PrayerStatus.class).setAction("update_widget"));

		int lang = preferences.getInt("language", 0);
		String[] times = PrayTime.main(this, Calendar.getInstance(), Double.valueOf(preferences.getString("Latitude", "" + 24.4683)), Double.valueOf(preferences.getString("Longitude", "" + 39.6108))).split(",");
		StringBuilder shown = new StringBuilder();
		// Fields 1 and 5 are skipped, as MyBroadcast and the widgets skip them.
		for (int i = 0, n = 0; i < times.length && times.length == 7; i++) {
			if (i != 1 && i != 5) {
				shown.append(Texts.setname2[lang * 5 + n++]).append("  ").append(times[i]).append("\n");
			}
		}
		((TextView) findViewById(R.id.times)).setText(shown.toString().trim());
	}
}

package arz.prayertimemalay;

import android.content.Context;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Computes a day's prayer times. The astronomy is done by the adhan library with the Singapore
 * method (Fajr 20 degrees, Isha 18 degrees), the angles used in Malaysia.
 */
public class PrayTime {

	/**
	 * Returns Fajr, Sunrise, Dhuhr, Asr, Sunset, Maghrib and Isha of the given date as "hh:mm am"
	 * in the Calendar's time zone, joined by ",", or "" when the times cannot be computed.
	 */
	public static String main(Context context, Calendar date, Double latitude, Double longitude) {
		PrayerTimes times = new PrayerTimes(new Coordinates(latitude, longitude),
				new DateComponents(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH)),
				CalculationMethod.SINGAPORE.getParameters());
		if (times.fajr == null) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.US);
		format.setTimeZone(date.getTimeZone());
		// Sunset and Maghrib are the same moment with this method.
		Date[] all = {times.fajr, times.sunrise, times.dhuhr, times.asr, times.maghrib, times.maghrib, times.isha};
		StringBuilder result = new StringBuilder();
		for (Date time : all) {
			result.append(result.length() > 0 ? "," : "").append(format.format(time).toLowerCase(Locale.US));
		}
		return result.toString();
	}
}

// Stand-in for firebase-crash, which no registry here serves: a report is logged as the device's
// crash reporter would record it, with the one member the app calls.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
	public static void report(Throwable throwable) {
		Log.e("FirebaseCrash", "reported", throwable);
	}
}

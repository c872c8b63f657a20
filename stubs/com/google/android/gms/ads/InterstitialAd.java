// Stand-in for the ad SDK's interstitial ad. There is no ad server: loadAd never loads, the
// listener hears a failed load ("no fill", code 3), isLoaded() stays false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onAdFailedToLoad(3);
		}
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}

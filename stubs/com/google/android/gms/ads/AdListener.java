// Stand-in for the ad SDK's listener: there is no ad server, so only a failed load is heard.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdFailedToLoad(int errorCode) {
	}
}

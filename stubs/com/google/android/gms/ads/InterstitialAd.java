/*
 * Stand-in for the ad service's interstitial ad: the ad service is not rebuilt. No ad ever
 * loads, so isLoaded() is false and show() shows nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * The real interstitial throws if loadAd is called before an ad unit id is set, but this one
	 * never throws.
	 */
	public void loadAd(AdRequest request) {
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}

/*
 * Stand-in for the AppLovin interstitial ad, written from this app's call: it shows no ad and
 * only logs that one was asked for.
 */
package com.applovin.adview;

import android.app.Activity;
import android.util.Log;

public class AppLovinInterstitialAd
{
	public static final String TAG = "AppLovin";

	public static void show(Activity activity)
	{
		// Only logs, where AppLovin's show displays an interstitial.
		Log.i(TAG, "show " + activity.getClass().getSimpleName());
	}
}

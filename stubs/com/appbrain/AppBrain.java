/*
 * Stand-in for the AppBrain ad service, written from this app's calls: it shows no ad and only
 * logs that an interstitial was asked for.
 */
package com.appbrain;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class AppBrain
{
	public static final String TAG = "AppBrain";

	private static final Ads ADS = new Ads();

	public static void init(Context context)
	{
		// Only logs, where the real AppBrain.init sets up the ad SDK.
		Log.i(TAG, "init " + context.getPackageName());
	}

	public static Ads getAds()
	{
		return ADS;
	}

	public static class Ads
	{
		/** Shows no ad; false, as when the service has none to show. */
		public boolean maybeShowInterstitial(Activity activity)
		{
			Log.i(TAG, "maybeShowInterstitial " + activity.getClass().getSimpleName());
			return false;
		}
	}
}

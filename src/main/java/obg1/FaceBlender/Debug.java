/*
 * Sends all of the app's logging to Logcat under one tag, and drops debug lines outside a debug
 * build.
 */
package obg1.FaceBlender;

import android.util.Log;

import com.privirel.andromix.BuildConfig;

/**
 * Log lines of the whole app under one tag; debug lines only in a debug build.
 */
public class Debug
{
	public static final String TAG = "FaceBlender";

	public static void d(String message)
	{
		if (BuildConfig.DEBUG)
			Log.d(TAG, message);
	}

	public static void e(String message)
	{
		Log.e(TAG, message);
	}
}

/*
 * Reads and writes a first-run flag in the app's private SharedPreferences, and reads the
 * installed package's version code.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * The app's own settings, kept in its preferences, and the manifest's version.
 */
public class FaceBlenderSettings
{
	private static final String PREFERENCES_NAME = "FaceBlenderSettings";
	private static final String KEY_FIRST_RUN = "FirstRun";

	private Activity m_Activity;

	public FaceBlenderSettings(Activity activity)
	{
		m_Activity = activity;
	}

	/**
	 * True on the very first call after installation only; the answer is stored at once.
	 */
	public boolean isFirstRun()
	{
		SharedPreferences prefs = m_Activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		boolean firstRun = prefs.getBoolean(KEY_FIRST_RUN, true);
		if (firstRun)
			prefs.edit().putBoolean(KEY_FIRST_RUN, false).commit();
		return firstRun;
	}

	/**
	 * The manifest's versionCode, or 0 when the package can't be read.
	 */
	public int getVersionCode()
	{
		try
		{
			// Flags 0 asks for no extra package details, and only versionCode is read.
			return m_Activity.getPackageManager().getPackageInfo(m_Activity.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Debug.e("Version code not found: " + e.getMessage());
			return 0;
		}
	}
}

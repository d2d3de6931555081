/*
 * Starts the launcher activity that the package manager names, lets the main looper run its queued
 * work, then draws the window and any showing dialog into one bitmap and saves it as a PNG. The
 * looper is idled before drawing so that posted layout and dialog work are on screen.
 */
package obg1.FaceBlender;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, as a phone does it: launches the manifest's launcher activity and writes a
 * PNG of what the screen shows, with a showing dialog over it, into target/. It asserts nothing
 * and is not part of the test run (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is loaded by the name in the launch intent, so this follows whatever activity
		// the manifest marks as launcher.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		shadowOf(getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		screen.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			View window = dialog.getWindow().getDecorView();
			canvas.drawARGB(96, 0, 0, 0);
			// After dimming with black at alpha 96 of 255, the dialog is centred: on a 1080-wide
			// screen, a 900-wide dialog is shifted right by (1080 - 900) / 2 = 90.
			canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
		}

		// FileOutputStream doesn't create folders, so target must already exist under the working
		// directory.
		File file = new File(System.getProperty("user.dir"), "target/screen.png");
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen written to " + file.getPath());
	}
}

/*
 * Runs MainActivity, the home screen, from the launcher. The tests check the labels of its four
 * buttons and the screens that New, Load and Delete open. The first-run help must appear only on
 * the first start; the About dialog must carry its text, clickable links and the version; and Back
 * must reach the AppBrain interstitial call before the screen finishes.
 */
package obg1.FaceBlender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.Button;
import android.widget.TextView;

import com.privirel.andromix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The home screen, the first-run help, About and Back. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest extends AppTest
{
	@Test
	public void launcherShowsTheFourButtonsAndOpensTheirScreens()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The package's launch intent resolves to MainActivity.
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		assertEquals("New", ((Button) main.findViewById(R.id.ButtonNewBlend)).getText().toString());
		assertEquals("Load", ((Button) main.findViewById(R.id.ButtonLoadBlend)).getText().toString());
		assertEquals("Delete", ((Button) main.findViewById(R.id.ButtonDeleteBlend)).getText().toString());
		assertEquals("About", ((Button) main.findViewById(R.id.ButtonAbout)).getText().toString());

		click(main, R.id.ButtonNewBlend);
		// Each getNextStartedActivity consumes the intent, so each check sees only the click just
		// before it.
		assertEquals(NewBlendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(main, R.id.ButtonLoadBlend);
		assertEquals(LoadPhotoBlendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		click(main, R.id.ButtonDeleteBlend);
		assertEquals(DeletePhotoBlendActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void firstRunHelpShowsOnTheVeryFirstStartOnly()
	{
		Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(help);
		assertTrue(help.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.first_run), shadowOf(help).getMessage().toString());
		// Confirming the help is what keeps it from showing again on the next start within the
		// same test.
		help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		Robolectric.buildActivity(MainActivity.class).setup();
		// The latest dialog is still the same object, so the second start showed no new dialog.
		assertSame(help, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aboutShowsTheTextWithClickableLinksAndTheVersionCode()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.ButtonAbout);

		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		TextView text = (TextView) shadowOf(about).getView().findViewById(R.id.AboutText);
		// The text ends with Version: followed by the version code, 12, and no space.
		assertTrue(text.getText().toString(), text.getText().toString().endsWith("Version:12"));
		assertTrue(text.getText().toString().startsWith("Andro Mix blends two faces"));
		assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
		// The links need LinkMovementMethod to answer taps; URLSpans alone only style the text.
		assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void backAsksTheAdServiceThenFinishes()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.onBackPressed();

		assertTrue(main.isFinishing());
		// AppBrain's log tag must carry the interstitial call, naming MainActivity.
		assertTrue(ShadowLog.getLogsForTag(com.appbrain.AppBrain.TAG).stream()
				.anyMatch(log -> log.msg.equals("maybeShowInterstitial MainActivity")));
	}
}

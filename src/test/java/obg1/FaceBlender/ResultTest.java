/*
 * Drives the result screen that blend(newBlendWithTwoFaces()) opens before every test through its
 * options menu and Back key, then checks what it writes to storage. menu picks an item by its
 * shown title, answer fills the newest dialog's name field and presses OK, and latestMessage reads
 * the newest alert's text. Work that finishes later is awaited with idleUntil on an outcome such
 * as a file appearing or the screen finishing. Pictures are compared byte for byte with the stored
 * FaceA, FaceB and FaceC files.
 */
package obg1.FaceBlender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.privirel.andromix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The result screen's Share, Export, Reblend, Edit and Back. */
@RunWith(RobolectricTestRunner.class)
public class ResultTest extends AppTest
{
	private ResultActivity result;
	/**
	 * The blend's file. Tests delete it so that its coming back, or the error its absence causes,
	 * shows what the screen did with it.
	 */
	private final File blended = new File(PhotoStorage.getFilePath(PhotoStorage.FaceCFileName));

	@Before
	public void blendTwoFaces() throws Exception
	{
		result = blend(newBlendWithTwoFaces());
	}

	/**
	 * Finds the item by comparing each title with the string resource rather than by id, then
	 * calls onOptionsItemSelected as a tap would. A title that is not in the menu fails the test
	 * with AssertionError instead of doing nothing.
	 */
	static void menu(ResultActivity activity, int title)
	{
		for (int i = 0; i < shadowOf(activity).getOptionsMenu().size(); i++)
		{
			MenuItem item = shadowOf(activity).getOptionsMenu().getItem(i);
			if (item.getTitle().toString().equals(activity.getString(title)))
			{
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		throw new AssertionError("no menu item " + activity.getString(title));
	}

	/** Types text into the latest dialog's field and presses OK. */
	static void answer(String text) throws InterruptedException
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.EditTextFileName)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Returns only after some other alert has become the latest, so a following latestMessage
		// reads the dialog that OK led to, such as the save error.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
	}

	static String latestMessage()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void shareOffersTheCurrentTabsPictureCopiedToTheTempFile() throws Exception
	{
		// Tab 1 shows FaceB, which is why the temp file is compared with FaceBFileName below.
		result.getTabHost().setCurrentTab(1);
		menu(result, R.string.menu_share);

		Intent chooser = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Share starts a chooser, so the send intent and its stream are taken out of EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File temp = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(PhotoStorage.getFilePath(PhotoStorage.TempFileName), temp.getPath());
		assertArrayEquals(Files.readAllBytes(new File(PhotoStorage.getFilePath(PhotoStorage.FaceBFileName)).toPath()), Files.readAllBytes(temp.toPath()));
	}

	@Test
	public void exportCopiesTheCurrentTabsPictureIntoNewFoldersAndAMissingOneShowsTheError() throws Exception
	{
		// Two folders up from the blend, in Exports/New, which don't exist yet, so the export must
		// create them.
		File target = new File(blended.getParentFile().getParentFile(), "Exports/New/face.jpg");
		result.getTabHost().setCurrentTab(0);
		menu(result, R.string.menu_export);
		answer(target.getPath());
		// The copy finishes later, so the test waits for the file before comparing it with FaceA,
		// tab 0's picture.
		idleUntil(target::exists);
		assertArrayEquals(Files.readAllBytes(new File(PhotoStorage.getFilePath(PhotoStorage.FaceAFileName)).toPath()), Files.readAllBytes(target.toPath()));

		// Tab 2 shows the blend, and deleting its file makes this second export fail.
		result.getTabHost().setCurrentTab(2);
		blended.delete();
		menu(result, R.string.menu_export);
		// The field must hold a newly made default name under FaceBlenderExport, not the path
		// typed before.
		String field = ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.EditTextFileName)).getText().toString();
		assertTrue("a fresh default name", field.contains("/FaceBlenderExport/Blend_"));
		answer(target.getPath() + "2");
		assertEquals(result.getString(R.string.save_error_dialog), latestMessage());
	}

	@Test
	public void reblendWritesTheBlendAgainAndRestartsTheScreen() throws Exception
	{
		// Deleted first, so that the file existing afterwards proves reblend wrote it.
		blended.delete();
		menu(result, R.string.menu_reblend);
		idleUntil(result::isFinishing);
		assertTrue(blended.exists());
		showResult(next(result, ResultActivity.class));
	}

	/**
	 * Lays the view out at 320 by 240 pixels so touch points map to known fractions. It then drags
	 * from the first point to the second with down, move and up events that share one timestamp.
	 */
	private static void mark(ImageViewFace face, float x0, float y0, float x1, float y1)
	{
		face.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
		face.layout(0, 0, 320, 240);
		long now = SystemClock.uptimeMillis();
		face.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0, y0, 0));
		face.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x1, y1, 0));
		face.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@Test
	public void editBlendsWithTheMarkedRectanglesAfterShowingFaceBAndDiscardLeaves() throws Exception
	{
		byte[] automatic = Files.readAllBytes(blended.toPath());
		View save = result.findViewById(R.id.ButtonEditSave);
		menu(result, R.string.menu_edit);
		assertEquals(View.VISIBLE, save.getVisibility());
		assertEquals(0, result.getTabHost().getCurrentTab());
		mark((ImageViewFace) result.getTabHost().getCurrentView(), 0, 0, 160, 120);

		// The first Save doesn't blend yet: it moves to FaceB's tab and shows a toast asking for
		// the second picture.
		save.performClick();
		assertEquals(1, result.getTabHost().getCurrentTab());
		assertEquals(result.getString(R.string.edit_second_Image), ShadowToast.getTextOfLatestToast());
		mark((ImageViewFace) result.getTabHost().getCurrentView(), 160, 120, 320, 240);
		save.performClick();

		idleUntil(result::isFinishing);
		// Rects are logged as left, top, width and height in fractions of the view. B's drag from
		// 160,120 to 320,240 gives 0.5 0.5 0.5 0.5, with a width of 160/320 rather than a right
		// edge of 1.0.
		assertTrue(ShadowLog.getLogsForTag(Debug.TAG).stream().anyMatch(log -> log.msg.equals("Using rect A: 0.0 0.0 0.5 0.5")));
		assertTrue(ShadowLog.getLogsForTag(Debug.TAG).stream().anyMatch(log -> log.msg.equals("Using rect B: 0.5 0.5 0.5 0.5")));
		assertFalse(java.util.Arrays.equals(automatic, Files.readAllBytes(blended.toPath())));

		// The screen that the edit restarted checks Discard, which leaves edit mode and hides Save
		// again.
		ResultActivity again = showResult(next(result, ResultActivity.class));
		menu(again, R.string.menu_edit);
		again.findViewById(R.id.ButtonEditDiscard).performClick();
		assertEquals(View.INVISIBLE, again.findViewById(R.id.ButtonEditSave).getVisibility());
	}

	@Test
	public void backAsksToSaveAndCopiesTheThreePicturesIntoTheNamedFolder() throws Exception
	{
		result.onBackPressed();
		assertEquals(result.getString(R.string.dialog_unsaved), latestMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		answer("Mine");
		idleUntil(result::isFinishing);

		// All three pictures must be copied byte for byte into the folder Mine.
		for (String name : new String[] { PhotoStorage.FaceAFileName, PhotoStorage.FaceBFileName, PhotoStorage.FaceCFileName })
			assertArrayEquals(Files.readAllBytes(new File(PhotoStorage.getFilePath(name)).toPath()),
					Files.readAllBytes(new File(PhotoStorage.getFilePath("Mine/" + name)).toPath()));
	}

	@Test
	public void anEmptyNameShowsTheErrorDialog() throws Exception
	{
		result.onBackPressed();
		press(AlertDialog.BUTTON_POSITIVE);
		answer("");
		assertEquals(result.getString(R.string.save_error_dialog), latestMessage());
	}
}

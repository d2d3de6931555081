/*
 * Saves blends through the result screen, then opens the home screen's Load and Delete screens and
 * checks the list each one shows. saveTwoBlends runs the result screen's Back, Yes and a name
 * twice from one NewBlendActivity. openFromHome presses a home button and returns the activity it
 * started. loadedList waits until every row's thumbnail is set before any row is read. The last
 * test expects the no-saved-files dialog, so it relies on nothing being saved when a test starts.
 */
package obg1.FaceBlender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privirel.andromix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.stream.IntStream;

/** Loading and deleting saved blends. */
@RunWith(RobolectricTestRunner.class)
public class SavedBlendsTest extends AppTest
{
	/** Two blends saved through the result screen's Back, Yes and a name. */
	private void saveTwoBlends() throws Exception
	{
		// One new-blend screen serves both saves; each pass blends again from it and names the
		// result.
		NewBlendActivity newBlend = newBlendWithTwoFaces();
		for (String name : new String[] { "First", "Second" })
		{
			ResultActivity result = blend(newBlend);
			result.onBackPressed();
			press(AlertDialog.BUTTON_POSITIVE);
			ResultTest.answer(name);
			// Waiting for the screen to finish means the named folder is written before the next
			// blend or any listing.
			idleUntil(result::isFinishing);
		}
	}

	private static <T extends Activity> T openFromHome(int button, Class<T> type)
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, button);
		return next(main, type);
	}

	/** The list's rows once their thumbnails are loaded. */
	private static ListView loadedList(Activity activity, int rows) throws InterruptedException
	{
		ListView list = (ListView) activity.findViewById(R.id.list);
		// A row counts as loaded once its image view uses CENTER_CROP, the sign that its thumbnail
		// was set. Waiting on the child count alone could read rows whose pictures are still
		// pending.
		idleUntil(() -> list.getChildCount() == rows && IntStream.range(0, rows).allMatch(
				row -> ((ImageView) list.getChildAt(row).findViewById(R.id.image)).getScaleType() == ImageView.ScaleType.CENTER_CROP));
		// The adapter's count is checked too, since the child count covers only the rows laid out.
		assertEquals(rows, list.getAdapter().getCount());
		return list;
	}

	@Test
	public void loadListsTheBlendsWithThumbnailsAndOpensOneWhoseBackDoesNotAsk() throws Exception
	{
		saveTwoBlends();
		LoadPhotoBlendActivity load = openFromHome(R.id.ButtonLoadBlend, LoadPhotoBlendActivity.class);
		ListView list = loadedList(load, 2);
		for (int row = 0; row < 2; row++)
		{
			assertEquals(row == 0 ? "First" : "Second", ((TextView) list.getChildAt(row).findViewById(R.id.text)).getText().toString());
			ImageView thumbnail = (ImageView) list.getChildAt(row).findViewById(R.id.image);
			assertEquals(160, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
		}

		shadowOf(list).performItemClick(1);
		ResultActivity result = showResult(next(load, ResultActivity.class));
		assertEquals(PhotoStorage.getBlendedFilePath("Second"), result.getIntent().getStringExtra("FaceC"));
		// A loaded blend is already saved, so Back finishes at once without the unsaved dialog.
		result.onBackPressed();
		assertTrue(result.isFinishing());
	}

	@Test
	public void deleteRemovesTheChosenBlendAfterYesAndKeepsItAfterNo() throws Exception
	{
		saveTwoBlends();
		DeletePhotoBlendActivity delete = openFromHome(R.id.ButtonDeleteBlend, DeletePhotoBlendActivity.class);
		ListView list = loadedList(delete, 2);

		// No must keep the folder First. Yes on the same row removes it, and the list reloads to
		// one row, Second.
		shadowOf(list).performItemClick(0);
		assertEquals(delete.getString(R.string.delete_file), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new File(PhotoStorage.getFilePath("First")).exists());

		shadowOf(list).performItemClick(0);
		press(AlertDialog.BUTTON_POSITIVE);
		// Waiting for one loaded row ensures the delete and reload have happened before the folder
		// and adapter are checked.
		loadedList(delete, 1);
		assertFalse(new File(PhotoStorage.getFilePath("First")).exists());
		assertEquals("Second", list.getAdapter().getItem(0));
	}

	@Test
	public void withNothingSavedBothScreensShowADialogThatClosesThem()
	{
		// Each screen is opened directly, not from home, and with nothing saved it must show
		// no_saved_files and finish on OK.
		for (Class<? extends Activity> type : new Class[] { LoadPhotoBlendActivity.class, DeletePhotoBlendActivity.class })
		{
			Activity activity = Robolectric.buildActivity(type).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(dialog);
			assertEquals(activity.getString(R.string.no_saved_files), shadowOf(dialog).getMessage().toString());
			press(AlertDialog.BUTTON_POSITIVE);
			assertTrue(activity.isFinishing());
		}
	}
}

/*
 * Shared groundwork for every test class here, each of which drives the app through Robolectric.
 * Before each test it marks external storage as mounted, empties and re-registers the fake
 * MediaStore provider, and resets Facebook. The static helpers build and compare pictures, and
 * they drive screens the way a user would: click a view, then take the activity that the click
 * started with next(). Because getNextStartedActivity consumes the intent it returns, helpers that
 * only wait use peekNextStartedActivity. Background work is waited out with idleUntil, which polls
 * the main looper.
 */
package obg1.FaceBlender;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import com.facebook.android.Facebook;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: storage mounted, a gallery provider, test pictures, and the app driven
 * from its start as a person would.
 */
public abstract class AppTest
{
	@Before
	public void mountStorage()
	{
		// NewBlendTest later sets MEDIA_REMOVED to reach the no-SD path, so each test starts from
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// rows is static and outlives a test, so it is cleared here, or pictures added by one test
		// would answer another test's ids.
		Gallery.rows.clear();
		Gallery.register();
		Facebook.reset();
	}

	/** Runs the main looper until done holds, for at most ten seconds. */
	static void idleUntil(BooleanSupplier done) throws InterruptedException
	{
		// 500 rounds of idle plus a 20 ms sleep give about ten seconds. The sleep lets background
		// threads move on between idles. A timeout does not fail here: the caller's next assertion
		// does.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
		{
			shadowOf(getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One last idle runs what was posted after done became true, or after the time ran out.
		shadowOf(getMainLooper()).idle();
	}

	/** A w x h picture: a background colour with an oval "face" of another colour. */
	static Bitmap picture(int w, int h, int background, int face)
	{
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(background);
		Paint paint = new Paint();
		paint.setColor(face);
		// The oval spans 30% to 70% of the width and 25% to 75% of the height. For 640x480 that is
		// x 192 to 448 and y 120 to 360, so the centre pixel always has the face colour.
		canvas.drawOval(w * 0.3f, h * 0.25f, w * 0.7f, h * 0.75f, paint);
		return bmp;
	}

	static File writeJpeg(File file, Bitmap bmp) throws IOException
	{
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		// The stream is closed before returning so the whole JPEG is on disk before Gallery or a
		// decoder opens it.
		out.close();
		return file;
	}

	static Bitmap decode(String path)
	{
		return BitmapFactory.decodeFile(path);
	}

	/** The mean of the absolute differences of the red, green and blue of two same-sized pictures. */
	static double difference(Bitmap a, Bitmap b)
	{
		long sum = 0;
		// Only every second pixel on each axis is read. b must be at least as large as a, because
		// a's size drives the loops.
		for (int y = 0; y < a.getHeight(); y += 2)
			for (int x = 0; x < a.getWidth(); x += 2)
			{
				int p = a.getPixel(x, y), q = b.getPixel(x, y);
				sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
			}
		// The divisor is the sample count times three channels: for 640x480, 320*240*3 = 230400,
		// so the result lies between 0 and 255.
		return sum / (3.0 * ((a.getWidth() + 1) / 2) * ((a.getHeight() + 1) / 2));
	}

	/** The showing alert dialog with the given message, or null. */
	static android.app.AlertDialog shownDialog(String message)
	{
		// Only a dialog that is both showing and an AlertDialog can match. String.valueOf turns a
		// null message into the text null rather than throwing.
		return (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.isShowing() && d instanceof android.app.AlertDialog
						&& message.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage())))
				.findFirst().orElse(null);
	}

	/** Presses a button of the latest dialog. */
	static void press(int button)
	{
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling lets whatever the click posted to the main thread run before the caller asserts.
		shadowOf(getMainLooper()).idle();
	}

	static void click(Activity activity, int id)
	{
		View view = activity.findViewById(id);
		// Fails with a plain assertion when the id is not in the layout, instead of a
		// NullPointerException at performClick.
		assertNotNull(view);
		view.performClick();
	}

	/** The activity that the given one started, created and resumed. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> type)
	{
		// This consumes the started intent, so a later call sees the next one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing was started", intent);
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		// Building with the started intent hands its extras to the new activity. setup() runs it
		// through create, start and resume.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** From the app's start (New) to the new-blend screen. */
	static NewBlendActivity startNewBlend()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, com.privirel.andromix.R.id.ButtonNewBlend);
		return next(main, NewBlendActivity.class);
	}

	/** Taps a face and picks the gallery's picture under id, as the picker hands it back. */
	static void pickFromGallery(NewBlendActivity activity, int faceViewId, long id)
	{
		click(activity, faceViewId);
		Intent pick = shadowOf(activity).getNextStartedActivity();
		org.junit.Assert.assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The picked id is appended to the URI the picker was asked for, so Gallery's query and
		// openFile find the row by the URI's last segment.
		org.junit.Assert.assertEquals("the user's own pictures", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		Uri picked = Uri.withAppendedPath(pick.getData(), Long.toString(id));
		// receiveResult delivers the result to the activity's onActivityResult, as the picker
		// would.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
	}

	/** The new-blend screen with a picture from the gallery in each face. */
	static NewBlendActivity newBlendWithTwoFaces() throws IOException
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		// The two faces differ in both background and face colour, so a blend of them differs from
		// each.
		Gallery.add(1, writeJpeg(new File(dir, "a.jpg"), picture(640, 480, Color.rgb(40, 60, 160), Color.rgb(230, 180, 150))), 0);
		Gallery.add(2, writeJpeg(new File(dir, "b.jpg"), picture(640, 480, Color.rgb(30, 140, 40), Color.rgb(120, 70, 50))), 0);
		NewBlendActivity activity = startNewBlend();
		pickFromGallery(activity, com.privirel.andromix.R.id.ImageViewFace1, 1);
		pickFromGallery(activity, com.privirel.andromix.R.id.ImageViewFace2, 2);
		return activity;
	}

	/** Blends and opens the result screen with its pictures loaded. */
	static ResultActivity blend(final NewBlendActivity activity) throws InterruptedException
	{
		click(activity, com.privirel.andromix.R.id.ButtonBlend);
		// peek leaves the intent in place so that next() can still take it and check its class.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return showResult(next(activity, ResultActivity.class));
	}

	static ResultActivity showResult(final ResultActivity result) throws InterruptedException
	{
		final int tab = com.privirel.andromix.R.id.ImageViewFace;
		// The current tab's picture counts as loaded once its ImageViewFace has a drawable.
		idleUntil(() -> ((android.widget.ImageView) result.getTabHost().getCurrentView().findViewById(tab)).getDrawable() != null);
		return result;
	}

	/**
	 * The gallery: a content provider for MediaStore's images whose rows the tests add, each with
	 * its file's path (DATA) or, without one, its stream, and its ORIENTATION.
	 */
	public static class Gallery extends ContentProvider
	{
		/**
		 * Static because Robolectric creates the provider instance itself. Each row holds DATA
		 * path, DISPLAY_NAME, ORIENTATION and the File, and the File, at index 3, is used only by
		 * openFile.
		 */
		static final Map<Long, Object[]> rows = new HashMap<Long, Object[]>();

		static void add(long id, File file, int orientation)
		{
			rows.put(id, new Object[] { file.getPath(), file.getName(), orientation, file });
		}

		/** A row without a DATA path: the picture comes as a stream. */
		static void addStreamOnly(long id, File file, int orientation)
		{
			// The null DATA column leaves the app only the stream from openFile, so it has to turn
			// the picture by the ORIENTATION column.
			rows.put(id, new Object[] { null, file.getName(), orientation, file });
		}

		static void register()
		{
			// Registered under MediaStore.AUTHORITY, so resolver calls on MediaStore image URIs
			// reach this class.
			Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Projection, selection and order are ignored: the cursor always has the same three
			// columns and the one row for the id.
			Object[] row = rows.get(Long.parseLong(uri.getLastPathSegment()));
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.ImageColumns.ORIENTATION });
			cursor.addRow(new Object[] { row[0], row[1], row[2] });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			File file = (File) rows.get(Long.parseLong(uri.getLastPathSegment()))[3];
			// The file is opened read-only whatever mode is asked for.
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri)
		{
			// Every row is reported as a JPEG.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			// Writes are not supported: inserting returns no URI, and delete and update change
			// nothing.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}
}

/*
 * Fills the new-blend screen's two faces from the fake gallery and checks the saved slot files.
 * Those files must be turned upright and at most 800 wide, and the thumbnails must keep the face
 * in their middle. Other tests cover the no-SD path, Swap exchanging the slots, and Blend writing
 * slot C and opening ResultActivity on its third tab. Returning from the result screen then shows
 * an AppLovin interstitial.
 */
package obg1.FaceBlender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.widget.ImageView;

import com.applovin.adview.AppLovinInterstitialAd;
import com.privirel.andromix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Faces from the gallery, Swap and Blend. */
@RunWith(RobolectricTestRunner.class)
public class NewBlendTest extends AppTest
{
	private final File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");

	@Test
	public void galleryPicturesAreTurnedScaledSavedAndShown() throws Exception
	{
		File rotated = writeJpeg(new File(dcim, "r.jpg"), picture(1600, 1200, Color.BLUE, Color.YELLOW));
		ExifInterface exif = new ExifInterface(rotated.getPath());
		// The EXIF tag says rotate 90 while the gallery row says 0. Since the row has a DATA path,
		// the file's EXIF has to be what turns the picture.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		Gallery.add(1, rotated, 0);
		Gallery.add(2, writeJpeg(new File(dcim, "w.jpg"), picture(2000, 500, Color.GREEN, Color.RED)), 0);

		NewBlendActivity activity = startNewBlend();
		// Blend stays disabled until both faces are filled.
		assertFalse(activity.findViewById(R.id.ButtonBlend).isEnabled());
		pickFromGallery(activity, R.id.ImageViewFace1, 1);
		assertFalse(activity.findViewById(R.id.ButtonBlend).isEnabled());
		pickFromGallery(activity, R.id.ImageViewFace2, 2);

		Bitmap a = decode(PhotoStorage.getFilePath(PhotoStorage.FaceAFileName));
		assertTrue("turned upright", a.getHeight() > a.getWidth());
		// A 1600x1200 picture turned to 1200x1600 must come down to at most 800 wide.
		assertTrue(a.getWidth() <= 800);
		Bitmap b = decode(PhotoStorage.getFilePath(PhotoStorage.FaceBFileName));
		// 2000x500 becomes 800x200: the width is capped at 800 and the 4:1 shape is kept.
		assertEquals(800, b.getWidth());
		assertEquals(200, b.getHeight());
		assertNotNull(((ImageView) activity.findViewById(R.id.ImageViewFace1)).getDrawable());
		Bitmap thumb = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ImageViewFace2)).getDrawable()).getBitmap();
		int middle = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2);
		// The face colour is red 255 and green 0, so the centre of the thumbnail still lies on the
		// face.
		assertTrue("the face in the middle", Color.red(middle) > 200 && Color.green(middle) < 60);
		assertTrue(activity.findViewById(R.id.ButtonBlend).isEnabled());
	}

	@Test
	public void theStreamIsTurnedByTheOrientationColumnWhenThereIsNoPath() throws Exception
	{
		// Without a path, only the ORIENTATION column of 270 can turn the 600x400 stream into
		// 400x600.
		Gallery.addStreamOnly(1, writeJpeg(new File(dcim, "s.jpg"), picture(600, 400, Color.BLUE, Color.YELLOW)), 270);
		NewBlendActivity activity = startNewBlend();
		pickFromGallery(activity, R.id.ImageViewFace1, 1);

		Bitmap a = decode(PhotoStorage.getFilePath(PhotoStorage.FaceAFileName));
		assertEquals(400, a.getWidth());
		assertEquals(600, a.getHeight());
	}

	@Test
	public void withStorageNotMountedPickingShowsNoSdAndSavesNothing() throws Exception
	{
		Gallery.add(1, writeJpeg(new File(dcim, "a.jpg"), picture(640, 480, Color.BLUE, Color.YELLOW)), 0);
		NewBlendActivity activity = startNewBlend();
		// Storage is removed only after the screen has opened, so the check runs when the picked
		// picture would be saved.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pickFromGallery(activity, R.id.ImageViewFace1, 1);

		assertEquals(activity.getString(R.string.no_sd), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(PhotoStorage.getFilePath(PhotoStorage.FaceAFileName)).exists());
	}

	@Test
	public void swapExchangesTheSlotFilesAndThumbnails() throws Exception
	{
		NewBlendActivity activity = newBlendWithTwoFaces();
		File fileA = new File(PhotoStorage.getFilePath(PhotoStorage.FaceAFileName));
		File fileB = new File(PhotoStorage.getFilePath(PhotoStorage.FaceBFileName));
		byte[] bytesA = Files.readAllBytes(fileA.toPath());
		byte[] bytesB = Files.readAllBytes(fileB.toPath());
		ImageView face1 = (ImageView) activity.findViewById(R.id.ImageViewFace1);
		ImageView face2 = (ImageView) activity.findViewById(R.id.ImageViewFace2);
		Object shownA = face1.getDrawable(), shownB = face2.getDrawable();

		click(activity, R.id.ButtonSwap);

		// The two files' bytes are exchanged.
		assertArrayEquals(bytesB, Files.readAllBytes(fileA.toPath()));
		assertArrayEquals(bytesA, Files.readAllBytes(fileB.toPath()));
		// The thumbnails' drawables are the same objects, moved across.
		assertEquals(shownB, face1.getDrawable());
		assertEquals(shownA, face2.getDrawable());
		// The temp file used for the exchange is gone afterwards.
		assertFalse(new File(PhotoStorage.getFilePath(PhotoStorage.TempFileName)).exists());
	}

	@Test
	public void blendWritesABlendOfBothAndShowsTheThreeTabs() throws Exception
	{
		NewBlendActivity activity = newBlendWithTwoFaces();
		ResultActivity result = blend(activity);

		Bitmap a = decode(PhotoStorage.getFilePath(PhotoStorage.FaceAFileName));
		Bitmap b = decode(PhotoStorage.getFilePath(PhotoStorage.FaceBFileName));
		Bitmap c = decode(PhotoStorage.getFilePath(PhotoStorage.FaceCFileName));
		// A mean channel difference above 2 from each face shows that slot C is a mix, not a copy.
		assertTrue(difference(a, c) > 2);
		assertTrue(difference(b, c) > 2);

		// The result screen opens on its third tab, index 2, and every one of its three tabs has a
		// picture.
		assertEquals(2, result.getTabHost().getCurrentTab());
		for (int tab = 0; tab < 3; tab++)
		{
			result.getTabHost().setCurrentTab(tab);
			assertNotNull(((ImageView) result.getTabHost().getCurrentView().findViewById(R.id.ImageViewFace)).getDrawable());
		}

		Intent shown = shadowOf(activity).getNextStartedActivity();
		// Nothing is left, because blend() already consumed the ResultActivity intent.
		assertNull(shown);
		shadowOf(activity).receiveResult(new Intent(activity, ResultActivity.class), Activity.RESULT_OK, null);
		// Getting a result back from ResultActivity makes the new-blend screen show the AppLovin
		// interstitial.
		assertTrue(ShadowLog.getLogsForTag(AppLovinInterstitialAd.TAG).stream().anyMatch(log -> log.msg.equals("show NewBlendActivity")));
	}
}

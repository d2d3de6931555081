/*
 * Calls FaceBlend and PhotoStorage directly, with no screen in between. halves() writes a B whose
 * left half is dark and right half is white, so brightness at a point shows which part of B landed
 * there. The blend helper runs BlendImagesWrapper into out.jpg and decodes the result. Further
 * checks cover FaceBlend.faceMask's values, the blend's result on a missing file, and
 * PhotoStorage's choice of decode size.
 */
package obg1.FaceBlender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The rules that the blend and the new-blend screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class FaceBlendTest extends AppTest
{
	private final File dir = Environment.getExternalStorageDirectory();
	private final String out = new File(dir, "out.jpg").getPath();

	/** B: its left half black, its right half white. */
	private String halves() throws Exception
	{
		// A new ARGB bitmap is transparent. Only the right half is painted white, and JPEG keeps
		// no alpha, so the left half decodes as black.
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(b);
		canvas.clipRect(100, 0, 200, 200);
		canvas.drawColor(Color.WHITE);
		return writeJpeg(new File(dir, "b.jpg"), b).getPath();
	}

	private Bitmap blend(String a, String b, boolean align, boolean match, boolean soft, FaceRect rectA, FaceRect rectB)
	{
		assertTrue(FaceBlend.BlendImagesWrapper(RuntimeEnvironment.getApplication(), a, b, out, true, align, match, soft, rectA, rectB));
		return decode(out);
	}

	private static int brightness(Bitmap bmp, int x, int y)
	{
		int p = bmp.getPixel(x, y);
		// The mean of red, green and blue, from 0 to 255.
		return (Color.red(p) + Color.green(p) + Color.blue(p)) / 3;
	}

	@Test
	public void withoutRectanglesBsMiddleIsMixedIntoAsMiddleAndTheRestKept() throws Exception
	{
		String a = writeJpeg(new File(dir, "a.jpg"), picture(200, 200, Color.rgb(40, 60, 160), Color.rgb(230, 180, 150))).getPath();
		Bitmap before = decode(a);
		Bitmap blended = blend(a, halves(), true, true, true, null, null);
		// The corner at (10,10) is background, outside the face, and must keep A's brightness
		// within 2.
		assertEquals(brightness(before, 10, 10), brightness(blended, 10, 10), 2);
		// For 200x200 the oval spans x 60 to 140, so x 80 and x 120 both sit in A's face and start
		// equally bright.
		assertEquals(brightness(before, 80, 100), brightness(before, 120, 100), 2);
		// After the blend, the right side of the middle is brighter by more than 20, which B's
		// white right half supplies.
		assertTrue(brightness(blended, 120, 100) - brightness(blended, 80, 100) > 20);
	}

	@Test
	public void givenRectanglesBringThatPartOfBOntoAsRectangle() throws Exception
	{
		String a = writeJpeg(new File(dir, "a.jpg"), picture(200, 200, Color.GRAY, Color.GRAY)).getPath();
		String b = halves();
		// Each rectangle is a set of fractions of its picture. bottomRight covers A from the
		// middle to the bottom-right corner.
		FaceRect bottomRight = new FaceRect(0.5f, 0.5f, 0.5f, 0.5f);
		Bitmap white = blend(a, b, true, false, true, bottomRight, new FaceRect(0.55f, 0, 0.45f, 1));
		// rectB lies wholly in B's white half, so (150,150) inside A's rectangle turns bright.
		assertTrue(brightness(white, 150, 150) > 170);
		// Color.GRAY has 136 in each channel, so (50,50), outside the rectangle, stays A's grey
		// within 3.
		assertEquals(136, brightness(white, 50, 50), 3);
		// The same target rectangle with rectB in B's black half darkens that spot instead.
		Bitmap black = blend(a, b, true, false, true, bottomRight, new FaceRect(0, 0, 0.45f, 1));
		assertTrue(brightness(black, 150, 150) < 80);
	}

	@Test
	public void eachStepOfTheBlendChangesTheResult() throws Exception
	{
		String a = writeJpeg(new File(dir, "a.jpg"), picture(200, 200, Color.rgb(40, 60, 160), Color.rgb(230, 180, 150))).getPath();
		String b = halves();
		FaceRect rectA = new FaceRect(0.2f, 0.2f, 0.6f, 0.6f), rectB = new FaceRect(0.5f, 0, 0.5f, 1);
		Bitmap all = blend(a, b, true, true, true, rectA, rectB);
		// Switching any one of the three flags off moves the mean channel difference over the
		// threshold, so each step leaves a mark on the result.
		assertTrue(difference(all, blend(a, b, false, true, true, rectA, rectB)) > 0.5);
		assertTrue(difference(all, blend(a, b, true, false, true, rectA, rectB)) > 0.5);
		assertTrue(difference(all, blend(a, b, true, true, false, rectA, rectB)) > 0.1);

		// The asserted values are: 1 at (0.5, 0.5) with true; 0 at (0.5, 0) and 1 at (0.5, 0.1)
		// with false; and strictly between 0 and 1 at (0.5, 0.1) with true.
		assertEquals(1, FaceBlend.faceMask(0.5f, 0.5f, true), 0);
		assertEquals(0, FaceBlend.faceMask(0.5f, 0, false), 0);
		assertEquals(1, FaceBlend.faceMask(0.5f, 0.1f, false), 0);
		float edge = FaceBlend.faceMask(0.5f, 0.1f, true);
		assertTrue(edge > 0 && edge < 1);
	}

	@Test
	public void aMissingPictureWritesNothing()
	{
		assertFalse(FaceBlend.BlendImagesWrapper(RuntimeEnvironment.getApplication(), new File(dir, "none.jpg").getPath(),
				new File(dir, "none.jpg").getPath(), out, true, true, true, true, null, null));
		// A false result leaves no output file behind.
		assertFalse(new File(out).exists());
	}

	@Test
	public void picturesAreDecodedAtTheLargestSampleSizeThatKeepsTheAskedSize() throws Exception
	{
		String path = writeJpeg(new File(dir, "big.jpg"), picture(1600, 1200, Color.BLUE, Color.YELLOW)).getPath();
		// 1600x1200 asked for 320x470: sample 4 gives 400x300, and 300 is under 470, so sample 2
		// gives 800.
		assertEquals(800, PhotoStorage.getBitmapFromFile(path, 320, 470).getWidth());
		// Asked for 320x240, sample 4 gives 400x300, which still covers the size; sample 8 would
		// give 200x150, which does not.
		assertEquals(400, PhotoStorage.getBitmapFromFile(path, 320, 240).getWidth());
		// Sample 2 gives 800x600, under 1000, so the picture is decoded at full size.
		assertEquals(1600, PhotoStorage.getBitmapFromFile(path, 1000, 1000).getWidth());
		assertNull(PhotoStorage.getBitmapFromFile(new File(dir, "none.jpg").getPath(), 320, 470));
	}
}

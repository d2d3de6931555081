/*
 * Blends two face photos into a new JPEG. BlendImagesWrapper decodes both files and takes a face
 * rectangle for each from the caller, from findFace, or from the middle of the picture, then runs
 * blend and writes the result. blend walks the pixels of A's face rectangle and maps each one to
 * the same relative place in B's rectangle. A first pass gathers per-channel statistics for colour
 * matching, and a second mixes the pixels under faceMask's oval weight. Because rectangles are
 * fractions, the two pictures may differ in size, and the output always has A's size.
 */
package obg1.FaceBlender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.FaceDetector;

/**
 * Blends face B into face A: B's face is brought to the size and place of A's face, matched to
 * A's colours and mixed into A half and half under an oval mask with a soft edge.
 */
public class FaceBlend
{
	/** How much of B a pixel in the middle of the face takes. */
	static final float MIX = 0.5f;
	/** The part of the oval's radius that is mixed fully; the edge fades out beyond it. */
	static final float SOFT_EDGE_START = 0.6f;

	/**
	 * Reads fileA and fileB, blends them and writes the result to fileOut as a JPEG. A null
	 * rectangle is found with the face detector, or is the middle of the picture when no face is
	 * found. Each flag switches one step: finding faces, bringing B's face onto A's, matching B's
	 * colours to A's and the soft edge. False when a picture can't be read or the result written.
	 */
	public static boolean BlendImagesWrapper(Context context, String fileA, String fileB, String fileOut,
			boolean detectFaces, boolean alignFaces, boolean matchColours, boolean softEdge,
			FaceRect rectA, FaceRect rectB)
	{
		Bitmap a = BitmapFactory.decodeFile(fileA);
		Bitmap b = BitmapFactory.decodeFile(fileB);
		if (a == null || b == null)
		{
			Debug.e("Can't read the faces to blend: " + fileA + ", " + fileB);
			return false;
		}

		if (rectA == null)
			rectA = findFace(a, detectFaces);
		if (rectB == null)
			rectB = findFace(b, detectFaces);
		// Without alignment, B's face is taken from the same relative place as A's face, not from
		// where B's face actually is.
		if (!alignFaces)
			rectB = rectA;

		return PhotoStorage.writeJpeg(blend(a, b, rectA, rectB, matchColours, softEdge), fileOut, 95);
	}

	/**
	 * The face's rectangle from android.media.FaceDetector, or the middle of the picture.
	 */
	static FaceRect findFace(Bitmap bitmap, boolean detect)
	{
		if (detect)
		{
			try
			{
				// The detector takes RGB_565 pictures of an even width only.
				int w = bitmap.getWidth() & ~1;
				int h = bitmap.getHeight();
				// A cropped copy in RGB_565; the decoded bitmap itself is left as it is.
				Bitmap picture = Bitmap.createBitmap(bitmap, 0, 0, w, h).copy(Bitmap.Config.RGB_565, false);
				FaceDetector.Face[] faces = new FaceDetector.Face[1];
				// Only one face is looked for; a count above zero with an empty slot still falls
				// through to the middle rectangle.
				if (new FaceDetector(w, h, 1).findFaces(picture, faces) > 0 && faces[0] != null)
				{
					PointF mid = new PointF();
					faces[0].getMidPoint(mid);
					float eyes = faces[0].eyesDistance();
					// The box is sized from the eye distance: 2.2 of it wide and 2.8 high, with
					// its top 1.1 above the eyes' midpoint. Example: eyes 100 apart at (300, 400)
					// in a 600 x 800 picture give (0.317, 0.3625, 0.367, 0.35).
					float faceW = eyes * 2.2f;
					float faceH = eyes * 2.8f;
					return new FaceRect((mid.x - faceW / 2) / w, (mid.y - eyes * 1.1f) / h, faceW / w, faceH / h);
				}
			}
			catch (RuntimeException e)
			{
				Debug.e("Face detection failed: " + e.getMessage());
			}
		}
		// The same middle rectangle ImageViewFace starts with, used when detection is off, finds
		// nothing or throws.
		return new FaceRect(0.25f, 0.2f, 0.5f, 0.6f);
	}

	/**
	 * How much of a pixel at (u, v) of the face's rectangle belongs to the face: 1 inside the
	 * oval, 0 outside, and with a soft edge a smooth fall between.
	 */
	static float faceMask(float u, float v, boolean softEdge)
	{
		// u and v are scaled to -1..1 around the centre, so the oval fills the rectangle and d is
		// 1 on its border.
		float du = (u - 0.5f) * 2;
		float dv = (v - 0.5f) * 2;
		float d = (float) Math.sqrt(du * du + dv * dv);
		if (d >= 1)
			return 0;
		if (!softEdge || d <= SOFT_EDGE_START)
			return 1;
		float t = (1 - d) / (1 - SOFT_EDGE_START);
		// A smoothstep from 1 at d = 0.6 down to 0 at d = 1. Example: u 0.5 and v 0.9 give d 0.8,
		// t 0.5 and a weight of 0.5.
		return t * t * (3 - 2 * t);
	}

	static Bitmap blend(Bitmap a, Bitmap b, FaceRect rectA, FaceRect rectB, boolean matchColours, boolean softEdge)
	{
		int aw = a.getWidth(), ah = a.getHeight(), bw = b.getWidth(), bh = b.getHeight();
		int[] pa = new int[aw * ah];
		int[] pb = new int[bw * bh];
		a.getPixels(pa, 0, aw, 0, 0, aw, ah);
		b.getPixels(pb, 0, bw, 0, 0, bw, bh);

		float ax = rectA.x * aw, ay = rectA.y * ah, arw = rectA.w * aw, arh = rectA.h * ah;
		// The face rectangle in A's pixels, clipped to the picture, so a rectangle partly outside
		// only loses its outer part.
		int x0 = Math.max(0, (int) ax), x1 = Math.min(aw, (int) Math.ceil(ax + arw));
		int y0 = Math.max(0, (int) ay), y1 = Math.min(ah, (int) Math.ceil(ay + arh));

		// For each pixel of A's face: its place (u, v) in the face, the mask and B's pixel there.
		int[] faceB = new int[aw * ah];
		float[] mask = new float[aw * ah];
		// Unweighted sums and sums of squares per channel, over pixels with any mask, give each
		// face's mean and spread.
		double[] sumA = new double[3], sqA = new double[3], sumB = new double[3], sqB = new double[3];
		int count = 0;
		for (int y = y0; y < y1; y++)
		{
			for (int x = x0; x < x1; x++)
			{
				// Measured at pixel centres, so u and v run from about 0 to 1 across the
				// rectangle.
				float u = (x + 0.5f - ax) / arw;
				float v = (y + 0.5f - ay) / arh;
				int i = y * aw + x;
				mask[i] = faceMask(u, v, softEdge);
				if (mask[i] <= 0)
					continue;
				// Nearest-pixel sampling at the same (u, v) in B's rectangle, clamped to B's
				// edges.
				int bx = Math.min(bw - 1, Math.max(0, (int) ((rectB.x + u * rectB.w) * bw)));
				int by = Math.min(bh - 1, Math.max(0, (int) ((rectB.y + v * rectB.h) * bh)));
				faceB[i] = pb[by * bw + bx];
				for (int c = 0; c < 3; c++)
				{
					int ca = channel(pa[i], c), cb = channel(faceB[i], c);
					sumA[c] += ca;
					sqA[c] += ca * ca;
					sumB[c] += cb;
					sqB[c] += cb * cb;
				}
				count++;
			}
		}

		// B's colours are moved to A's mean and spread inside the face.
		float[] gain = { 1, 1, 1 };
		float[] offset = { 0, 0, 0 };
		if (matchColours && count > 0)
		{
			for (int c = 0; c < 3; c++)
			{
				double meanA = sumA[c] / count, meanB = sumB[c] / count;
				double sdA = Math.sqrt(Math.max(0, sqA[c] / count - meanA * meanA));
				double sdB = Math.sqrt(Math.max(0, sqB[c] / count - meanB * meanB));
				// Example: A with mean 120 and spread 30 against B with mean 100 and spread 20
				// gives gain 1.5 and offset -30, so B's 100 becomes 120. When B's spread is 1 or
				// less, the gain stays 1 rather than stretching a flat colour.
				gain[c] = sdB > 1 ? (float) (sdA / sdB) : 1;
				offset[c] = (float) (meanA - meanB * gain[c]);
			}
		}

		// Pixels outside the face keep A's values as they are.
		int[] out = pa.clone();
		int[] rgb = new int[3];
		for (int y = y0; y < y1; y++)
		{
			for (int x = x0; x < x1; x++)
			{
				int i = y * aw + x;
				if (mask[i] <= 0)
					continue;
				// At most MIX of B in the middle, fading to pure A at the oval's edge.
				float m = MIX * mask[i];
				for (int c = 0; c < 3; c++)
				{
					// Matched values are clamped to 0..255 before mixing.
					float cb = Math.min(255, Math.max(0, channel(faceB[i], c) * gain[c] + offset[c]));
					rgb[c] = Math.round(channel(pa[i], c) * (1 - m) + cb * m);
				}
				// Color.rgb makes the pixel fully opaque.
				out[i] = Color.rgb(rgb[0], rgb[1], rgb[2]);
			}
		}
		return Bitmap.createBitmap(out, aw, ah, Bitmap.Config.ARGB_8888);
	}

	private static int channel(int color, int c)
	{
		// c 0 is red, 1 green and 2 blue, read from the packed ARGB int.
		return (color >> (16 - 8 * c)) & 0xFF;
	}
}

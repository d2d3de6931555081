/*
 * Handles files in a FaceBlender folder at the root of external storage. getFilePath joins names
 * onto that folder and creates it when needed. The Face*FilePath helpers point into a saved
 * blend's subfolder, and getSavedDirsList lists those subfolders. writeJpeg, copyFile and
 * getBitmapFromFile do the reading and writing for the other classes. Every method is static and
 * no state is kept.
 */
package obg1.FaceBlender;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's folder on external storage: the slot files of the blend being made, and one folder
 * per saved blend holding copies of the three slot files.
 */
public class PhotoStorage
{
	public static final String AppFolderName = "FaceBlender";
	public static final String FaceAFileName = "FaceA.jpg";
	public static final String FaceBFileName = "FaceB.jpg";
	public static final String FaceCFileName = "Blended.jpg";
	public static final String TempFileName = "Temp.jpg";

	/**
	 * The path of name in the app's folder, which is made when missing.
	 */
	public static String getFilePath(String name)
	{
		// Checked on every path lookup, so the folder is made again if it has been removed.
		File dir = new File(Environment.getExternalStorageDirectory(), AppFolderName);
		if (!dir.exists())
			dir.mkdirs();
		// An empty name gives the folder's own path with a trailing slash, which is how
		// getSavedDirsList lists it.
		return dir.getPath() + "/" + name;
	}

	public static boolean isExternalStorageAvailable()
	{
		String state = Environment.getExternalStorageState();
		// Read-only media count as available for reading; writing needs
		// isExternalStorageWriteable.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isExternalStorageWriteable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void copyFile(File src, File dst) throws IOException
	{
		InputStream in = new FileInputStream(src);
		try
		{
			// The output is opened only after the input, and each stream closes in its own
			// finally, so a failure closes whatever was opened and the exception still reaches the
			// caller.
			OutputStream out = new FileOutputStream(dst);
			try
			{
				byte[] buffer = new byte[8192];
				int read;
				// Copies in 8 KB blocks until read reports the end.
				while ((read = in.read(buffer)) > 0)
					out.write(buffer, 0, read);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Writes bmp to fileName as a JPEG; false, and logged, when it can't.
	 */
	public static boolean writeJpeg(Bitmap bmp, String fileName, int quality)
	{
		try
		{
			OutputStream out = new BufferedOutputStream(new FileOutputStream(fileName));
			try
			{
				// The compress result is returned, but an IOException from close is caught below
				// and gives false instead.
				return bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			Debug.e("Can't write " + fileName + ": " + e.getMessage());
			return false;
		}
	}

	/**
	 * Decodes the file at the largest power-of-two sample size that keeps it at least w x h, so a
	 * big photo is never held in memory whole; null when the file can't be decoded.
	 */
	public static Bitmap getBitmapFromFile(String path, int w, int h)
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The first pass reads only the size, without allocating pixels.
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		if (opt.outWidth <= 0 || opt.outHeight <= 0)
			return null;

		int sampleSize = 1;
		// Example: 3264 x 2448 with w 800 and h 600 goes 1, 2, 4 and stops because 3264 / 8 = 408
		// is under 800, so it decodes at 816 x 612.
		while (opt.outWidth / (sampleSize * 2) >= w && opt.outHeight / (sampleSize * 2) >= h)
			sampleSize *= 2;

		// Fresh options, so inJustDecodeBounds is off for the real decode.
		opt = new BitmapFactory.Options();
		opt.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, opt);
	}

	/**
	 * The names of the saved blends, sorted; an empty array when there are none.
	 */
	public static String[] getSavedDirsList()
	{
		ArrayList<String> names = new ArrayList<String>();
		File[] files = new File(getFilePath("")).listFiles();
		if (files != null)
		{
			for (File file : files)
			{
				// Only folders count, so the slot files beside them are left out.
				if (file.isDirectory())
					names.add(file.getName());
			}
		}
		String[] list = names.toArray(new String[names.size()]);
		// Sorted by name because listFiles has no set order.
		Arrays.sort(list);
		return list;
	}

	public static String getFaceAFilePath(String savedName)
	{
		return getFilePath(savedName) + "/" + FaceAFileName;
	}

	public static String getFaceBFilePath(String savedName)
	{
		return getFilePath(savedName) + "/" + FaceBFileName;
	}

	public static String getBlendedFilePath(String savedName)
	{
		return getFilePath(savedName) + "/" + FaceCFileName;
	}

	/**
	 * Makes the named blend folder; true when it is there afterwards.
	 */
	public static boolean canCreateFolder(String name)
	{
		File dir = new File(getFilePath(name));
		// An existing folder counts as success without anything being created.
		return dir.isDirectory() || dir.mkdirs();
	}
}

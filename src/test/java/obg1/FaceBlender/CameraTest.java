/*
 * Takes a face for slot A through the camera screen, which is opened from the new-blend screen's
 * first camera button. The JpegCamera shadow stands in for the camera hardware: it hands a real
 * JPEG straight to the picture callback, and it can hide the flash modes. openTheCamera gives the
 * back camera id 0 and the front camera id 1, turns on the camera feature, and opens the screen.
 * The tests check the saved, upright picture, the error on an empty picture, the flash cycle and
 * the camera toggle.
 */
package obg1.FaceBlender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.privirel.andromix.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** A face from the camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest extends AppTest
{
	/** Robolectric's camera (flash off, auto and on), handing over a real JPEG, and without a flash when noFlash. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera
	{
		/**
		 * Set before the shutter is pressed. takePicture hands exactly these bytes over, so an
		 * empty array reaches the app as an undecodable picture.
		 */
		static byte[] jpeg;
		/**
		 * Read on every getParameters call, so setting it after the screen is open still affects
		 * the next flash click.
		 */
		static boolean noFlash;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpegCallback)
		{
			// The shutter and raw callbacks are skipped, and the JPEG callback runs at once on the
			// calling thread with a null Camera.
			jpegCallback.onPictureTaken(jpeg, null);
		}

		@Implementation
		protected Camera.Parameters getParameters()
		{
			Camera.Parameters params = super.getParameters();
			// With the supported-modes key gone, the camera reports no flash modes to step
			// through.
			if (noFlash)
				params.remove("flash-mode-values");
			return params;
		}
	}

	private NewBlendActivity newBlend;
	private Intent cameraRequest;
	private CameraActivity camera;

	@Before
	public void openTheCamera()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 640x480 landscape picture, so the saved face being taller than wide shows that it was
		// turned.
		picture(640, 480, Color.BLUE, Color.YELLOW).compress(Bitmap.CompressFormat.JPEG, 95, out);
		JpegCamera.jpeg = out.toByteArray();
		JpegCamera.noFlash = false;
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 270;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		// The camera infos and the feature are set before the new-blend screen opens, so the
		// camera screen sees them when it is created.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);

		newBlend = startNewBlend();
		click(newBlend, R.id.ImageButtonCameraFace1);
		// peek keeps the request for receiveResult, and next() then consumes it.
		cameraRequest = shadowOf(newBlend).peekNextStartedActivity();
		camera = next(newBlend, CameraActivity.class);
	}

	private void assertTakenIntoFaceA()
	{
		assertTrue(camera.isFinishing());
		Bitmap saved = decode(PhotoStorage.getFilePath(PhotoStorage.FaceAFileName));
		assertTrue("turned upright", saved.getHeight() > saved.getWidth());
		// Even a cancelled result makes the new-blend screen show slot A's picture, read from the
		// file the camera screen wrote.
		shadowOf(newBlend).receiveResult(cameraRequest, Activity.RESULT_CANCELED, null);
		assertNotNull(((ImageView) newBlend.findViewById(R.id.ImageViewFace1)).getDrawable());
	}

	@Test
	public void shutterWritesThePictureIntoTheSlotAndTheNewBlendScreenShowsIt()
	{
		// Opening the camera screen has already shown a toast with a custom view.
		assertNotNull(ShadowToast.getLatestToast().getView());
		click(camera, R.id.ButtonTakePicture);
		assertTakenIntoFaceA();
	}

	@Test
	public void cameraKeyTakesThePictureToo()
	{
		camera.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		assertTakenIntoFaceA();
	}

	@Test
	public void anEmptyPictureShowsTheErrorAndKeepsTheScreen()
	{
		// Zero bytes cannot be decoded, so the screen stays open, shows error_take_picture and
		// writes no slot A file.
		JpegCamera.jpeg = new byte[0];
		click(camera, R.id.ButtonTakePicture);
		assertEquals(camera.getString(R.string.error_take_picture), ShadowToast.getTextOfLatestToast());
		assertTrue(!camera.isFinishing() && !new File(PhotoStorage.getFilePath(PhotoStorage.FaceAFileName)).exists());
	}

	private int flashIcon()
	{
		// The resource id the button's drawable was created from, which tells the flash icons
		// apart.
		return shadowOf(((ImageButton) camera.findViewById(R.id.ButtonFlashMode)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void flashStepsThroughTheSupportedModesWithTheirIcons()
	{
		// The cycle is off, auto, on and back to off, one step per click.
		assertEquals(R.drawable.btn_flash_off, flashIcon());
		int[] icons = { R.drawable.btn_flash_auto, R.drawable.btn_flash_on, R.drawable.btn_flash_off };
		for (int icon : icons)
		{
			click(camera, R.id.ButtonFlashMode);
			assertEquals(icon, flashIcon());
		}
	}

	@Test
	public void aCameraWithoutFlashKeepsTheOffIcon()
	{
		JpegCamera.noFlash = true;
		click(camera, R.id.ButtonFlashMode);
		assertEquals(R.drawable.btn_flash_off, flashIcon());
	}

	@Test
	public void toggleSwitchesBetweenTheFrontAndTheBackCamera()
	{
		// The screen opens the front camera first. Each toggle closes one camera and opens the
		// other: 1, then 0, then 1.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(camera.findViewById(R.id.buttonToggleCamera).isEnabled());
		click(camera, R.id.buttonToggleCamera);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		click(camera, R.id.buttonToggleCamera);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
	}
}

/*
 * Drives a camera preview on this SurfaceView and captures still photos. configureAndStartCamera
 * starts the preview only when a camera has been set and the surface exists; the surface callbacks
 * call it, and so can the caller once a camera is set. takePicture passes the JPEG to savePicture.
 * savePicture turns it with the same getPictureRotation the preview uses, scales it, writes it to
 * m_FileName and hands the Bitmap to the PhotoTakenCallback. The flash mode is held in this view
 * and applied to whatever camera is set.
 */
package obg1.FaceBlender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import com.privirel.andromix.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the camera's preview on its surface and takes the picture: the JPEG is turned upright,
 * scaled to at most 800 wide and written to the file set by setFileName.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
	public interface PhotoTakenCallback
	{
		void onPhotoTakenCallback(Bitmap bmp);
	}

	/** The flash modes in the order the flash button steps through them. */
	private static final List<String> FLASH_MODES = Arrays.asList(Camera.Parameters.FLASH_MODE_OFF,
			Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_ON);

	/**
	 * Set from outside and never opened or released here; while it is null the preview and
	 * takePicture do nothing.
	 */
	private Camera m_Camera = null;
	/**
	 * Chooses which CameraInfo getPictureRotation reads and whether the screen turn is added or
	 * subtracted, and mirrors the preview's orientation.
	 */
	private boolean m_UsingFront = false;
	/**
	 * True between surfaceCreated and surfaceDestroyed, since the preview needs the surface to
	 * draw on.
	 */
	private boolean m_SurfaceReady = false;
	/**
	 * Must be set before takePicture, since savePicture writes the JPEG here.
	 */
	private String m_FileName = "";
	/** The flash mode that the flash button shows; the camera starts with it off. */
	private String m_FlashMode = Camera.Parameters.FLASH_MODE_OFF;
	private PhotoTakenCallback m_PhotoTakenCallback = null;

	public CameraPreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Registers this view for its own surface callbacks, which keep m_SurfaceReady up to date.
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/**
	 * The camera to show and take pictures with; it gets the flash mode that the button shows.
	 */
	public void setCamera(Camera camera)
	{
		m_Camera = camera;
		// With no camera the mode is only kept, to be applied by a later setCamera.
		if (camera != null)
			setFlashMode(m_FlashMode);
	}

	/** Sets mode on the camera; false when the camera doesn't support it. */
	private boolean setFlashMode(String mode)
	{
		Camera.Parameters params = m_Camera.getParameters();
		List<String> supported = params.getSupportedFlashModes();
		// A camera without a flash can report null rather than an empty list, and both count as
		// unsupported.
		if (supported == null || !supported.contains(mode))
			return false;
		params.setFlashMode(mode);
		m_Camera.setParameters(params);
		return true;
	}

	public void setUsingFront(boolean usingFront)
	{
		m_UsingFront = usingFront;
	}

	public void setFileName(String fileName)
	{
		m_FileName = fileName;
	}

	public void setPhotoTakenCallback(PhotoTakenCallback callback)
	{
		m_PhotoTakenCallback = callback;
	}

	/**
	 * Shows the camera's picture on this surface, turned to the screen; nothing until both the
	 * camera and the surface are there.
	 */
	public void configureAndStartCamera()
	{
		if (m_Camera == null || !m_SurfaceReady)
			return;
		try
		{
			// Stopped first so the display and orientation can be set again on every surface
			// change while a preview is running.
			m_Camera.stopPreview();
			m_Camera.setPreviewDisplay(getHolder());
			int rotation = getPictureRotation();
			// The preview mirrors a front camera's picture, so its display turn is the opposite of
			// the picture turn: 270 becomes 90.
			m_Camera.setDisplayOrientation(m_UsingFront ? (360 - rotation) % 360 : rotation);
			m_Camera.startPreview();
		}
		catch (IOException e)
		{
			Debug.e("Can't start the preview: " + e.getMessage());
		}
	}

	/**
	 * The turn that makes the camera's picture upright on the screen as it is held now.
	 */
	private int getPictureRotation()
	{
		int facing = m_UsingFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		// Takes the first camera facing the wanted way; info then holds that camera's mounting
		// orientation.
		for (int i = 0; i < Camera.getNumberOfCameras(); i++)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
				break;
		}
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		// getRotation gives 0 to 3 quarter turns, so 1 becomes 90 degrees.
		int degrees = windowManager.getDefaultDisplay().getRotation() * 90;
		// Example: a back camera mounted at 90 with the screen turned 90 gives (90 - 90 + 360) %
		// 360 = 0, no turn; with the screen upright it gives 90. The + 360 keeps the back result
		// from going negative.
		return m_UsingFront ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
	}

	/**
	 * Moves to the next flash mode that the camera supports, sets it and returns it; the mode
	 * stays as it is when the camera supports no other.
	 */
	public String toggleFlashMode()
	{
		// Example: off is index 0, so auto is tried and then on; the loop never returns to the
		// current mode, which stays when neither is supported.
		int index = FLASH_MODES.indexOf(m_FlashMode);
		for (int step = 1; step < FLASH_MODES.size(); step++)
		{
			String mode = FLASH_MODES.get((index + step) % FLASH_MODES.size());
			if (setFlashMode(mode))
			{
				m_FlashMode = mode;
				return mode;
			}
		}
		return m_FlashMode;
	}

	/**
	 * Takes the picture; the buttons are off and the loading dialog shows until it is saved.
	 */
	public void takePicture()
	{
		if (m_Camera == null)
			return;
		// The view must sit in a CameraActivity, whose buttons and dialog it drives.
		final CameraActivity activity = (CameraActivity) getContext();
		activity.setButtonsEnabled(false);
		activity.createLoadingDialog(activity.getString(R.string.take_picture));
		// Only the JPEG callback is given; there is no shutter or raw callback.
		m_Camera.takePicture(null, null, new Camera.PictureCallback()
		{
			public void onPictureTaken(byte[] data, Camera camera)
			{
				Bitmap bmp = savePicture(data);
				activity.hideLoadingDialog();
				// Only a failure turns the buttons back on; on success the PhotoTakenCallback
				// takes over, and when none is set the buttons stay off.
				if (bmp == null)
				{
					activity.setButtonsEnabled(true);
					Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.error_take_picture), Toast.LENGTH_SHORT).show();
				}
				else if (m_PhotoTakenCallback != null)
				{
					m_PhotoTakenCallback.onPhotoTakenCallback(bmp);
				}
			}
		});
	}

	/**
	 * Turns the JPEG upright, scales it like a gallery picture and writes it; null when it can't
	 * be read or written.
	 */
	private Bitmap savePicture(byte[] data)
	{
		Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (bmp == null)
			return null;

		Matrix matrix = new Matrix();
		// The same turn as the preview, so the file comes out the way the user saw it.
		int rotation = getPictureRotation();
		matrix.postRotate(rotation);
		// A quarter turn swaps the sides, so width and height here belong to the turned picture.
		int width = (rotation % 180 == 0) ? bmp.getWidth() : bmp.getHeight();
		int height = (rotation % 180 == 0) ? bmp.getHeight() : bmp.getWidth();
		if (width > 800 || height > 480)
		{
			// Example: 2560 x 1920 turned 90 is 1920 wide, so the scale is 800 / 1920, about
			// 0.417, giving 800 x 1067.
			float scale = Math.min(1.0f, 800.0f / width);
			matrix.postScale(scale, scale);
		}
		// Rotation and scale happen in one filtered createBitmap, and the result's size comes from
		// the matrix.
		bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

		return PhotoStorage.writeJpeg(bmp, m_FileName, 100) ? bmp : null;
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		m_SurfaceReady = true;
		configureAndStartCamera();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		configureAndStartCamera();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		m_SurfaceReady = false;
		// The preview is stopped because its surface is going away; the camera itself stays set.
		if (m_Camera != null)
			m_Camera.stopPreview();
	}
}

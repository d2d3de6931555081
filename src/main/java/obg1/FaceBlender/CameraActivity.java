/*
 * Shows a live camera preview, lets the user switch between front and back cameras and cycle the
 * flash mode, and closes itself once the preview reports a taken photo. onResume reads the target
 * file name from the intent, opens a camera (front first when one exists) and hands it to the
 * CameraPreview widget. onPause detaches and releases it again, so each pause and resume pair
 * reopens the device. The spinner and progress dialogs are built lazily in onCreateDialog from
 * message fields that the create methods set just before calling showDialog.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.privirel.andromix.R;

/**
 * Camera Preview Activity
 */

public class CameraActivity extends Activity {

	private CameraPreview camPreview = null;
	private ImageButton buttonShutter = null;
	private ImageButton buttonFlash = null;
	private String imageFileName = "";

	private Camera camera = null;

	/**
	 * Dialog ids passed to showDialog/removeDialog and matched in onCreateDialog.
	 */
	public final int DIALOG_LOADING = 0;
	public final int DIALOG_LOAD_PROGRESS = 1;
	/**
	 * Read by onCreateDialog when the dialog is built, so these must be set before showDialog is
	 * called.
	 */
	private String loadingMessage = "";
	private String loadingProgressMessage = "";

	ProgressDialog progressDialog = null;
	ProgressDialog loadingDialog = null;

	// guide toast
	Toast guideToast;
    
	// Buttons
	RotatedImageButton mToggleButton;

	// Camera IDs
	int mBackId = -1;
	/**
	 * Index of the last camera found with each facing, or -1 if none; both stay -1 below
	 * Gingerbread.
	 */
	int mFrontId = -1;

	// Front or rear camera?
	boolean mUsingFrontCamera = false;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// While this activity is in front, the volume keys adjust the media stream.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	
    	setContentView(R.layout.camera);
    	
		// Access the preview widget and the buttons
		camPreview = (CameraPreview) findViewById(R.id.CameraPreview);
		
		mToggleButton = (RotatedImageButton) findViewById(R.id.buttonToggleCamera);
		// Stays disabled until onResume has found both a front and a back camera.
		mToggleButton.setEnabled(false);
		mToggleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleCamera();
			}
		});
		buttonFlash = (ImageButton) findViewById(R.id.ButtonFlashMode);
		buttonShutter = (ImageButton) findViewById(R.id.ButtonTakePicture);

		camPreview.setPhotoTakenCallback(new CameraPreview.PhotoTakenCallback() {
			public void onPhotoTakenCallback(Bitmap bmp) {
				// A finished capture ends the activity; any result handling happens inside
				// CameraPreview.
				CameraActivity.this.finish();				
			}
		});
		buttonShutter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Hiding the shutter means it can't be tapped again while this capture is in
				// progress.
				buttonShutter.setVisibility(View.INVISIBLE);
				camPreview.takePicture();
			}
		});
		buttonFlash.setImageResource(R.drawable.btn_flash_off);	// Set to off mode image by default
		buttonFlash.setOnClickListener(new View.OnClickListener() {
			// Flash mode button listener
			public void onClick(View v) {
				try {
					// The returned mode is matched against the Parameters constants; any other
					// value, such as torch, falls through to the off image.
					String state = camPreview.toggleFlashMode();
					if (state.equals(android.hardware.Camera.Parameters.FLASH_MODE_AUTO))
						buttonFlash.setImageResource(R.drawable.btn_flash_auto);
					else if (state.equals(android.hardware.Camera.Parameters.FLASH_MODE_ON))
						buttonFlash.setImageResource(R.drawable.btn_flash_on);
					else if (state.equals(android.hardware.Camera.Parameters.FLASH_MODE_OFF))
						buttonFlash.setImageResource(R.drawable.btn_flash_off);
					else
						// Unsupported mode: show the off image
						buttonFlash.setImageResource(R.drawable.btn_flash_off);
					buttonFlash.invalidate();

				} catch (Exception e) {
					// A failed toggle is only logged, so the icon keeps its previous image.
					e.printStackTrace();
				}
			}
		});
    }

	public synchronized void createProgressDialog(String loadMessage) {
		loadingProgressMessage = loadMessage;
		// The first call builds the dialog through onCreateDialog; removeDialog in
		// hideProgressDialog discards it, so the next call builds a new one with the new message.
		this.showDialog(DIALOG_LOAD_PROGRESS);
	}

	public synchronized void setProgressDialogProgress(int i) {
		// The field keeps pointing at the last dialog built, even after hideProgressDialog has
		// removed it.
		if (progressDialog != null)
			progressDialog.setProgress(i);
	}

	public synchronized void hideProgressDialog() {
		this.removeDialog(DIALOG_LOAD_PROGRESS);
	}

	public synchronized void createLoadingDialog(String takePictureMessage) {
		loadingMessage = takePictureMessage;
		this.showDialog(DIALOG_LOADING);
	}

	public synchronized void hideLoadingDialog() {
		this.removeDialog(DIALOG_LOADING);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_LOADING:
			loadingDialog = new ProgressDialog(this);
			loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			loadingDialog.setMessage(loadingMessage);
			loadingDialog.setCancelable(false);
			loadingDialog.show();
			dialog = loadingDialog;
			break;
		case DIALOG_LOAD_PROGRESS:
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMessage(loadingProgressMessage);
			progressDialog.setCancelable(false);
			progressDialog.show();
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	public void setButtonsEnabled(boolean isEnabled) {

		if (buttonFlash != null) {
			buttonFlash.setEnabled(isEnabled);
		}

		if (buttonShutter != null) {
			buttonShutter.setEnabled(isEnabled);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Disabled here so that no toggle can run against the camera released below; onResume
		// enables it again.
		mToggleButton.setEnabled(false);
		
		if(guideToast != null)
				guideToast.cancel();

		if (camera != null) {
			// Detach the camera from the preview before releasing it
			if (camPreview != null)
				camPreview.setCamera(null);
			camera.release();
			camera = null;
			Debug.d("CameraActivity: Camera Released");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Only an intent whose action code is the take-image code and which carries a FileName
		// lets the activity stay. finish() does not return early, so the camera below is still
		// opened and is later released in onPause.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			int activityCode = extras.getInt(NewBlendActivity.actionKey, -1);
			if(activityCode == NewBlendActivity.activityCodeTakeImage)
			{
				imageFileName = extras.getString("FileName");
				
				if(imageFileName != null)
				{
					camPreview.setFileName(imageFileName);
					
					// show guide
					guideToast=Toast.makeText(getApplicationContext(), 
							getString(R.string.guide), 
							Toast.LENGTH_LONG);
					// custom layout for the guide
					LayoutInflater inf = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					guideToast.setGravity(Gravity.CENTER, 0, 0);
					guideToast.setView(inf.inflate(R.layout.guide_toast, null));
					guideToast.show();
				}
				else
				{
					finish();
				}
			}
			else
			{
				finish();
			}
		}
		else
		{
			finish();
		}
		
		// Numbers of cameras
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
		int numberOfCameras = Camera.getNumberOfCameras();
		// Find front & back IDs
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				mBackId = i;
			else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
				mFrontId = i;
		}

		// The front camera is preferred; the back one is used only when no front camera was found.
		if (mFrontId >= 0) {
			camera = Camera.open(mFrontId);
			mUsingFrontCamera = true;
			if(camPreview != null)
				camPreview.setUsingFront(true);
		}
		else
		{
			camera = Camera.open(mBackId);
		}
		}
		else
			camera = Camera.open();
		
		// Both IDs must be found. With back 0 and front 1 this is true; with a single back camera,
		// mFrontId is -1 and the button stays disabled.
		mToggleButton.setEnabled(mFrontId >= 0 && mBackId >= 0);
		
		Debug.d("CameraActivity: Camera Opened");
		
		camPreview.setCamera(camera);
	}
	
	/**
	 * Reachable only through the toggle button, which is enabled only when both IDs are valid. The
	 * old camera is detached and released before the other one is opened, then attached, flagged
	 * for facing, and restarted.
	 */
	void toggleCamera() {
		if (mUsingFrontCamera) {
			camPreview.setCamera(null);
			camera.release();
			camera = Camera.open(mBackId);
			camPreview.setCamera(camera);
			camPreview.setUsingFront(false);
			camPreview.configureAndStartCamera();
			mUsingFrontCamera = false;
		} else {
			camPreview.setCamera(null);
			camera.release();
			camera = Camera.open(mFrontId);
			camPreview.setCamera(camera);
			camPreview.setUsingFront(true);
			camPreview.configureAndStartCamera();
			mUsingFrontCamera = true;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		
		// The hardware camera key and the D-pad centre act as the shutter. Returning true consumes
		// the key so the default handling does not run.
		if(keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
			if(camPreview != null)
				camPreview.takePicture();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
    	}	
	}
}

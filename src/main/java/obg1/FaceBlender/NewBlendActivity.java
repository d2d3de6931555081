/*
 * Lets the user fill two face slots, A and B, from the camera, the gallery or a friends list,
 * shows each slot as a cropped thumbnail, then blends them in the background and opens the result
 * screen. Each slot has a fixed file path, resolved in init, that the pickers write to or that a
 * gallery pick is saved to. Each click handler sets m_UsingFaceA just before starting its picker,
 * and onActivityResult uses it to route the returned image to the right slot. updateSelectedBitmap
 * stores the bitmap, draws the thumbnail, and enables the blend button once both slots are filled.
 * BlendFacesTask then passes the three paths to the blend and hands them, with the friend ids, to
 * ResultActivity.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.applovin.adview.AppLovinInterstitialAd;
import com.privirel.andromix.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NewBlendActivity extends Activity
{
	/**
	 * Bundle key under which the request code is passed to CameraActivity and ResultActivity.
	 */
	public static String actionKey = "TakeFacePicture" ;
	/**
	 * Request codes for startActivityForResult; onActivityResult branches on them.
	 */
	public static int activityCodeTakeImage = 1;
	public static int activityCodeTakeImageGallery = 2;
    public static int activityCodeFromFaceBook = 3;
    public static int activityCodeShowResult = 4;
    public static int activityCodeShowResult_Old = 5;
    
    /**
     * Full paths for face A, face B, the blend output and a scratch file used by swapImages; all
     * are null until init runs at the end of onCreate.
     */
    private String m_FileNameA;
    private String m_FileNameB;
    private String m_FileNameC;
    private String m_FileNameTemp;

    private ImageButton m_BlendButton = null;
    private ImageButton m_SwapButton = null;
    private ImageButton m_ImageButtonCamera1 = null;
    private ImageButton m_ImageButtonCamera2 = null;
    private ImageView m_ImageViewFace1 = null;
    private ImageView m_ImageViewFace2 = null;

    /**
     * Which slot the next returned image belongs to; every picker click handler sets it before
     * starting its activity, and onActivityResult and updateSelectedBitmap read it.
     */
    private boolean m_UsingFaceA = true;
    
    /**
     * Decoded images per slot; both must be non-null before the blend button is enabled and before
     * BlendFacesTask runs the blend.
     */
    private Bitmap m_BitmapFaceA = null;
    private Bitmap m_BitmapFaceB = null;
    
    /**
     * Friend ids for slots A and B, sent to ResultActivity as mFbId1 and mFbId2; a camera or
     * gallery image leaves the slot's id empty.
     */
    private String mFbId1 = "";
    private String mFbId2 = "";
    
    /**
     * Spinner shown while blending; onCreateDialog builds it for DIALOG_LOAD using m_LoadMessage,
     * which createLoadDialog sets first.
     */
    ProgressDialog m_ProgressDialog = null;
    public final int DIALOG_LOAD = 1;
    private String m_LoadMessage = "";
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
    	this.setContentView(R.layout.new_blend_menu);
    	
		m_BlendButton = (ImageButton)findViewById(R.id.ButtonBlend);
		m_SwapButton = (ImageButton)findViewById(R.id.ButtonSwap);
		
		m_ImageButtonCamera1 = (ImageButton)findViewById(R.id.ImageButtonCameraFace1);
		m_ImageButtonCamera2 = (ImageButton)findViewById(R.id.ImageButtonCameraFace2);
		
		// The camera buttons are disabled only when the device has neither a back nor a front
		// camera.
		PackageManager pm = getPackageManager();
		boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		boolean hasCameraFront = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
		if( !hasCamera && !hasCameraFront )
		{
			m_ImageButtonCamera1.setEnabled(false);
			m_ImageButtonCamera2.setEnabled(false);
		}
		
		m_ImageViewFace1 = (ImageView)findViewById(R.id.ImageViewFace1);
		m_ImageViewFace2 = (ImageView)findViewById(R.id.ImageViewFace2);
		
		// Tapping a face view picks an image from the gallery for that slot.
		m_ImageViewFace1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	m_UsingFaceA = true;
            	
            	Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            	startActivityForResult(i, activityCodeTakeImageGallery);
            }
        });
		
		m_ImageViewFace2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	m_UsingFaceA = false;
            	
            	Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            	startActivityForResult(i, activityCodeTakeImageGallery);
            }
            
        });
		
		m_ImageButtonCamera1.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	m_UsingFaceA = true;
            	takeImage(m_FileNameA);
            }
        });
		
		m_ImageButtonCamera2.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	m_UsingFaceA = false;
            	takeImage(m_FileNameB);
            }
        });
		
		findViewById(R.id.ImageViewFaceBook1).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	m_UsingFaceA = true;
            	takeImageFromFaceBook(m_FileNameA);
            }
        });
		
		findViewById(R.id.ImageViewFaceBook2).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	m_UsingFaceA = false;
            	takeImageFromFaceBook(m_FileNameB);
            }
        });
		
		// Blending stays disabled until updateSelectedBitmap holds a bitmap for both slots.
		m_BlendButton.setEnabled(false);
		m_BlendButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	blendImages();
            }
        });
		
		m_SwapButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	swapImages();
            }
        });
		
		// init runs after the listeners are attached, which still works because the handlers read
		// the path fields only when clicked.
		init();
		
    }
    
    /**
     * Builds, but does not show, a non-cancelable help dialog whose OK button only dismisses it;
     * the caller must create or show it.
     */
    static public AlertDialog.Builder createFirstRunDialogBuilder(Context context)
    {
    	AlertDialog.Builder helpBuilder = new AlertDialog.Builder(context);
        helpBuilder.setMessage(context.getString(R.string.first_run))
               .setCancelable(false)
               .setTitle(context.getString(R.string.first_run_title))
               .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                   }
               });
        
        return helpBuilder;
    }
    
    protected void onResume()
    {
        super.onResume();
    }
    
    
    /**
     * Exchanges the two faces' files through m_FileNameTemp and returns true only if both files
     * existed and all three copies finished without an exception. If either file is missing,
     * nothing changes and false is returned.
     */
    private boolean swapImages()
    {
    	boolean ret = false;
    	
    	File fileA = new File(m_FileNameA);
    	File fileB = new File(m_FileNameB);
    	
    	if( fileA.exists() && fileB.exists() )
    	{
    		File fileTemp = new File(m_FileNameTemp);
    
			try
			{
				// Order matters: A goes to temp before B overwrites it, and temp then goes into B.
				PhotoStorage.copyFile(fileA, fileTemp);
				PhotoStorage.copyFile(fileB, fileA);
				PhotoStorage.copyFile(fileTemp, fileB);
				
				ret = true;
				
				// The ids go with their faces' files.
				String fbId = mFbId1;
				mFbId1 = mFbId2;
				mFbId2 = fbId;
				
	    		Drawable dA = m_ImageViewFace1.getDrawable();
	    		Drawable dB = m_ImageViewFace2.getDrawable();
				
				// The views are only swapped when both show something. The in-memory bitmaps stay
				// with their slots.
				if( dA != null && dB != null )
				{
					m_ImageViewFace1.setImageDrawable(dB);
					m_ImageViewFace2.setImageDrawable(dA);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
    		finally
    		{
    			// The scratch file is removed whether or not the copies succeeded.
    			if( fileTemp.exists() )
    				fileTemp.delete();
    		}
			
    	}
    	
    	return ret;
    }
    
    /**
     * Resolves the four fixed paths through PhotoStorage; the face paths are where CameraActivity
     * and FriendsListActivity are told to write.
     */
    private void init()
    {
    	m_FileNameA = PhotoStorage.getFilePath(PhotoStorage.FaceAFileName);
    	
    	m_FileNameB = PhotoStorage.getFilePath(PhotoStorage.FaceBFileName);
    	
    	m_FileNameC = PhotoStorage.getFilePath(PhotoStorage.FaceCFileName);
    	
    	m_FileNameTemp = PhotoStorage.getFilePath(PhotoStorage.TempFileName);
    }
    
    /**
     * Sends the target path as "FileName" and the camera request code under actionKey;
     * onActivityResult reads the image back from that path.
     */
    public void takeImage(String fileName)
    {
    	Intent intent = new Intent(NewBlendActivity.this, CameraActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt(actionKey, activityCodeTakeImage);
		bundle.putString("FileName", fileName);

		intent.putExtras(bundle);
		startActivityForResult(intent,activityCodeTakeImage);
    }
    
    /**
     * A friend's picture is written to fileName, and the friend's id comes back as "facebook_id".
     */
    public void takeImageFromFaceBook(String fileName)
    {
    	Intent intent = new Intent(NewBlendActivity.this, FriendsListActivity.class);
		intent.putExtra("FileName", fileName);
		startActivityForResult(intent, activityCodeFromFaceBook);
    }
    
    /**
     * Center-crops bmp to the w:h aspect ratio and scales it to exactly w by h. On any exception,
     * such as sizes that Bitmap rejects when the view is not laid out yet, the input bitmap is
     * returned unchanged.
     */
    public Bitmap getThumb(Bitmap bmp, int w, int h)
    {
    	try
    	{
	        float ratioDst = (float)w / (float)h;
	        float ratioSrc = (float)bmp.getWidth() / (float)bmp.getHeight();
	        
	        int nh=0;
	        int nw=0;
	        int x=0;
	        int y=0;
	        
	        // The crop keeps the middle of the source, where the face is. For example, 400x300
	        // into 100x100 gives ratioSrc 1.33 > 1, so nh=300, nw=300, x=50: the middle 300x300
	        // square is scaled to 100x100.
	        if(ratioSrc>ratioDst)
	        {
	            nh=bmp.getHeight();
	            nw=(int)(nh * ratioDst);
	            x=(bmp.getWidth()-nw)/2;
	        }
	        else
	        {
	            // Taller source: the full width is kept and the height is cut to width / ratioDst,
	            // centered vertically. For example, 300x400 into 100x100 keeps the middle 300x300.
	            nw=bmp.getWidth();
	            nh=(int)(nw / ratioDst);
	            y=(bmp.getHeight()-nh)/2;
	        }
	        
	        bmp = Bitmap.createBitmap(bmp, x, y, nw, nh);
	        bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
    	}
    	catch( Exception e )
    	{
	        e.printStackTrace();
    	}
    
    	return bmp;
    }
	
    /**
     * Routes each returning activity by its request code. Camera and friends-list returns are read
     * back from the slot's file whatever the resultCode. They are decoded at a quarter of each
     * side (inSampleSize 4, so 2000x1500 becomes 500x375) in RGB_565. Gallery picks are loaded,
     * turned upright, saved to the slot's file and then shown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		if( requestCode == activityCodeTakeImage || requestCode == activityCodeFromFaceBook )
		{
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inDither=true;
			opt.inSampleSize = 4;
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			
			String fbId = "";
			// An id is read from the "facebook_id" extra only for friends-list returns that carry
			// data.
			if( requestCode == activityCodeFromFaceBook && data != null )
			{
				try
				{
					fbId = data.getStringExtra("facebook_id");
				}
				catch( Exception e )
				{
					e.printStackTrace();
					fbId = "";
				}
			}
			Bitmap bmp;
			
			if( m_UsingFaceA )
			{
				bmp = BitmapFactory.decodeFile(m_FileNameA, opt);
				// A camera shot always resets the slot's id, since fbId is still empty then. A
				// friends-list return replaces the id only when one came back, so a pick with no
				// id keeps the previous one.
				if( !fbId.equals("") || requestCode == activityCodeTakeImage )
				{
					mFbId1 = fbId;
				}
			}
			else
			{
				bmp = BitmapFactory.decodeFile(m_FileNameB, opt);
				if( !fbId.equals("") || requestCode == activityCodeTakeImage )
				{
					mFbId2 = fbId;
				}
			}
			
			// A null decode, for example when no file has been written yet, leaves the slot and
			// its thumbnail unchanged.
			if( bmp != null )
				updateSelectedBitmap(bmp);
		}
		else if( requestCode == activityCodeTakeImageGallery )
		{
			// Gallery picks are handled only on RESULT_OK; a cancelled pick changes nothing.
			if( resultCode == RESULT_OK )
			{
		      Cursor cursor = null;
		      try
		      {
		         Uri selectedImage = data.getData();
		         String[] filePathColumn = {MediaStore.Images.Media.DATA, 
		        		 					MediaStore.Images.Media.DISPLAY_NAME,
		        							MediaStore.Images.ImageColumns.ORIENTATION};
		
		         cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		         cursor.moveToFirst();
		         
		         // The screen size is passed as the bounds for decoding a file path through
		         // PhotoStorage.getBitmapFromFile.
		         int dW = getWindowManager().getDefaultDisplay().getWidth();
		         int dH = getWindowManager().getDefaultDisplay().getHeight();
		         
		         Bitmap selectedBitmap = null;
		         int orientation = ExifInterface.ORIENTATION_NORMAL;

		         // A pick is read in one of two ways. A readable DATA path is decoded from disk,
		         // with its orientation taken from the EXIF tag. Otherwise the content stream is
		         // decoded at full size, with orientation taken from the ORIENTATION column in
		         // degrees.
		         int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		         if( columnIndex != -1 && cursor.getString(columnIndex) != null )
		         {
		             String filePath = cursor.getString(columnIndex);
		             selectedBitmap = PhotoStorage.getBitmapFromFile(filePath, dW, dH);
		     		
		             if( filePath != null && !filePath.equals("") )
		             {
		            	 ExifInterface exif = new ExifInterface(filePath);
		            	 orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		             }
		         }
		         else
		         {
		             if( cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME) != -1 )
		             {
		            	InputStream is = getContentResolver().openInputStream(selectedImage);

		     	        selectedBitmap = BitmapFactory.decodeStream(is);
		            	is.close();
			            
		     	        try
		     	        {
				             int rotationColumnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
				             if( rotationColumnIndex > -1 )
				            	 orientation = cursor.getInt(rotationColumnIndex);
		     	        }
		     	        catch( Exception e )
		     	        {
		     	        	e.printStackTrace();
		     	        }
		             }
		         }
		
		         // EXIF codes and column degrees share one switch. Any other non-normal value,
		         // such as a mirrored EXIF code or a column value of 0, leaves the matrix as
		         // identity, so the bitmap is only copied.
		         if( selectedBitmap != null && orientation != ExifInterface.ORIENTATION_NORMAL )
		         {
		             Matrix matrix = new Matrix();
		             
		             switch( orientation )
		        	 {
			        	 case ExifInterface.ORIENTATION_ROTATE_90:
			        	 case 90: // the ORIENTATION column gives degrees
		                     matrix.postRotate(90);
		                     break;
			        	 case ExifInterface.ORIENTATION_ROTATE_180:
			        	 case 180: // the ORIENTATION column gives degrees
		                     matrix.postRotate(180);
		                     break;
			        	 case ExifInterface.ORIENTATION_ROTATE_270:
			        	 case 270: // the ORIENTATION column gives degrees
		                     matrix.postRotate(270);
		                     break;
		        	 }
		             
		        	 selectedBitmap = Bitmap.createBitmap(selectedBitmap, 0, 0, selectedBitmap.getWidth(), selectedBitmap.getHeight(), matrix, true);
		         }
		
		         // A gallery image has no friend id, so the slot's id is cleared before the
		         // picture overwrites the slot file.
		         if( m_UsingFaceA )
		         {
		        	 mFbId1 = "";
		        	 saveImage(selectedBitmap, m_FileNameA);
		         }
		         else
		         {
		        	 mFbId2 = "";
		        	 saveImage(selectedBitmap, m_FileNameB);
		         }
		
		         // The thumbnail comes from the rotated bitmap in memory, not from the saved file,
		         // and is updated even when saving returned false.
		         updateSelectedBitmap(selectedBitmap);
		      }
		      catch( Exception e)
		      {
		    	  e.printStackTrace();
		      }
		      finally
		      {
		    	  if( cursor != null )
		    		  cursor.close();
		      }
			} 
		}
		else
		{
			// Returns from the result screen, or from any other request code, show an interstitial
			// ad.
			AppLovinInterstitialAd.show(this);
		}
	}
    
    /**
     * Limits the image to 800 wide, writes it as a quality-100 JPEG to fileName, and reports
     * success. It returns false for a null image, missing or unwritable external storage, an empty
     * fileName, or a file-not-found or I/O error. Other exceptions are only printed. Only the
     * storage or empty-name case shows the no_sd toast.
     */
    private boolean saveImage(Bitmap image, String fileName)
    {
    	boolean retVal = true;
    	
    	if( image != null )
    	{
            // The scale comes from the width and never enlarges, so the height limit is not
            // enforced. For example, 1600x1200 gives scale 0.5 and is saved as 800x600.
            if( image.getWidth() > 800 || image.getHeight() > 480 )
            {
            	// Height alone can trigger this branch: 600x1000 gives min(1, 1.33) = 1, so the
            	// image is written at full size.
            	float scale = Math.min(1.0f, 800.0f / image.getWidth());
            	
            	int dstW = (int) ( image.getWidth()  * scale );
            	int dsth = (int) ( image.getHeight() * scale );
            	
            	Debug.d("dstW="+dstW+" dsth="+dsth );
            	
            	image = Bitmap.createScaledBitmap(image, dstW, dsth, true);
            }
            
    		if( image != null && PhotoStorage.isExternalStorageAvailable() && PhotoStorage.isExternalStorageWriteable() && !fileName.equals("") )
    		{
    			try
    			{
                    FileOutputStream fileOutputStream = new FileOutputStream(fileName);
                    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);

                    image.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    
                    bos.flush();
                    bos.close();
                } catch (FileNotFoundException e)
                {
                	retVal = false;
                	e.printStackTrace();
                }
                catch (IOException e)
                {
                	retVal = false;
                	e.printStackTrace();
                }
    			catch( Exception e )
    			{
    				e.printStackTrace();
    			}
    		} 
    		else
    		{
    			Toast.makeText(this.getApplicationContext(), this.getString(R.string.no_sd), Toast.LENGTH_SHORT).show();
    			
    			retVal = false;
    		}
    	}
    	else
    		retVal = false;
    		
    	return retVal;
    }
    
    /**
     * Stores bmp in the current slot and shows a thumbnail cropped to the view's current size, so
     * the view must already have been laid out for the crop to apply.
     */
    private void updateSelectedBitmap(Bitmap bmp)
    {
    	if( m_UsingFaceA )
    	{
    		m_BitmapFaceA = bmp;

            int w = m_ImageViewFace1.getWidth();
            int h = m_ImageViewFace1.getHeight();

            Bitmap thumb = getThumb(bmp, w, h);

            m_ImageViewFace1.setImageBitmap(null);
            m_ImageViewFace1.setImageBitmap(thumb);
    	}
    	else
    	{
    		m_BitmapFaceB = bmp;

            int w = m_ImageViewFace2.getWidth();
            int h = m_ImageViewFace2.getHeight();

            Bitmap thumb = getThumb(bmp, w, h);

            m_ImageViewFace2.setImageBitmap(null);
            m_ImageViewFace2.setImageBitmap(thumb);
    	}
    	
    	// Once both slots hold a bitmap the button is enabled, and nothing here disables it again.
    	if( m_BitmapFaceA != null && m_BitmapFaceB != null )
    		enableBlendButton();
    }
    
    /**
     * Runs the blend off the UI thread; the task shows the spinner before the blend and opens the
     * result screen after it.
     */
    private void blendImages()
    {
    	new BlendFacesTask().execute(null, null, null);
    }
    
    private void enableBlendButton()
    {
    	m_BlendButton.setEnabled(true);
    }

	/**
	 * Handles only DIALOG_LOAD, building a non-cancelable spinner with m_LoadMessage and keeping
	 * it in m_ProgressDialog so setLoadDialogProgress can reach it; other ids go to the
	 * superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch( id )
		{
			case DIALOG_LOAD:
			{
        		m_ProgressDialog = new ProgressDialog(this);
        		m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        		m_ProgressDialog.setMessage(m_LoadMessage);
        		m_ProgressDialog.setCancelable(false);
        		m_ProgressDialog.show();
        		
        		dialog = m_ProgressDialog;
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}
		
		return dialog;
	}
	
	/**
	 * The message must be set before showDialog, because onCreateDialog reads m_LoadMessage while
	 * building the dialog.
	 */
	public synchronized void createLoadDialog(String loadMessage)
	{
		m_LoadMessage = loadMessage;
		showDialog(DIALOG_LOAD);
	}
	
	public synchronized void setLoadDialogProgress(int progress)
	{
		if( m_ProgressDialog != null )
			m_ProgressDialog.setProgress( progress );
	}
	
	/**
	 * removeDialog discards the managed dialog, so the next createLoadDialog builds a fresh one
	 * with the new message instead of reusing the old one.
	 */
	public synchronized void hideLoadDialog()
	{
		removeDialog(DIALOG_LOAD);
	}

	/**
	 * Blends on a background thread with the load spinner shown around it; the result screen opens
	 * when it finishes, even if the blend was skipped.
	 */
	private class BlendFacesTask extends AsyncTask<Object, Object, Object>
	{
		@Override
		protected Object doInBackground(Object... params)
		{
	    	// The blend is skipped when either bitmap is missing or external storage is not
	    	// writeable; onPostExecute still runs in that case.
	    	if( m_BitmapFaceA != null && m_BitmapFaceB != null && PhotoStorage.isExternalStorageWriteable() )
	    	{
	    		// The in-memory bitmaps only gate the call; only the three paths are passed to
	    		// FaceBlend.BlendImagesWrapper, with C as the output slot.
	    		FaceBlend.BlendImagesWrapper(NewBlendActivity.this, m_FileNameA, m_FileNameB, m_FileNameC, true, true, true, true, null, null);
	    	}
			
			return null;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			createLoadDialog(getString(R.string.blending));
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			super.onPostExecute(result);

			hideLoadDialog();

	        // ResultActivity gets all three paths and any non-null ids; its return lands in the
	        // final branch of onActivityResult.
	        Intent intent = new Intent(NewBlendActivity.this, ResultActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt(actionKey, activityCodeShowResult);
			bundle.putString("FaceA", m_FileNameA);
			bundle.putString("FaceB", m_FileNameB);
			bundle.putString("FaceC", m_FileNameC);
			
			if( mFbId1 != null )
				bundle.putString("mFbId1", mFbId1);
			if( mFbId2 != null )
				bundle.putString("mFbId2", mFbId2);
			
			intent.putExtras(bundle);
			startActivityForResult(intent,activityCodeShowResult);
		}
	}
}

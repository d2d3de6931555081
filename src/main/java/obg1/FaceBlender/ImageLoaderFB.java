/*
 * Loads pictures for ids into image views off the UI thread, with the same request stack, single
 * low-priority loader thread, 8-entry memory map and tag check as the local-file loader. The
 * loader's getBitmap first tries a JPEG in the app cache directory and deletes it once it is two
 * or more whole days old. On a miss it asks the Facebook SDK for the id's picture URL, downloads
 * it at full size and writes it back to that directory. Failures are logged and yield null or an
 * empty string, which ends as the error drawable.
 */
package obg1.FaceBlender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.widget.ImageView;

import com.facebook.android.Facebook;
import com.privirel.andromix.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoaderFB
{
	
	private ConcurrentHashMap<String, Bitmap> m_Cache = new ConcurrentHashMap<String, Bitmap>();
	/**
	 * A no-argument Handler binds to the constructing thread's Looper, so build this on the UI
	 * thread for posted updates to run there.
	 */
	private Handler m_Handler = new Handler();
	
	PhotosQueue photosQueue = new PhotosQueue();
	PhotosLoader photoLoaderThread = new PhotosLoader();
	Context mContext;
	Facebook mFacebook;
	
	public ImageLoaderFB(Context context, Facebook facebook)
	{		
		// The constructor's context supplies the cache directory for pictures stored on disk.
		mContext = context;
		mFacebook = facebook;
		photoLoaderThread.setPriority(Thread.MIN_PRIORITY);
		photoLoaderThread.start();
	}
	
	public void displayImage(String id, Context context, ImageView imageView)
	{
		// One lookup, as the loader thread may evict between two.
		Bitmap cached = m_Cache.get(id);
		if (cached != null)
		{
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageBitmap(cached);
		}
		else
		{
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageResource(R.drawable.loading_photo);
			queuePhoto(id, context, imageView);
		}
	}
	
	private String extractProfilePicture(String id)
	{
		String pictureUrl = "";
		try
		{
			Bundle params = new Bundle();
			params.putString("type", "normal");
			// Requests the path id/picture with type=normal and treats the returned string as the
			// image URL; any exception leaves the empty string, which getBitmap reads as no URL.
			pictureUrl = mFacebook.request(id+"/picture",params);
			Debug.d("pictureUrl:"+pictureUrl);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return pictureUrl;
	}
	
	private void queuePhoto(String filePath, Context context, ImageView imageView)
	{
		// Clearing earlier requests for this view keeps at most one pending request per view.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(filePath, imageView);
		synchronized (photosQueue.photosToLoad) 
		{
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}
	}
	
	public static Bitmap loadBitmapFromUrl(String imageUrl)
	{
        Bitmap bitmap = null;

        try
        {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inDither = true;
            // Unlike the local loader this decodes at full size with 4 bytes per pixel, so a
            // 100x100 picture takes 40,000 bytes.
            opt.inSampleSize = 1;
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                opt.inDensity = 0;            
            
            // The finally block closes the stream even when decoding fails; only IOException is
            // caught here, so other failures reach getBitmap's handler.
            InputStream is = (InputStream) new URL(imageUrl).getContent();
            try
            {
                bitmap = BitmapFactory.decodeStream(is,null,opt);
            }
            finally
            {
                is.close();
            }
        } 
        catch (IOException e)
        {
            e.printStackTrace();            
        }

        return bitmap;
    }
	
	private String getBitmapCachePath(String id)
	{
		String path = "";
		try 
		{
			File cacheDir = mContext.getCacheDir();
			// Each id maps to one file, cacheDir/<id>.jpg; if the directory cannot be read the
			// empty path is returned.
			path = cacheDir.getPath() + "/" + id + ".jpg";
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return path;
	}
	Bitmap getFromCache(String id)
	{	
		try 
		{
			String cachePath = getBitmapCachePath(id);
			File f = new File(cachePath);
			if(f.exists())
			{
				Date lastModified = new Date(f.lastModified());
				Date today = new Date();
				long diff = today.getTime() - lastModified.getTime();
				Debug.d("Diff in MS" + diff);
				// Integer division counts whole days: a file 47 hours old gives 1 and is kept, one
				// 50 hours old gives 2 and is deleted, so files live at most about 48 hours.
				long days = diff / DateUtils.DAY_IN_MILLIS;
				Debug.d("Diff in Days"+ days);
				
				if (days > 1)
				{
					Debug.d("Delete from Cache");
					f.delete();
					return null;
				}
				// A file that exists but fails to decode gives null, which makes getBitmap fetch
				// the picture again.
				return BitmapFactory.decodeFile(cachePath);
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}
	
	void putToCache(String id,Bitmap bmp)
	{
		try{
			String cachePath = getBitmapCachePath(id);
			FileOutputStream fileOutputStream = new FileOutputStream(cachePath);
			BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
			// JPEG at quality 100 keeps detail but has no alpha channel, so a transparent picture
			// reloads from disk as opaque.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			bos.flush();
			bos.close();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	Bitmap getBitmap(String id)
	{
		Bitmap bmp = null;		
		try 
		{
	        // try from cache
			bmp = getFromCache(id);
			if(bmp != null)
				return bmp;
			
			//get profile picture url from facebook
			String urlSource = extractProfilePicture(id); 
			// An empty string marks a failed URL lookup; a null download is not written to disk,
			// so the next request tries the network again.
			if (!urlSource.equals(""))
			{
				bmp=loadBitmapFromUrl(urlSource);
				if(bmp != null)
					putToCache(id,bmp);
			}
			else
			{
				Debug.e("urlSource is Null!");
			}
	    } 
		catch (Exception e)
	    {
	        e.printStackTrace();
	        // Any exception from the three stages, including content that is not a stream, ends as
	        // null.
	        bmp = null;
	    }
		
		if (bmp == null)
			Debug.e("Null bitmap for id");
		return bmp;
	}
	
	public void stopThread()
	{
		photoLoaderThread.interrupt();
	}
	
	private class PhotoToLoad 
	{
	 	   public String m_FilePath;
	 	   public ImageView 	m_ImageView;
	 	   
	 	   public PhotoToLoad(String filePath, ImageView imageView)
	 	   {
	 	      m_FilePath = filePath;
	 	      m_ImageView = imageView;
	 	   }
	}
	
	class PhotosQueue 
	{
		private Stack<PhotoToLoad> photosToLoad=new Stack<PhotoToLoad>();
		
		// Drops all pending requests for the given view
	    public void Clean(ImageView image)
	    {
	    	synchronized(photosToLoad)
	    	{
	    		for(int j=0 ;j < photosToLoad.size();){
	    			if(photosToLoad.get(j).m_ImageView == image)
	    				photosToLoad.remove(j);
	    			else ++j;
	    		}
	    	}
	    }
	}
	
	class PhotosLoader extends Thread 
	{
		public void run() 
		{
			try 
			{
				while(true)
				{
					// Checked under the lock, so a request pushed before the wait can't be missed.
					synchronized (photosQueue.photosToLoad) 
					{
						if(photosQueue.photosToLoad.size() == 0)
						{
							photosQueue.photosToLoad.wait();
						}
					}
					
					if(photosQueue.photosToLoad.size() != 0)
		            {
						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) 
						{
							// Clean may have emptied the stack since the check above.
							if(photosQueue.photosToLoad.size() == 0)
								continue;
		            		// Popping serves the newest request first, favouring items that just
		            		// came on screen.
		            		photoToLoad = photosQueue.photosToLoad.pop();            
						}
		            	
		            	// Load image from file cache or web url
		            	final Bitmap bmp = getBitmap(photoToLoad.m_FilePath);
		            
		            	if(bmp != null)
		            	{       	
		            		// Add image to memory cache
		            		m_Cache.put(photoToLoad.m_FilePath, bmp);		            	
		            		// Keep the memory cache at no more than 8 items
		            		try
		            		{
			            		if(m_Cache.size() > 8)
			            		{
			            			Set<String> keys = m_Cache.keySet();			            			
			            			// Keys are removed in the key set's iteration order until the
			            			// size is back to 8.
			            			for (String key : keys) 
			            			{
			            			   m_Cache.remove(key);    
			            			   if(m_Cache.size() <= 8)
			            				   break;
			            			}          		            	
			            		}
		            		}
		            		catch (Exception e)
		            		{
		            			e.printStackTrace();
		            		}
		            	}
		            
		            	// Update the view only if it still shows this item
		            	if(((String)photoToLoad.m_ImageView.getTag()).equals(photoToLoad.m_FilePath))
		            	{
		            		// View changes must run on the UI thread; the tag check above requires
		            		// the view's tag to be a String equal to the id.
		            		m_Handler.post(new Runnable() 
		            		{
		            			public void run() 
		            			{
		            				// Set downloaded bitmap into image view
		            				if (bmp != null)
		            				{			            					
		            					photoToLoad.m_ImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		            					photoToLoad.m_ImageView.setImageBitmap(bmp);
		            				}
		            				else
		            				{
		            					photoToLoad.m_ImageView.setScaleType(ImageView.ScaleType.CENTER);
		            					photoToLoad.m_ImageView.setImageResource(R.drawable.error);
		            				}
		            				
		            			}
		            		});
		            	}
		            }

					// An interrupt during a download ends the loop here; one during wait arrives
					// as InterruptedException.
					if(Thread.interrupted())
						break;
				}
				
			} catch (InterruptedException e) 
			{
				// Restores the interrupt status before run returns and the thread ends.
				Thread.currentThread().interrupt();
			}
		}
		
	}			
}

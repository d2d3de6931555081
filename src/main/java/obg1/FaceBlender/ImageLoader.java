/*
 * Shows saved blended images in image views without blocking the UI thread. displayImage serves a
 * bitmap from a small in-memory map when it has one. Otherwise it shows a loading drawable and
 * pushes a request onto a shared stack. One low-priority thread, started by the constructor, pops
 * requests, decodes a reduced copy, stores it in the map and posts the result back through a
 * Handler. The stack's own monitor guards it and carries the wait and notify between the two
 * sides.
 */
package obg1.FaceBlender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.ImageView;

import com.privirel.andromix.R;

import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader
{
	
	private ConcurrentHashMap<String, Bitmap> m_Cache = new ConcurrentHashMap<String, Bitmap>();
	/**
	 * A no-argument Handler binds to the Looper of the constructing thread, so the loader must be
	 * built on the UI thread for posted view updates to run there.
	 */
	private Handler m_Handler = new Handler();
	
	PhotosQueue photosQueue = new PhotosQueue();
	PhotosLoader photoLoaderThread = new PhotosLoader();
	
	public ImageLoader(Context context)
	{
		photoLoaderThread.setPriority(Thread.MIN_PRIORITY);
		// A Thread cannot be started twice, so once stopThread ends this one a new loader is
		// needed.
		photoLoaderThread.start();
	}
	
	public void displayImage(String filePath, Context context, ImageView imageView)
	{
		// One lookup, as the loader thread may evict between two.
		Bitmap cached = m_Cache.get(filePath);
		if (cached != null)
		{
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageBitmap(cached);
		}
		else
		{
			imageView.setScaleType(ImageView.ScaleType.CENTER);
			imageView.setImageResource(R.drawable.loading_photo);
			queuePhoto(filePath, context, imageView);
		}
	}
	
	private void queuePhoto(String filePath, Context context, ImageView imageView)
	{
		// Dropping older requests for the same view first leaves at most one pending request per
		// view, so a recycled row loads only its latest item.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(filePath, imageView);
		synchronized (photosQueue.photosToLoad) 
		{
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}
	}
	
	private Bitmap getBitmap(String filePath)
	{
		Bitmap bmp = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inDither = true;
		// Decodes at a quarter of the width and height with 2-byte pixels: a 2000x1600 file
		// becomes 500x400, about 400 KB instead of 12.8 MB at full size in ARGB_8888.
		opt.inSampleSize=4;
		opt.inPreferredConfig=Bitmap.Config.RGB_565;	
		opt.inDensity = 0;
		try 
		{
	        // The key is mapped through PhotoStorage to a path; a failed decode or any exception
	        // gives null, which the loader shows as the error drawable.
	        bmp = BitmapFactory.decodeFile(PhotoStorage.getBlendedFilePath(filePath), opt);	        
	    } 
		catch (Exception e)
	    {
	        e.printStackTrace();
	    }
		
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
	    		// The index advances only when nothing was removed, because remove shifts the
	    		// later items down into slot j.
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
		            		// Popping takes the most recently queued request, so items that just
		            		// came on screen load before older ones.
		            		photoToLoad = photosQueue.photosToLoad.pop();            
						}
		            	
		            	// Load image from file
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
			            			// size is back to 8; adding a ninth entry needs one removal.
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
		            		// Views may only be touched on the UI thread, hence the post; the tag
		            		// check above needs the caller to have set the view's tag to the same
		            		// String key.
		            		m_Handler.post(new Runnable() 
		            		{
		            			public void run() 
		            			{
		            				// Set loaded bitmap into image view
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

					// Thread.interrupted clears the flag as it checks it, so an interrupt during a
					// decode ends the loop here, while one during wait arrives as
					// InterruptedException.
					if(Thread.interrupted())
						break;
				}
				
			} catch (InterruptedException e) 
			{
				Thread.currentThread().interrupt();
			}
		}
		
	}
}

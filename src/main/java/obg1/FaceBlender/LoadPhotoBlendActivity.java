/*
 * Lists saved blends and opens a chosen one in ResultActivity. onCreate only checks for an empty
 * save list and shows a dialog that closes the screen. The list itself is built in onResume
 * through populateListView. onPause stops the adapter's image loader and drops the adapter, so the
 * next resume builds a new one.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privirel.andromix.R;

public class LoadPhotoBlendActivity extends Activity 
{
	private LazyAdapter m_LazyAdapter = null;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.load);
        
        final String[] loadFileNames = PhotoStorage.getSavedDirsList();
        
        // With nothing saved, the non-cancelable dialog's OK button is the only way out and
        // finishes the activity.
        if (loadFileNames.length == 0)
        {
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(getString(R.string.no_saved_files))
        	       .setCancelable(false)
        	       .setIcon(R.drawable.menu_load)
        	       .setTitle(getString(R.string.app_name))
        	       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
        	       {
        	           public void onClick(DialogInterface dialog, int id) 
        	           {
        	        	   LoadPhotoBlendActivity.this.finish();
        	           }
        	       });
        	
        	AlertDialog alertNoFiles = builder.create();
        	alertNoFiles.show();
        }
	}
     
    
    void populateListView()
    {
    	final String[] loadFileNames = PhotoStorage.getSavedDirsList();
    	
    	// Since onPause nulls the field, each resume normally takes the else branch and builds an
    	// adapter from the current save list.
    	if (m_LazyAdapter != null)
    	{
    		m_LazyAdapter.m_ImageLoader.stopThread();
    	}
    	else
    	{
	    	m_LazyAdapter = new LazyAdapter(this, loadFileNames);
        
	    	setAlertFilesListView(m_LazyAdapter).setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    	{ 
	    		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
	    		{
	    			if (position >= 0)
	    			{
	    				Intent intent = new Intent(LoadPhotoBlendActivity.this, ResultActivity.class);
	
	    				Bundle bundle = new Bundle();
	    				// Positions index the same array handed to the adapter, so the paths built
	    				// here belong to the clicked row's save.
	    				String fileName = loadFileNames[position];
	    				bundle.putInt(NewBlendActivity.actionKey, NewBlendActivity.activityCodeShowResult_Old);
	    				bundle.putString("FaceA", PhotoStorage.getFaceAFilePath(fileName));
	    				bundle.putString("FaceB", PhotoStorage.getFaceBFilePath(fileName));
	    				bundle.putString("FaceC", PhotoStorage.getBlendedFilePath(fileName));

	    				intent.putExtras(bundle);
	    				// The same constant is sent as the bundle's action and as the request
	    				// code.
	    				startActivityForResult(intent, NewBlendActivity.activityCodeShowResult_Old);
	    			}	        	
	    		}
	        	 
	    	});
    	}
    }
     
    private ListView setAlertFilesListView(LazyAdapter adapter)
    {    	
    	ListView list = (ListView)findViewById(R.id.list);
        ColorDrawable divcolor = new ColorDrawable(Color.DKGRAY);
        list.setDivider(divcolor);
        // A 1-pixel dark gray divider separates rows; returning the list lets the caller attach
        // its click listener.
        list.setDividerHeight(1);
        list.setAdapter(adapter);

        return list;
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
    	populateListView();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	if (m_LazyAdapter != null)
    	{    	
    		m_LazyAdapter.m_ImageLoader.stopThread();
    		m_LazyAdapter = null;
    	}
    }
}

/*
 * Lets the user delete saved blends. onResume builds the list from PhotoStorage's folder names,
 * and onPause stops the adapter's image loader thread. Tapping a row asks for confirmation and
 * then runs DeleteBlendTask in the background; when the task finishes it rebuilds the list, so the
 * deleted entry disappears. The adapter and its loader are replaced on every rebuild, and the old
 * loader is stopped first.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.privirel.andromix.R;

import java.io.File;

/**
 * Lists saved blends; the one tapped is deleted, folder and files, after a yes or no.
 */
public class DeletePhotoBlendActivity extends Activity
{
	/**
	 * Replaced on every rebuild and null after stopImageLoader, so an old loader's thread is
	 * stopped only once.
	 */
	private LazyAdapter m_LazyAdapter = null;
	/**
	 * Shown in DeleteBlendTask's onPreExecute and dismissed in its onPostExecute.
	 */
	private ProgressDialog m_ProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.delete);

		// With nothing saved, a dialog that cannot be cancelled is shown, and its OK button closes
		// the activity.
		if (PhotoStorage.getSavedDirsList().length == 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.no_saved_files))
			       .setCancelable(false)
			       .setIcon(R.drawable.menu_delete)
			       .setTitle(getString(R.string.app_name))
			       .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
			       {
			           public void onClick(DialogInterface dialog, int id)
			           {
			        	   DeletePhotoBlendActivity.this.finish();
			           }
			       });
			builder.create().show();
		}
	}

	/**
	 * Builds the list anew from the saved blends; the click handler indexes into the same names.
	 */
	void populateListView()
	{
		// The old adapter's loader thread is stopped before a new adapter and loader replace it.
		stopImageLoader();
		// Read once and captured, so a click's position indexes the same array the adapter shows.
		final String[] names = PhotoStorage.getSavedDirsList();
		m_LazyAdapter = new LazyAdapter(this, names);

		ListView list = (ListView) findViewById(R.id.list);
		list.setDivider(new ColorDrawable(Color.DKGRAY));
		list.setDividerHeight(1);
		list.setAdapter(m_LazyAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				askToDelete(names[position]);
			}
		});
	}

	private void askToDelete(final String name)
	{
		new AlertDialog.Builder(this)
		       .setTitle(name)
		       .setMessage(getString(R.string.delete_file))
		       .setIcon(R.drawable.menu_delete)
		       .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		       {
		           public void onClick(DialogInterface dialog, int id)
		           {
		        	   // The name is the task's only argument, read as names[0].
		        	   new DeleteBlendTask().execute(name);
		           }
		       })
		       .setNegativeButton(getString(R.string.no), null)
		       .show();
	}

	/**
	 * Deletes the blend's files and then its folder, with a progress dialog while it works, and
	 * shows the list again.
	 */
	private class DeleteBlendTask extends AsyncTask<String, Object, Object>
	{
		@Override
		protected void onPreExecute()
		{
			m_ProgressDialog = ProgressDialog.show(DeletePhotoBlendActivity.this, "",
					getString(R.string.deleting_images), true, false);
		}

		@Override
		protected Object doInBackground(String... names)
		{
			File dir = new File(PhotoStorage.getFilePath(names[0]));
			// Files are deleted first because a folder that still holds files cannot be deleted;
			// listFiles gives null when the folder is missing or unreadable.
			File[] files = dir.listFiles();
			if (files != null)
			{
				for (File file : files)
					file.delete();
			}
			// A failure is only logged; the list is rebuilt anyway and still shows the folder if
			// it remains.
			if (!dir.delete())
				Debug.e("Can't delete " + dir.getPath());
			return null;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			m_ProgressDialog.dismiss();
			// Rebuilt from disk, so the deleted blend no longer appears.
			populateListView();
		}
	}

	private void stopImageLoader()
	{
		if (m_LazyAdapter != null)
		{
			m_LazyAdapter.m_ImageLoader.stopThread();
			m_LazyAdapter = null;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The list is built here, not in onCreate, so it is fresh each time the activity comes
		// back.
		populateListView();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		stopImageLoader();
	}
}

/*
 * Lets the user pick a Facebook friend's profile picture as a face. onCreate restores a saved
 * session or runs the SDK's login, whose result comes back through onActivityResult. Either way,
 * loadFriends fetches me/friends off the UI thread, and showFriends binds the JSON array to a list
 * whose rows load pictures through m_ImageLoader. A tap runs TakeFriendPictureTask, which gets the
 * bitmap from the same loader and writes it to m_FileName. Errors before the list exists end the
 * activity with a toast, while a failed pick keeps the list open.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.privirel.andromix.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A face from a Facebook friend: lists the friends with their names and profile pictures, logging
 * in first when the saved session is not valid. The friend tapped has the picture written to the
 * slot file given under "FileName" and the id returned as "facebook_id".
 */
public class FriendsListActivity extends Activity
{
	private Facebook mFacebook;
	private ImageLoaderFB m_ImageLoader;
	/**
	 * The slot file taken from the caller's intent, written by TakeFriendPictureTask.
	 */
	private String m_FileName;
	/**
	 * Shared by both tasks; each shows its own dialog in onPreExecute and dismisses it in
	 * onPostExecute.
	 */
	private ProgressDialog m_ProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_list);

		m_FileName = getIntent().getStringExtra("FileName");
		mFacebook = new Facebook("YOUR_FACEBOOK_APP_ID");
		m_ImageLoader = new ImageLoaderFB(this, mFacebook);

		// A restored session skips the login.
		if (SessionStore.restore(mFacebook, this))
		{
			loadFriends();
		}
		else
		{
			mFacebook.authorize(this, new String[] {"friends_photos"}, new Facebook.DialogListener()
			{
				public void onComplete(Bundle values)
				{
					// Saving the session lets later visits skip the login.
					SessionStore.save(mFacebook, FriendsListActivity.this);
					loadFriends();
				}

				public void onFacebookError(FacebookError error)
				{
					failed(error.getMessage());
				}

				public void onError(DialogError error)
				{
					failed(error.getMessage());
				}

				public void onCancel()
				{
					// Cancelling the login leaves without setting a result.
					finish();
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The SDK's login may run as another activity, and its result has to be passed back here
		// for the DialogListener above to be called.
		mFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops the loader's thread when the activity goes away.
		m_ImageLoader.stopThread();
	}

	private void failed(String message)
	{
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Asks for me/friends off the UI thread and lists them.
	 */
	private void loadFriends()
	{
		new AsyncTask<Object, Object, JSONArray>()
		{
			@Override
			protected void onPreExecute()
			{
				m_ProgressDialog = ProgressDialog.show(FriendsListActivity.this, "", getString(R.string.load_friends), true, false);
			}

			@Override
			protected JSONArray doInBackground(Object... args)
			{
				try
				{
					// A blocking network call, so it runs in doInBackground; any failure, network
					// or JSON, gives null.
					return new JSONObject(mFacebook.request("me/friends", new Bundle())).getJSONArray("data");
				}
				catch (Exception e)
				{
					Debug.e("Can't load friends: " + e.getMessage());
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONArray friends)
			{
				m_ProgressDialog.dismiss();
				// Without friends there is nothing to show, so the activity ends with an error
				// toast.
				if (friends == null)
					failed(getString(R.string.load_friends_error));
				else
					showFriends(friends);
			}
		}.execute();
	}

	private void showFriends(final JSONArray friends)
	{
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new BaseAdapter()
		{
			public int getCount()
			{
				return friends.length();
			}

			public Object getItem(int position)
			{
				return friends.optJSONObject(position);
			}

			public long getItemId(int position)
			{
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent)
			{
				// Reuses a recycled row when one is given.
				View row = (convertView != null) ? convertView : getLayoutInflater().inflate(R.layout.item, null);
				JSONObject friend = friends.optJSONObject(position);
				ImageView image = (ImageView) row.findViewById(R.id.image);
				((TextView) row.findViewById(R.id.text)).setText(friend.optString("name"));
				// Tagged with the id before loading, the same way LazyAdapter tags its rows with
				// names.
				image.setTag(friend.optString("id"));
				m_ImageLoader.displayImage(friend.optString("id"), FriendsListActivity.this, image);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The id is read again from the JSON at the tapped position.
				new TakeFriendPictureTask().execute(friends.optJSONObject(position).optString("id"));
			}
		});
	}

	/**
	 * Writes the friend's picture to the slot file and returns the friend's id.
	 */
	private class TakeFriendPictureTask extends AsyncTask<String, Object, Boolean>
	{
		private String m_Id;

		@Override
		protected void onPreExecute()
		{
			m_ProgressDialog = ProgressDialog.show(FriendsListActivity.this, "", getString(R.string.load_friends_profile), true, false);
		}

		@Override
		protected Boolean doInBackground(String... ids)
		{
			m_Id = ids[0];
			Bitmap bmp = m_ImageLoader.getBitmap(m_Id);
			// A null bitmap counts as failure and nothing is written.
			return bmp != null && PhotoStorage.writeJpeg(bmp, m_FileName, 100);
		}

		@Override
		protected void onPostExecute(Boolean written)
		{
			m_ProgressDialog.dismiss();
			if (written)
			{
				// The caller gets the id back; the picture itself is already in m_FileName.
				setResult(RESULT_OK, new Intent().putExtra("facebook_id", m_Id));
				finish();
			}
			else
			{
				// The list stays open so another friend can be tried.
				Toast.makeText(getApplicationContext(), getString(R.string.load_friends_error), Toast.LENGTH_LONG).show();
			}
		}
	}
}

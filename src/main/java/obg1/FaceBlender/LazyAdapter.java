/*
 * Adapts an array of saved blend names to list rows, reusing recycled rows and passing each row's
 * image to this adapter's own ImageLoader.
 */
package obg1.FaceBlender;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privirel.andromix.R;

/**
 * The list of saved blends: each row shows the name and, through m_ImageLoader, the blend's
 * thumbnail. The row's image carries the name as its tag, which the loader checks before it sets
 * the picture.
 */
public class LazyAdapter extends BaseAdapter
{
	private Activity m_Activity;
	private String[] m_Names;
	private LayoutInflater m_Inflater;
	/**
	 * Public so the owning activity can stop its thread; each adapter makes its own loader.
	 */
	public ImageLoader m_ImageLoader;

	public LazyAdapter(Activity activity, String[] names)
	{
		m_Activity = activity;
		m_Names = names;
		m_Inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The loader gets the application context, not the activity.
		m_ImageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public int getCount()
	{
		return m_Names.length;
	}

	public Object getItem(int position)
	{
		return m_Names[position];
	}

	public long getItemId(int position)
	{
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
			row = m_Inflater.inflate(R.layout.item, null);

		TextView text = (TextView) row.findViewById(R.id.text);
		ImageView image = (ImageView) row.findViewById(R.id.image);
		text.setText(m_Names[position]);
		// The tag is set before displayImage, so a recycled row carries its new name before
		// loading starts.
		image.setTag(m_Names[position]);
		m_ImageLoader.displayImage(m_Names[position], m_Activity, image);
		return row;
	}
}

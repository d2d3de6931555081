/*
 * An ImageButton subclass that adds no behaviour of its own. Its only constructor is the (Context,
 * AttributeSet) one that layout inflation calls, and it passes both straight to ImageButton.
 */
package obg1.FaceBlender;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The camera screen's button that switches between the front and the back camera.
 */
public class RotatedImageButton extends ImageButton
{
	public RotatedImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}

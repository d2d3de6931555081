/*
 * Extends ImageView with a face rectangle the user can drag out. onTouchEvent maps each touch
 * through the inverse of the image matrix into fractions of the drawable, then rebuilds m_FaceRect
 * from the down point to the current one. onDraw maps the rectangle back the other way to draw it.
 * Keeping it in fractions keeps it fixed on the picture whatever the view's scaling.
 */
package obg1.FaceBlender;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that, in rect mode, shows a face rectangle over its picture which the user marks
 * with a finger: down at one corner, drag to the other.
 */
public class ImageViewFace extends ImageView
{
	private boolean m_RectMode = false;
	/** The rectangle as fractions of the picture; it starts in the middle. */
	private FaceRect m_FaceRect = new FaceRect(0.25f, 0.2f, 0.5f, 0.6f);
	/**
	 * The corner where the finger went down, in fractions; every later event spans the rectangle
	 * from here.
	 */
	private float m_StartU;
	private float m_StartV;
	private Paint m_Paint = new Paint();

	public ImageViewFace(Context context)
	{
		this(context, null);
	}

	public ImageViewFace(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_Paint.setStyle(Paint.Style.STROKE);
		m_Paint.setStrokeWidth(3);
		m_Paint.setColor(0xFF00E676);
	}

	public void setRectMode(boolean rectMode)
	{
		m_RectMode = rectMode;
		invalidate();
	}

	/**
	 * The marked rectangle, in fractions of the picture shown, which is how FaceBlend applies it to
	 * the file.
	 */
	public FaceRect getFaceRect()
	{
		// A copy, so callers cannot change the view's rectangle.
		return new FaceRect(m_FaceRect.x, m_FaceRect.y, m_FaceRect.w, m_FaceRect.h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		Drawable drawable = getDrawable();
		// Outside rect mode, or with no picture of known size, touches behave as in a plain
		// ImageView.
		if (!m_RectMode || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
			return super.onTouchEvent(event);

		// From the view's coordinates to the picture's, then to fractions of it.
		float[] point = { event.getX(), event.getY() };
		Matrix inverse = new Matrix();
		getImageMatrix().invert(inverse);
		// The image matrix places the drawable inside the padding, so the padding comes off before
		// inverting.
		point[0] -= getPaddingLeft();
		point[1] -= getPaddingTop();
		inverse.mapPoints(point);
		// Clamped so the rectangle stays on the picture. Example: a 400 x 300 drawable with a
		// touch mapped to (100, 75) gives u 0.25 and v 0.25.
		float u = Math.min(1, Math.max(0, point[0] / drawable.getIntrinsicWidth()));
		float v = Math.min(1, Math.max(0, point[1] / drawable.getIntrinsicHeight()));

		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			m_StartU = u;
			m_StartV = v;
		}
		// Down, move and up all rebuild it, so the last event leaves the final rectangle; min and
		// abs let the drag go in any direction.
		m_FaceRect = new FaceRect(Math.min(m_StartU, u), Math.min(m_StartV, v), Math.abs(u - m_StartU), Math.abs(v - m_StartV));
		invalidate();
		// Consuming the down event is what keeps the move events coming.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		Drawable drawable = getDrawable();
		if (!m_RectMode || drawable == null)
			return;

		RectF rect = new RectF(m_FaceRect.x * drawable.getIntrinsicWidth(), m_FaceRect.y * drawable.getIntrinsicHeight(),
				(m_FaceRect.x + m_FaceRect.w) * drawable.getIntrinsicWidth(), (m_FaceRect.y + m_FaceRect.h) * drawable.getIntrinsicHeight());
		// The reverse of the touch mapping: fractions to drawable pixels, through the image
		// matrix, then the padding added back.
		getImageMatrix().mapRect(rect);
		rect.offset(getPaddingLeft(), getPaddingTop());
		canvas.drawRect(rect, m_Paint);
	}
}

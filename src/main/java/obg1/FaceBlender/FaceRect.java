/*
 * Holds four public, mutable fractions passed between ImageViewFace, findFace and blend; the
 * constructor accepts any values.
 */
package obg1.FaceBlender;

/**
 * A face's rectangle as fractions (0 to 1) of the picture's width and height, so it maps onto the
 * image file whatever size the picture was decoded or shown at.
 */
public class FaceRect
{
	public float x;
	public float y;
	public float w;
	public float h;

	public FaceRect(float x, float y, float w, float h)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}
}

/*
 * Image view that derives one side from the other using a width-to-height ratio, 16:9 by default.
 * With the WIDTH base, the height comes from the offered width and is capped at the max height.
 * With the HEIGHT base, the width comes from the offered height and is capped at the max width.
 * When the cap applies, the other side is recomputed from the capped value so the ratio still
 * holds. Neither setter requests a layout, so changes take effect at the next measure pass.
 */
package tv.vhx.util.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AspectRatioImageView extends AppCompatImageView
	{

	/*
	 * Constants
	 */
	private static final float  DEFAULT_ASPECT_RATIO = 16f / 9f;
	/*
	 * Members
	 */
	private float aspectRatio            = DEFAULT_ASPECT_RATIO;
	/**
	 * WIDTH derives the height from the width; HEIGHT derives the width from the height.
	 */
	private AspectRatioConstraintBase aspectRatioConstraintBase = AspectRatioConstraintBase.WIDTH;

	public AspectRatioImageView(Context context, AttributeSet attrs)
		{
		super(context, attrs);
		}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		boolean isWidthConstraintBase = AspectRatioConstraintBase.WIDTH == aspectRatioConstraintBase;
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		if(isWidthConstraintBase){
			width = MeasureSpec.getSize(widthMeasureSpec);
		}
		// The cap applies to the derived side: the max height for a WIDTH base and the max width
		// for a HEIGHT base.
		int maxLength = isWidthConstraintBase?getMaxHeight():getMaxWidth();
		// Example, WIDTH base at 16:9: a 1080 px width gives 1080 / 1.777… = 607 px of height.
		int newLength = calculateLength(aspectRatioConstraintBase, widthMeasureSpec, heightMeasureSpec);
		if (newLength > maxLength)
		{
			if(isWidthConstraintBase)
			{
				// Capped: the width is recomputed from the max height. For example, a max height
				// of 300 at 16:9 gives a 533 x 300 view.
				width = calculateLength(AspectRatioConstraintBase.HEIGHT, widthMeasureSpec, maxLength);
			}
			else
			{
				height = calculateLength(AspectRatioConstraintBase.WIDTH, maxLength, heightMeasureSpec);
			}
		} else {
			// Not capped: maxLength now holds the derived side for setMeasuredDimension below.
			maxLength = newLength;
		}
		if(isWidthConstraintBase){
			setMeasuredDimension(width,maxLength);
		}
		else{
			setMeasuredDimension(maxLength,height);
		}
	}

	private int calculateLength(AspectRatioConstraintBase base, int widthMeasureSpec, int heightMeasureSpec)
		{
		boolean isWidthConstraintBase = AspectRatioConstraintBase.WIDTH == base;

		int width = MeasureSpec.getSize(widthMeasureSpec);

		if (!isWidthConstraintBase) {
			width = MeasureSpec.getSize(heightMeasureSpec);
		}

		// A WIDTH base divides by the ratio to get a height, a HEIGHT base multiplies by it to get
		// a width, and the cast truncates the fraction.
		return (int) (width * (isWidthConstraintBase ? 1 / aspectRatio : aspectRatio));
		}

	public float getAspectRatio()
		{
		return aspectRatio;
		}

	/**
	 * The ratio is width over height. It is stored without validation and used at the next
	 * measure.
	 */
	public void setAspectRatio(float aspectRatio)
		{
		this.aspectRatio = aspectRatio;
		}

	public AspectRatioConstraintBase getAspectRatioConstraintBase()
		{
		return aspectRatioConstraintBase;
		}

	public void setAspectRatioConstraintBase(AspectRatioConstraintBase aspectRatioConstraintBase)
		{
		this.aspectRatioConstraintBase = aspectRatioConstraintBase;
		}

	/*
	 * Inner classes
	 */
	public enum AspectRatioConstraintBase
		{
			WIDTH,HEIGHT
		}

	}

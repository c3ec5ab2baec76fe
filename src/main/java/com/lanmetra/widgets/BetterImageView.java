/*
 * Clips the ImageView's drawing to a rounded rectangle the size of the whole view whenever a
 * positive corner radius is set.
 */
package com.lanmetra.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lanmetra.util.ViewUtil;

/**
 * An ImageView that can round its corners.
 */
public class BetterImageView extends ImageView
{
	private float cornerRadius = 0f;
	private final Path clipPath = new Path();
	
	public BetterImageView(Context context)
	{
		super(context);
	}
	
	public BetterImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	/**
	 * The radius is in dip.
	 */
	public void setCornerRadius(double radius)
	{
		// Stored in whole pixels after rounding, so 4 dip at density 2 becomes 8; invalidate
		// redraws with the new clip.
		cornerRadius = ViewUtil.pixelsFromDIP(radius);
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (cornerRadius > 0)
		{
			// Rebuilt on every draw so the rectangle follows the current size, while the Path
			// object itself is reused.
			clipPath.reset();
			clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
			canvas.clipPath(clipPath);
		}
		super.onDraw(canvas);
	}
}

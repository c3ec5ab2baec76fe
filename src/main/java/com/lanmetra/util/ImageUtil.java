/*
 * Turns any drawable into a bitmap, reusing a BitmapDrawable's own bitmap and otherwise rendering
 * the drawable into a fresh one.
 */
package com.lanmetra.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class ImageUtil
{
	/**
	 * The drawable's own bitmap, or the drawable drawn into a new bitmap of the given size.
	 */
	public static Bitmap getBitmapFromDrawable(Drawable drawable, int width, int height)
	{
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null)
		{
			// Returned unscaled, so width and height are ignored and the caller shares the
			// drawable's bitmap.
			return ((BitmapDrawable)drawable).getBitmap();
		}
		// Sizes are clamped to at least 1 because createBitmap rejects zero; a null drawable
		// leaves this bitmap undrawn, while setBounds below changes the caller's drawable.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
		if (drawable != null)
		{
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}
}

/*
 * Small view helpers for unit conversion, visibility and inflation.
 */
package com.lanmetra.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtil
{
	/**
	 * A dimension resource in scaled pixels, for TextView.setTextSize with COMPLEX_UNIT_SP.
	 */
	public static float getDimensionInSP(Context context, int dimensionId)
	{
		Resources resources = context.getResources();
		// getDimension gives pixels, and dividing by scaledDensity turns them back into sp; for
		// example, 48 px at 3.0 gives 16.
		return resources.getDimension(dimensionId) / resources.getDisplayMetrics().scaledDensity;
	}
	
	public static int pixelsFromDIP(double dip)
	{
		// Uses the system display's density and adds 0.5 so the cast rounds: 3 dip at 1.5 gives
		// 4.5 + 0.5, so 5 px.
		return (int)(dip * Resources.getSystem().getDisplayMetrics().density + 0.5);
	}
	
	public static void showConditionally(View view, boolean show)
	{
		// GONE also frees the view's layout space.
		view.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public static View inflate(int layoutId, ViewGroup parent, Context context)
	{
		// With a non-null parent the layout is attached to it, and the parent, not the new view,
		// is returned.
		return LayoutInflater.from(context).inflate(layoutId, parent);
	}
}

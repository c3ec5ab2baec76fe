/*
 * Gives subclasses a three-state screen: the loading, error and content views live in one shared
 * layout, and showState keeps exactly one of them visible. A subclass calls setContentView with
 * its own layout, which lands inside the content view. It then calls showContent or showError once
 * its data is ready.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmetra.thechurchapp.gracetoyou.R;
import com.lanmetra.util.ImageLoader;
import com.lanmetra.util.ViewUtil;

/**
 * A screen under a title bar that shows a loading view until its content is ready, then the
 * content or an error. A subclass's setContentView puts its layout into the content view.
 */
public abstract class StatefulActivity extends Activity
{
	/**
	 * Fills the subclass's views from its loaded data.
	 */
	protected abstract void configureContentForDisplay();
	
	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(R.layout.stateful);
		// The stateful layout must be set first, because it creates the content_view that this
		// inflation adds to.
		ViewUtil.inflate(layoutResID, (ViewGroup)findViewById(R.id.content_view), this);
	}
	
	public void setBackgroundResource(int resid)
	{
		findViewById(R.id.stateful_root).setBackgroundResource(resid);
	}
	
	/**
	 * The screen's own title bar carries the activity's title, since the theme has none.
	 */
	@Override
	protected void onTitleChanged(CharSequence title, int color)
	{
		super.onTitleChanged(title, color);
		getTitleBar().setTitle(title == null ? "" : title.toString());
	}
	
	public ImageLoader getImageLoader()
	{
		// The cast holds only when the manifest names TheChurchApp as the application.
		return ((TheChurchApp)getApplication()).getImageLoader();
	}
	
	public void showContent()
	{
		showState(R.id.content_view);
	}
	
	public void showError(String message)
	{
		((TextView)findViewById(R.id.error_message)).setText(message);
		showState(R.id.stateful_error);
	}
	
	public TitleBar getTitleBar()
	{
		return (TitleBar)findViewById(R.id.title_bar);
	}
	
	/**
	 * True when this screen runs inside a parent activity's tabs.
	 */
	public boolean isChildOfSubtabs()
	{
		return getParent() != null;
	}
	
	private void showState(int visibleId)
	{
		int[] states = { R.id.stateful_loading, R.id.stateful_error, R.id.content_view };
		for (int id : states)
		{
			// For example, showError hides stateful_loading and content_view and shows
			// stateful_error.
			findViewById(id).setVisibility(id == visibleId ? View.VISIBLE : View.GONE);
		}
	}
}

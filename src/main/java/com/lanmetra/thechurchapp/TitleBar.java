/*
 * Offers a title setter and a way to wire a button. Buttons are looked up by id among this bar's
 * children, so they must exist in its layout.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmetra.thechurchapp.gracetoyou.R;

/**
 * The screens' title bar: a title and buttons that show once they get a listener.
 */
public class TitleBar extends RelativeLayout
{
	public TitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void setTitle(String title)
	{
		((TextView)findViewById(R.id.titlebar_title)).setText(title);
	}
	
	public void setTitleButtonClickListener(int buttonId, View.OnClickListener listener)
	{
		View button = findViewById(buttonId);
		button.setOnClickListener(listener);
		// Attaching a listener is what shows a button; a button never given one keeps its layout
		// visibility.
		button.setVisibility(View.VISIBLE);
	}
}

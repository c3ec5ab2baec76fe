/*
 * Builds its one Share button in code at construction. The owning screen hands it a Sharing and a
 * style, and a tap mails that Sharing's subject and text through AppUtil.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanmetra.thechurchapp.gracetoyou.R;
import com.lanmetra.util.AppUtil;

/**
 * A bar with a Share button that sends the item's subject and text by email.
 */
public class SharingView extends LinearLayout
{
	private final Button shareButton;
	private Sharing sharing;
	
	public SharingView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		shareButton = new Button(context);
		shareButton.setText("Share");
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The field is read when the button is tapped, so setSharing must have been called
				// with a Sharing before any tap.
				AppUtil.shareEmail(getContext(), sharing.subject, sharing.text);
			}
		});
		addView(shareButton);
	}
	
	public void setSharing(Sharing sharing)
	{
		this.sharing = sharing;
	}
	
	/**
	 * 0 on a themed background: the theme's full button; 1 on a plain one: the platform's button.
	 */
	public void setStyle(int style)
	{
		if (style == 0)
		{
			shareButton.setBackgroundResource(R.drawable.button_full);
			shareButton.setTextColor(getResources().getColor(R.color.button_text_color));
		}
	}
}

package com.lanmetra.thechurchapp;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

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
	 * 0 for a themed (dark) background, 1 for a plain (light) one.
	 */
	public void setStyle(int style)
	{
		shareButton.setTextColor(style == 0 ? Color.WHITE : Color.BLACK);
	}
}

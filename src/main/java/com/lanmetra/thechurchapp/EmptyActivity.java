/*
 * Activity that only shows the empty layout, with no further setup or behaviour.
 */
package com.lanmetra.thechurchapp;

import android.app.Activity;
import android.os.Bundle;

import com.lanmetra.thechurchapp.gracetoyou.R;

public class EmptyActivity extends Activity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty);
    }
}

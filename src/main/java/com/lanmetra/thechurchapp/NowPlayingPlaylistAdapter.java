/*
 * Lists tracks for the playlist screen and marks the row whose index equals the player's playlist
 * position. The list passed in must therefore be in the player's playlist order for the mark to
 * land on the playing track.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmetra.thechurchapp.gracetoyou.R;
import com.lanmetra.util.ViewUtil;

import java.util.List;

/**
 * A row per playlist track, the current one marked; tapping a row plays it.
 */
public class NowPlayingPlaylistAdapter extends ArrayAdapter<AudioTrack>
{
	public NowPlayingPlaylistAdapter(Context context, List<AudioTrack> audioTracks)
	{
		super(context, R.layout.now_playing_playlist_row, audioTracks);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		View view = ViewUtil.inflate(R.layout.now_playing_playlist_row, null, getContext());
		((TextView)view.findViewById(R.id.nowplaying_playlist_row_title)).setText(getItem(position).title);
		ViewUtil.showConditionally(view.findViewById(R.id.nowplaying_playlist_row_indicator),
				AudioPlayer.getInstance().getPlaylistPosition() == position);
		view.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Starts the tapped index, then redraws every row so the mark moves to the new
				// current track.
				AudioPlayer.getInstance().startPlaylistAtPosition(position);
				notifyDataSetChanged();
			}
		});
		return view;
	}
}

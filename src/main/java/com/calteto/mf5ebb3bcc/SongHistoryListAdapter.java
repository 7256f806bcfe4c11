/*
 * Supplies song rows to a list view from a shared list of songs. getView reuses or inflates a
 * song_item row, fills its title, artist and time texts, and passes the image URL to an
 * ImageLoader with the avatar drawable as fallback.
 */
package com.calteto.mf5ebb3bcc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {

	Context ctx;
	LayoutInflater lInflater;
	/**
	 * Holds the caller's list itself, not a copy, so edits to it change the rows.
	 */
	ArrayList<Song> objects;
	public ImageLoader imageLoader;

	SongHistoryListAdapter(Context context, ArrayList<Song> data) {
		ctx = context;
		objects = data;
		lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader();
		imageLoader.clearCache();
	}

	// кол-во элементов
	@Override
	public int getCount() {
		return objects.size();
	}

	// элемент по позиции
	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	// id по позиции
	@Override
	public long getItemId(int position) {
		// Position doubles as the id, so ids shift when songs are inserted or removed.
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.song_item, parent, false);
		}
		// A position past the end, or a null song, returns the row unfilled, so a recycled view
		// keeps its old song's text.
		if (position < getCount()) {
			Song song = getSong(position);
			if (song != null) {
				((TextView)view.findViewById(R.id.songTitle)).setText(song.title);
				((TextView)view.findViewById(R.id.songArtist)).setText(song.artist);
				((TextView)view.findViewById(R.id.songTime)).setText(song.time);
				imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
			}
		}
		return view;
	}

	// песня по позиции
	Song getSong(int position) {
		return ((Song) getItem(position));
	}

}

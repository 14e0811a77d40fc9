/*
 * Shows videos in a ListView whose rows are all built in setVideos, one per video, thumbnail then
 * title. The adapter hands out these prebuilt rows by position, and the click handler looks the
 * video up in the same list, so rows, adapter and clicks agree after each setVideos. The video
 * listener is read at click time, so it can be set before or after setVideos.
 */
package com.talsarex.android.majorforms.field.youtube;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of videos, each its thumbnail and title; a tap hands the video to the listener.
 */
public class VideosListView extends ListView {
	/**
	 * Cleared and refilled by each setVideos, where index i is the row of videos.get(i).
	 */
	private final List<View> rows = new ArrayList<View>();
	private VideoClickListener listener;

	public VideosListView(Context context) {
		super(context);
	}

	public void setVideos(final List<Video> videos) {
		rows.clear();
		for (Video video : videos) {
			LinearLayout row = new LinearLayout(getContext());
			UrlImageView thumb = new UrlImageView(getContext());
			thumb.setImageDrawable(video.thumbUrl);
			row.addView(thumb);
			TextView title = new TextView(getContext());
			title.setText(video.title);
			// The 10 px left padding separates the title from the thumbnail.
			title.setPadding(10, 0, 0, 0);
			row.addView(title);
			rows.add(row);
		}
		setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return videos.size();
			}

			@Override
			public Object getItem(int position) {
				return videos.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// convertView is ignored and the prebuilt row is returned as it is.
				return rows.get(position);
			}
		});
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clicks made while no listener is set are ignored.
				if (listener != null)
					listener.onVideoClicked(videos.get(position));
			}
		});
	}

	public void setOnVideoClickListener(VideoClickListener listener) {
		this.listener = listener;
	}

}

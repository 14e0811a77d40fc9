package com.talsarex.android.majorforms.field.youtube;

import android.content.Context;
import android.widget.ListView;

import java.util.List;

public class VideosListView extends ListView {

	public VideosListView(Context context) {
		super(context);
		throw new UnsupportedOperationException("missing");
	}

	public void setVideos(List<Video> videos) {
		throw new UnsupportedOperationException("missing");
	}

	public void setOnVideoClickListener(VideoClickListener listener) {
		throw new UnsupportedOperationException("missing");
	}

}

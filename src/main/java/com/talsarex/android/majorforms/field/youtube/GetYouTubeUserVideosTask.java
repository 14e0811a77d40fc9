package com.talsarex.android.majorforms.field.youtube;

import android.os.AsyncTask;

import java.util.List;

public class GetYouTubeUserVideosTask extends AsyncTask<String, Void, List<Video>> {
	public Exception exception;

	public GetYouTubeUserVideosTask() {
		throw new UnsupportedOperationException("missing");
	}

	@Override
	protected List<Video> doInBackground(String... params) {
		throw new UnsupportedOperationException("missing");
	}

}

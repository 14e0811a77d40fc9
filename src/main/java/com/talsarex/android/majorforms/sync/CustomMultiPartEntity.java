package com.talsarex.android.majorforms.sync;

import java.io.IOException;

import org.apache.http.entity.mime.MultipartEntity;

public class CustomMultiPartEntity extends MultipartEntity {

	public CustomMultiPartEntity(ProgressListener listener) {
		throw new UnsupportedOperationException("missing");
	}

	public static interface ProgressListener {
		void transferred(long num, long totalSize) throws IOException;
	}

}

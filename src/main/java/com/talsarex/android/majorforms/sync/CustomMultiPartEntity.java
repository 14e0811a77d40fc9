/*
 * Wraps the stream that writeTo receives, so every byte of the multipart body is counted and
 * reported to the listener given at construction. Each report carries the running total and the
 * entity's content length.
 */
package com.talsarex.android.majorforms.sync;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener how many of its bytes have been written so far.
 */
public class CustomMultiPartEntity extends MultipartEntity {
	private final ProgressListener listener;

	public CustomMultiPartEntity(ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new FilterOutputStream(outstream) {
			// This count belongs to one writeTo call, so writing the entity a second time counts
			// again from zero.
			private long transferred;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				transferred += len;
				// The bytes are written before the listener is told, and an IOException the
				// listener throws stops the write.
				listener.transferred(transferred, getContentLength());
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				listener.transferred(++transferred, getContentLength());
			}
		});
	}

	public static interface ProgressListener {
		void transferred(long num, long totalSize) throws IOException;
	}

}

package com.dalmeria.studio.view;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose skip really skips the bytes asked for, until the end of the stream. A
 * network stream can skip fewer bytes than asked, which makes BitmapFactory.decodeStream fail.
 */
public class FlushedInputStream extends FilterInputStream {

	public FlushedInputStream(InputStream inputStream) {
		super(inputStream);
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = 0;
		while (skipped < n) {
			long step = in.skip(n - skipped);
			if (step == 0) {
				// Nothing skipped: read one byte instead, and stop at the end of the stream.
				if (read() < 0) break;
				step = 1;
			}
			skipped += step;
		}
		return skipped;
	}
}

package com.selverix.d2e.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A seekable byte source. Offsets count from the start of the data, and reads into an array fill
 * it unless the data ends.
 */
public abstract class D2EInputStream extends InputStream {

	/** The total number of bytes, or -1 when the source cannot tell. */
	public abstract long getLength() throws IOException;

	public abstract void seekTo(long offset) throws IOException;

	/** The offset of the next byte read. */
	public abstract long getCurrentOffset();

	/** Names the source for error texts. */
	public abstract String getLocationName();

	/** Moves by delta bytes, which may be negative. */
	public void seekFromCurrent(long delta) throws IOException {
		seekTo(getCurrentOffset() + delta);
	}
}

package com.selverix.d2e.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output whose write position can be moved back, so that later writes overwrite bytes in place.
 */
public abstract class D2EOutputStream extends OutputStream {

	public abstract void seekTo(long offset) throws IOException;
}

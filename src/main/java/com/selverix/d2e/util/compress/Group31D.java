package com.selverix.d2e.util.compress;

/**
 * CCITT Group 3 one-dimensional (K = 0) fax decoder.
 */
public class Group31D extends ImageCompressor {

	public Group31D() {
		super(3, 0);
	}
}

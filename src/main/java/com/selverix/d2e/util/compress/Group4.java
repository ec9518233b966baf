package com.selverix.d2e.util.compress;

/**
 * CCITT Group 4 (K < 0) fax decoder.
 */
public class Group4 extends ImageCompressor {

	public Group4() {
		super(4, 0);
	}
}

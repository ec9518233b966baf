package com.selverix.d2e.util.compress;

/**
 * CCITT Group 3 two-dimensional (K > 0) fax decoder.
 */
public class Group32D extends ImageCompressor {

	public Group32D() {
		super(3, 1);
	}
}

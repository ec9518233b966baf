package com.selverix.d2e.util.compress;

import com.selverix.d2e.util.compress.parm.CcittCompressionParm;

import java.io.IOException;

/**
 * CCITT Group 3 two-dimensional (K > 0) fax decoder.
 */
public class Group32D extends ImageCompressor {

	public Group32D() {
	}

	@Override
	public void decompress(BitReader in, BitWriter out, int columns, int rows, int bytesPerRow,
			CcittCompressionParm parm) throws IOException {
		decodeTiff(in, out, columns, rows, 3, 1);
	}
}

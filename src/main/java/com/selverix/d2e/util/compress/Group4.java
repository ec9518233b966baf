package com.selverix.d2e.util.compress;

import com.selverix.d2e.util.compress.parm.CcittCompressionParm;

import java.io.IOException;

/**
 * CCITT Group 4 (K < 0) fax decoder.
 */
public class Group4 extends ImageCompressor {

	public Group4() {
	}

	@Override
	public void decompress(BitReader in, BitWriter out, int columns, int rows, int bytesPerRow,
			CcittCompressionParm parm) throws IOException {
		decodeTiff(in, out, columns, rows, 4, 0);
	}
}

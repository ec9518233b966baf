package com.selverix.d2e.util.compress;

import com.selverix.d2e.util.compress.parm.DataCompressionParm;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Encodes data for a PDF stream.
 */
public class DataCompressor {

	/**
	 * Appends the input, encoded with the given method, to out. Only Flate is supported; the
	 * result is a zlib stream without predictor, as /FlateDecode without DecodeParms reads it.
	 */
	public static void compress(byte[] input, OutputStream out, DataCompressionParm parm, CompressionType type)
			throws IOException {
		if (type != ImageCompressor.FLATE_COMPRESSION)
			throw new IOException("Compression " + type + " is not supported");
		Deflater deflater = new Deflater();
		DeflaterOutputStream dos = new DeflaterOutputStream(out, deflater);
		dos.write(input);
		dos.finish();
		deflater.end();
	}
}

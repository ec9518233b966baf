/*
 * Turns FlateDecode data back into plain bytes in two steps. decode first has inflate undo the
 * zlib layer, keeping whatever came out before a break. If the parameters name a predictor, decode
 * then undoes it row by row, using the Colors, BitsPerComponent and Columns of the DataFilterParm.
 * TIFFHORIZ goes to undoTiff, and any other predictor value goes to undoPng, which reads a tag
 * byte on every row.
 */
package com.selverix.d2e.util.compress;

import com.selverix.d2e.util.compress.parm.DataFilterParm;
import com.selverix.d2e.util.compress.parm.FlateCompressionParm;
import com.selverix.d2e.util.compress.parm.PredictorEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * FlateDecode: inflates zlib data, then undoes the TIFF or PNG predictor of the parameters.
 */
public class FlateFilter extends CompressionFilter {

	public FlateFilter() {
		super(ImageCompressor.FLATE_COMPRESSION);
	}

	/**
	 * Writes the decoded data to out. Data that breaks off or goes bad part way gives what was
	 * inflated up to there; data that yields nothing is written unchanged and an IOException
	 * thrown.
	 */
	public void decode(byte[] encoded, OutputStream out) throws IOException {
		byte[] data = inflate(encoded);
		if (data == null)
			throw keepInput(encoded, out, "Flate data could not be inflated");

		DataFilterParm filter = null;
		if (getParm() instanceof FlateCompressionParm)
			filter = ((FlateCompressionParm) getParm()).getFilter();
		PredictorEnum predictor = filter == null ? PredictorEnum.NONE : filter.getPredictor();
		if (predictor == null || predictor == PredictorEnum.NONE || predictor == PredictorEnum.TIFFNONE) {
			out.write(data);
			return;
		}

		int colors = filter.getColors();
		int bpc = filter.getBitsPerComponent();
		// Bytes per row, rounded up to whole bytes: 3 colours, 8 bits and 100 columns give (2400 +
		// 7) / 8 = 300; 1 colour, 1 bit and 10 columns give 2.
		int rowLength = (colors * bpc * filter.getColumns() + 7) / 8;
		// A zero or negative column count would give rows of no length, so the input is kept and
		// an exception thrown instead.
		if (rowLength <= 0)
			throw keepInput(encoded, out, "Flate predictor without columns");
		if (predictor == PredictorEnum.TIFFHORIZ)
			out.write(undoTiff(data, rowLength, colors, bpc));
		else
			out.write(undoPng(data, rowLength, Math.max(1, colors * bpc / 8)));
	}

	/** @return the inflated bytes, or null if none could be had */
	private static byte[] inflate(byte[] encoded) {
		Inflater inflater = new Inflater();
		inflater.setInput(encoded);
		ByteArrayOutputStream result = new ByteArrayOutputStream(encoded.length * 3);
		byte[] buf = new byte[8192];
		boolean failed = false;
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buf);
				// With no output and a need for more input or a dictionary, nothing more can come,
				// so the loop stops and truncated data ends here.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
					break;
				result.write(buf, 0, n);
			}
		} catch (DataFormatException e) {
			failed = true;
		} finally {
			inflater.end();
		}
		// A format error after some output still returns that partial output; null is returned
		// only when nothing was inflated.
		if (failed && result.size() == 0)
			return null;
		return result.toByteArray();
	}

	/** PNG predictors: each row is a tag byte (0 None, 1 Sub, 2 Up, 3 Average, 4 Paeth) and rowLength bytes. */
	private static byte[] undoPng(byte[] data, int rowLength, int bpp) {
		// Each row takes a tag byte plus rowLength bytes, and a short last row still counts: with
		// rowLength 4 and 12 bytes, (12 + 4) / 5 = 3 rows, the last holding one data byte.
		int rows = (data.length + rowLength) / (rowLength + 1);
		byte[] result = new byte[rows * rowLength];
		int in = 0;
		int outLength = 0;
		for (int r = 0; r < rows && in < data.length; r++) {
			// Tags other than 1 to 4 leave the bytes unchanged.
			int tag = data[in++];
			int start = r * rowLength;
			int n = Math.min(rowLength, data.length - in);
			for (int i = 0; i < n; i++) {
				int raw = data[in + i] & 0xFF;
				int left = i >= bpp ? result[start + i - bpp] & 0xFF : 0;
				int up = r > 0 ? result[start - rowLength + i] & 0xFF : 0;
				int upLeft = r > 0 && i >= bpp ? result[start - rowLength + i - bpp] & 0xFF : 0;
				switch (tag) {
				case 1:
					raw += left;
					break;
				case 2:
					raw += up;
					break;
				case 3:
					// The mean of left and up is rounded down.
					raw += (left + up) >> 1;
					break;
				case 4:
					int p = left + up - upLeft;
					int pa = Math.abs(p - left);
					int pb = Math.abs(p - up);
					int pc = Math.abs(p - upLeft);
					// On a tie, left wins over up, and up wins over upper-left.
					raw += (pa <= pb && pa <= pc) ? left : (pb <= pc ? up : upLeft);
					break;
				default:
					break;
				}
				result[start + i] = (byte) raw;
			}
			in += n;
			outLength = start + n;
		}
		// A short last row makes outLength smaller than the array, so the result is cut to it.
		if (outLength == result.length)
			return result;
		byte[] cut = new byte[outLength];
		System.arraycopy(result, 0, cut, 0, outLength);
		return cut;
	}

	/** TIFF predictor 2: each sample is stored as the difference to the same sample of the pixel before. */
	private static byte[] undoTiff(byte[] data, int rowLength, int colors, int bpc) {
		byte[] result = data.clone();
		// Each row starts afresh, so the first pixel of a row stays as stored.
		for (int start = 0; start < result.length; start += rowLength) {
			int end = Math.min(start + rowLength, result.length);
			if (bpc == 8) {
				for (int i = start + colors; i < end; i++)
					result[i] += result[i - colors];
			} else if (bpc == 16) {
				// The two bytes are added as one big-endian value; the carry beyond 16 bits is
				// dropped by the byte casts.
				for (int i = start + 2 * colors; i + 1 < end; i += 2) {
					int v = ((result[i] & 0xFF) << 8 | (result[i + 1] & 0xFF))
							+ ((result[i - 2 * colors] & 0xFF) << 8 | (result[i - 2 * colors + 1] & 0xFF));
					result[i] = (byte) (v >> 8);
					result[i + 1] = (byte) v;
				}
			} else {
				int mask = (1 << bpc) - 1;
				// Counts samples over the whole row bytes: 4-bit samples in 3 bytes give 6.
				int samples = (end - start) * 8 / bpc;
				for (int s = colors; s < samples; s++) {
					int v = getSample(result, start, s, bpc) + getSample(result, start, s - colors, bpc);
					int bit = s * bpc;
					int shift = 8 - bpc - (bit & 7);
					int i = start + (bit >> 3);
					// The sum is written back in place, so the next sample adds an already
					// restored value and the differences add up along the row.
					result[i] = (byte) ((result[i] & ~(mask << shift)) | ((v & mask) << shift));
				}
			}
		}
		return result;
	}

	private static int getSample(byte[] data, int start, int s, int bpc) {
		int bit = s * bpc;
		// With 2 bits and sample 5, bit 10 lies in byte 1 and the value is shifted right by 8 - 2
		// - 2 = 4.
		return (data[start + (bit >> 3)] >> (8 - bpc - (bit & 7))) & ((1 << bpc) - 1);
	}
}

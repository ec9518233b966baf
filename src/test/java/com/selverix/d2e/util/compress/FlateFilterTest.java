/*
 * Checks that FlateFilter inflates data and then undoes PNG or TIFF predictors. DataCompressor
 * makes the deflated input, and a seeded generator supplies the sample bytes. Each test builds raw
 * or predicted bytes, deflates them with deflate and runs them back through decode. decode
 * attaches predictor parameters only when a predictor is given. The truncated test shows that a
 * cut stream still yields the prefix inflated so far.
 */
package com.selverix.d2e.util.compress;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selverix.d2e.util.compress.parm.DataFilterParm;
import com.selverix.d2e.util.compress.parm.FlateCompressionParm;
import com.selverix.d2e.util.compress.parm.PredictorEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FlateFilterTest {

	/**
	 * With a null predictor no parameters are set, so the filter only inflates; otherwise colors
	 * and columns travel inside a DataFilterParm held by a FlateCompressionParm.
	 */
	private static byte[] decode(byte[] encoded, PredictorEnum predictor, int colors, int columns) throws IOException {
		FlateFilter filter = new FlateFilter();
		if (predictor != null) {
			DataFilterParm dfp = new DataFilterParm();
			dfp.setPredictor(predictor);
			dfp.setColors(colors);
			dfp.setColumns(columns);
			FlateCompressionParm parm = new FlateCompressionParm();
			parm.setFilter(dfp);
			filter.setParm(parm);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		filter.decode(encoded, out);
		return out.toByteArray();
	}

	private static byte[] deflate(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataCompressor.compress(data, out, new FlateCompressionParm(), ImageCompressor.FLATE_COMPRESSION);
		return out.toByteArray();
	}

	/**
	 * A linear congruential step seeded with n makes every third byte pseudo-random and every
	 * other byte equal to its index mod 256, so the output repeats for a given length and
	 * compresses only partly.
	 */
	private static byte[] sample(int n) {
		byte[] data = new byte[n];
		int seed = n;
		for (int i = 0; i < n; i++) {
			seed = seed * 1103515245 + 12345;
			data[i] = (byte) (i % 3 == 0 ? seed >> 16 : i);
		}
		return data;
	}

	/** Rows of 2-byte pixels, each row with the next PNG filter type (0 None to 4 Paeth). */
	@Test
	void pngPredictorsAreUndone() throws IOException {
		int columns = 5, bpp = 2, rowLength = columns * bpp, rows = 10;
		byte[] data = sample(rows * rowLength);
		ByteArrayOutputStream predicted = new ByteArrayOutputStream();
		for (int r = 0; r < rows; r++) {
			// Row r gets filter type r % 5, so the ten rows use each of the five types twice.
			predicted.write(r % 5);
			for (int i = 0; i < rowLength; i++) {
				int at = r * rowLength + i;
				// Neighbours outside the image count as 0: the first bpp bytes of a row have no
				// left neighbour, and the first row has no up neighbour.
				int left = i >= bpp ? data[at - bpp] & 0xFF : 0;
				int up = r > 0 ? data[at - rowLength] & 0xFF : 0;
				int upLeft = r > 0 && i >= bpp ? data[at - rowLength - bpp] & 0xFF : 0;
				int p = left + up - upLeft;
				int paeth = Math.abs(p - left) <= Math.abs(p - up) && Math.abs(p - left) <= Math.abs(p - upLeft) ? left
						: Math.abs(p - up) <= Math.abs(p - upLeft) ? up : upLeft;
				int[] prediction = { 0, left, up, (left + up) / 2, paeth };
				// Predictions come from the original bytes, which are what a decoder has rebuilt
				// by then; write keeps the low 8 bits, so a difference such as 3 - 10 is stored as
				// 249.
				predicted.write(data[at] - prediction[r % 5]);
			}
		}
		assertArrayEquals(data, decode(deflate(predicted.toByteArray()), PredictorEnum.PNGOPT, 2, columns));
	}

	@Test
	void tiffPredictorIsUndone() throws IOException {
		// These are two rows of nine bytes (3 colors x 3 columns), and each sample adds the one
		// three bytes before it within its row: 250 + 11 = 261 wraps to 5, and the second row
		// starts again from 5, 6, 7.
		byte[] rows = { 10, 20, 30, 1, 2, 3, (byte) 250, 0, 0, 5, 6, 7, 1, 1, 1, 1, 1, 1 };
		byte[] expected = { 10, 20, 30, 11, 22, 33, 5, 22, 33, 5, 6, 7, 6, 7, 8, 7, 8, 9 };
		assertArrayEquals(expected, decode(deflate(rows), PredictorEnum.TIFFHORIZ, 3, 3));
	}

	@Test
	void truncatedDataGivesWhatWasInflated() throws IOException {
		byte[] data = sample(50000);
		byte[] encoded = deflate(data);
		// Half the deflated bytes, with no predictor, leaves an incomplete stream; decode must
		// return the bytes inflated so far rather than nothing.
		byte[] decoded = decode(Arrays.copyOf(encoded, encoded.length / 2), null, 0, 0);
		assertTrue(decoded.length > 0 && decoded.length < data.length);
		assertArrayEquals(Arrays.copyOf(data, decoded.length), decoded);
	}
}

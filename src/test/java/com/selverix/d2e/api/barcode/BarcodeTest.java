/*
 * Checks that barcode rasters decode back to their data with ZXing. decode copies a Raster's 1-bit
 * rows into a white ARGB picture, painting black wherever a bit is 0. The tests compare the
 * decoded text with the encoded data, and check that a Code 128 raster at 90 degrees swaps its
 * width and height.
 */
package com.selverix.d2e.api.barcode;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.selverix.d2e.util.raster.Raster;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class BarcodeTest {

	/** reads the raster back as a picture with a white margin */
	static String decode(Raster raster) throws Exception {
		// The 20-pixel white margin gives the reader a quiet zone around the symbol; a 100x30
		// raster becomes a 140x70 picture.
		int m = 20, w = raster.getWidth() + 2 * m, h = raster.getHeight() + 2 * m;
		// Rows are padded to whole bytes, so a 10-pixel row takes (10 + 7) / 8 = 2 bytes.
		int rowBytes = (raster.getWidth() + 7) / 8;
		byte[] data = raster.getData(Raster.DATA_FORMAT);
		int[] pixels = new int[w * h];
		Arrays.fill(pixels, 0xFFFFFFFF);
		// Pixel x of row y is in byte y * rowBytes + x / 8, with the first pixel in the high bit;
		// a 0 bit is painted and so turns black.
		for (int y = 0; y < raster.getHeight(); y++)
			for (int x = 0; x < raster.getWidth(); x++)
				if ((data[y * rowBytes + x / 8] >> (7 - x % 8) & 1) == 0)
					pixels[(y + m) * w + x + m] = 0xFF000000;
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)));
		return new MultiFormatReader().decode(bitmap, Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
	}

	@Test
	void dataMatrixDecodesToItsData() throws Exception {
		DataMatrixBarcode code = new DataMatrixBarcode();
		code.setScale(1.0);
		assertEquals("C:\\in\\report 7.pdf", decode((Raster) code.getRaster(0, "C:\\in\\report 7.pdf")));
	}

	@Test
	void code128DecodesToItsDataAndTurnsWithTheRotation() throws Exception {
		LinearBarcode code = new LinearBarcode();
		code.setType(13);
		code.setShowText(true);
		Raster straight = (Raster) code.getRaster(0, "123456789");
		Raster turned = (Raster) code.getRaster(90, "123456789");
		assertEquals("123456789", decode(straight));
		assertEquals("123456789", decode(turned));
		// A quarter turn gives a raster with its sides swapped, not the upright raster.
		assertEquals(straight.getWidth(), turned.getHeight());
		assertEquals(straight.getHeight(), turned.getWidth());
	}
}

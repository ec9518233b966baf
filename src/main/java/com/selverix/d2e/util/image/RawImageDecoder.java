package com.selverix.d2e.util.image;

import com.selverix.d2e.exceptions.SelverixIOException;
import com.selverix.d2e.util.compress.CompressionFilter;
import com.selverix.d2e.util.compress.ImageCompressor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a JPEG (DCT) codestream without decoding it: the size, precision and colour space come
 * from its frame header, and the data is stored as it is, 8 bits per component.
 */
public class RawImageDecoder extends ImageDecoder {

	public void read(InputStream in) throws SelverixIOException {
		byte[] data;
		try {
			data = in.readAllBytes();
		} catch (IOException e) {
			throw new SelverixIOException("Cannot read the image", e.getMessage());
		}
		// the markers after SOI each give their length, up to the frame header SOF0..SOF15
		// (C4 DHT, C8 JPG and CC DAC share that range but are no frame headers)
		int i = 2;
		while (i + 9 < data.length && (data[i] & 0xFF) == 0xFF) {
			int marker = data[i + 1] & 0xFF;
			if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
				ImageSource source = new ImageSource();
				source.m_bitsPerComponent = data[i + 4] & 0xFF;
				source.m_height = (data[i + 5] & 0xFF) << 8 | data[i + 6] & 0xFF;
				source.m_width = (data[i + 7] & 0xFF) << 8 | data[i + 8] & 0xFF;
				// by the number of components; any other gets no colour space
				switch (data[i + 9]) {
				case 1: source.m_type = 5; break;
				case 3: source.m_type = 2; break;
				case 4: source.m_type = 4; break;
				default: source.m_type = -1;
				}
				source.m_compressedData = data;
				source.m_filters = new CompressionFilter[] { new CompressionFilter(ImageCompressor.DCTDECODE_COMPRESSION) };
				m_image = source;
				return;
			}
			i += 2 + ((data[i + 2] & 0xFF) << 8 | data[i + 3] & 0xFF);
		}
		throw new SelverixIOException("No JPEG frame header found");
	}
}

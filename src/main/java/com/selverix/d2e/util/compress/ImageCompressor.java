package com.selverix.d2e.util.compress;

import com.selverix.d2e.util.compress.parm.CcittCompressionParm;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The compression methods, and the base of the CCITT fax decoders. The decoders hand the data to
 * the JDK's TIFF reader, wrapped as a one-strip TIFF image.
 */
public abstract class ImageCompressor {
	public static final CompressionType FLATE_COMPRESSION = CompressionType.FLATE;
	public static final CompressionType DCTDECODE_COMPRESSION = CompressionType.DCTDECODE;
	public static final CompressionType LZW_COMPRESSION = CompressionType.LZW;
	public static final CompressionType RL_COMPRESSION = CompressionType.RL;
	public static final CompressionType GROUP31D_COMPRESSION = CompressionType.GROUP31D;
	public static final CompressionType GROUP32D_COMPRESSION = CompressionType.GROUP32D;
	public static final CompressionType GROUP4_COMPRESSION = CompressionType.GROUP4;
	public static final CompressionType ASCII85_COMPRESSION = CompressionType.ASCII85;
	public static final CompressionType ASCIIHEX_COMPRESSION = CompressionType.ASCIIHEX;

	/** TIFF compression: 3 for T.4, 4 for T.6 */
	private int m_compression;
	/** T4Options or T6Options */
	private int m_options;

	protected ImageCompressor(int compression, int options) {
		m_compression = compression;
		m_options = options;
	}

	/**
	 * Decodes the CCITT data of in into rows of bytesPerRow bytes, 0 bits black, as
	 * CCITTFaxDecode gives them with its default parameters (parm is not read).
	 */
	public void decompress(BitReader in, BitWriter out, int columns, int rows, int bytesPerRow,
			CcittCompressionParm parm) throws IOException {
		byte[] data = in.getBytes();
		ByteArrayOutputStream tiff = new ByteArrayOutputStream(data.length + 130);
		DataOutputStream dos = new DataOutputStream(tiff);
		// big-endian header, IFD at offset 8 with 10 entries, strip after it
		int stripOffset = 8 + 2 + 10 * 12 + 4;
		dos.writeInt(0x4D4D002A);
		dos.writeInt(8);
		dos.writeShort(10);
		writeTag(dos, 256, 4, columns);
		writeTag(dos, 257, 4, rows);
		writeTag(dos, 258, 3, 1);
		writeTag(dos, 259, 3, m_compression);
		writeTag(dos, 262, 3, 0);
		writeTag(dos, 273, 4, stripOffset);
		writeTag(dos, 277, 3, 1);
		writeTag(dos, 278, 4, rows);
		writeTag(dos, 279, 4, data.length);
		writeTag(dos, m_compression == 3 ? 292 : 293, 4, m_options);
		dos.writeInt(0);
		dos.write(data);
		dos.flush();

		BufferedImage image = CompressionFilter.readImage("tiff", tiff.toByteArray());
		out.write(CompressionFilter.toBitonalRows(image));
	}

	private static void writeTag(DataOutputStream dos, int tag, int type, int value) throws IOException {
		dos.writeShort(tag);
		dos.writeShort(type);
		dos.writeInt(1);
		if (type == 3) {
			dos.writeShort(value);
			dos.writeShort(0);
		} else {
			dos.writeInt(value);
		}
	}
}

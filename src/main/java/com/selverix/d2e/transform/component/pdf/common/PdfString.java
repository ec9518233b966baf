package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.StringUtil;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
* represnts the String type in the PDF spec.
* 
*/
public class PdfString extends PdfObject {
	private static final DebugContext debugContext = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.ab");

        private static final DebugContext writeStringContext = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.PdfString.writeString");
        
	private byte[] bytes;

	private String text; // cached string form of the bytes array

	/** indicates if the bytes obtained via bytes varaible are hex encoded */
	private boolean hexEncoded = false;

	/**
	 * indicates if a UTF-16BE byte order mark FE FF should be prepended to
	 * a string.
	 */
	private boolean prefixHeader = false;

	private static final byte[] openParen = PdfObject.toBytes("(");

	private static final byte[] closeParen = PdfObject.toBytes(")");

	private static final byte[] openHex = PdfObject.toBytes("<");

	private static final byte[] closeHex = PdfObject.toBytes(">");

	private static final byte[] utf16Bom = { (byte) 0xFE, (byte) 0xFF };

	private static final byte backslash = 92;

	/**
	 * Indexed by control-byte value. A non-zero entry is the letter written after a backslash, so
	 * byte 10 becomes \n.
	 */
	private static final byte[] escapeTable = new byte[16];

	/**
	 * True when the content starts or ends with a space. It is set only by the byte constructor
	 * and setText; an empty input leaves it false.
	 */
	private boolean edgeSpace = false;

	static {
		escapeTable[9] = 't';
		escapeTable[10] = 'n';
		escapeTable[12] = 'f';
		escapeTable[13] = 'r';
	}

	public PdfString() {
		super(5);
	}

	/**
	 * instantiates an unencoded PdfString with the given bytes.
	 * 
	 * 
	 * @param bs
	 *            the bytes to use as the string's content.
	 */
	public PdfString(byte[] bs) {
		super(5);
		debugContext.entry();

		bytes = bs;
		if (bs.length > 0) edgeSpace = bs[0] == ' ' || bs[bs.length - 1] == ' ';
		if (debugContext.isEnabled(9))
			debugContext.log(9, toString());
		debugContext.exit();
	}

	/**
	 * instantiates an unencoded string form of the given text.
	 * 
	 * 
	 * @param text
	 */
	public PdfString(String text) {
		super(5);
		debugContext.entry();

		setText(text);
		debugContext.exit();
	}

	/**
	 * 
	 * creates a PdfString from the given byte array.
	 * 
	 * @param bs
	 *            the bytes of this string.
	 * @param hex
	 *            flag indicating if the string is written in hex form.
	 */
	public PdfString(byte[] bs, boolean hex) {
		this(bs); // call the unencoded constructor.
		hexEncoded = hex;
	}

	/**
	 * sets this PdfStrings's text in unencoded form.
	 * 
	 * @param text
	 *            the text this string represents.
	 */
	public void setText(String text) {
		this.text = text;
		bytes = null;
		edgeSpace = false;
		if (text.length() > 0) {
			if (text.charAt(0) == ' ' || text.charAt(text.length() - 1) == ' ')
				edgeSpace = true;
		}
	}

	/**
	 * decrypts bytes of this string using the given key according to the RC4
	 * algorithm.
	 * 
	 * @param key
	 *            the key to use for decryption.
	 */
	@Override
	public void decrypt(byte[] key) {
		// Cached text is converted to bytes first, so RC4 works on the same bytes that get
		// written. Clearing the text makes toString() rebuild it from the decrypted bytes.
		if (text != null) {
			byte bs[] = PdfObject.toBytes(text);
			setBytes(bs);
			text = null;
		}
		StringUtil.RC4(key, bytes);
	}

	public boolean isEdgeSpace() {
		return edgeSpace;
	}

	@Override
	public int writeAndEncrypt(D2eByteArrayOutputStream outputStream, byte[] key) throws IOException {
		int nbytes = 0;
		if (text != null) {
			if (key == null) { // bypass converting to bytes and directly write
								// to output -- saves an array copy.
				int index;
				int len = text.length();
				char c;
				outputStream.write(openParen);
				for (index = 0; index < len; index++) {
					c = text.charAt(index);
					// Parentheses and backslash get a leading backslash so they read literally
					// inside the ( ) literal.
					if (c == '(' || c == ')' || c == '\\') {
					    outputStream.write(backslash);
                                            nbytes++;
					}
					else if (c < 32) {
					    // control characters are written as a three digit octal escape
					    outputStream.write(backslash);
					    byte[] buf = new byte[3];
					    buf[0] = '0';
                                            buf[1] = '0';
                                            buf[2] = '0';
					    // A tab (9) gives octal "11", right-aligned into "000" to form \011. That
					    // escape counts as 4 bytes.
					    byte[] oct = PdfObject.toBytes(Integer.toOctalString(c));
					    System.arraycopy(oct, 0, buf, (3 - oct.length), oct.length);
					    outputStream.write(buf);
					    nbytes += 4;
					    continue;
					}
					 // Only the low 8 bits of each char are written.
					 outputStream.write((byte) (c & 0xff));
					 nbytes++;
					// PDF reads backslash-newline as a line continuation, so the string value is
					// unchanged. Because of index > 128, the first break comes at index 256 and
					// then every 128 characters.
					if (index > 128 && index % 128 == 0) {
                                            outputStream.write(backslash);
                                            outputStream.write(NEWLINE);
                                            nbytes += NEWLINE.length+1;
                                        }
				}
				outputStream.write(closeParen);
				return nbytes + openParen.length + closeParen.length;
			}
			else {
				// With a key, the text is converted to bytes and cached so it can be encrypted
				// below.
				byte bs[] = PdfObject.toBytes(text);
				setBytes(bs);
				text = null;
			}
		}
		byte[] bs = null;
		if (key != null) {
			// A copy is encrypted, so the stored bytes stay plaintext and the object can be
			// written again.
			bs = new byte[bytes.length];
			System.arraycopy(bytes, 0, bs, 0, bytes.length);
			StringUtil.RC4(key, bs);
		}
		else {
			bs = bytes;
		}
		// The count starts at one byte per content byte; escapes and line breaks add to it below.
		nbytes = bs.length;
		if (hexEncoded) {
			outputStream.write(openHex);
			byte[] encodedHex = encodeHex(bs);
			outputStream.write(encodedHex);
			outputStream.write(closeHex);
			// Each byte becomes two digits, so 3 bytes write 6 digits plus the two angle brackets,
			// 8 in all.
			return encodedHex.length + openHex.length + closeHex.length;
		}
		outputStream.write(openParen);
		for (int i = 0; i < bs.length; i++) {
		        byte b = bs[i];
			if (b == '(' || b == ')' || b == '\\') {
				outputStream.write(backslash);
				nbytes++;
			}
			else if (b > 0 && b < 14 && escapeTable[b] != 0) {
				b = escapeTable[b];
				outputStream.write(backslash);
				 nbytes++;
			}				
				outputStream.write(b);
			if (i > 128 && i % 128 == 0) {
				outputStream.write(backslash);
				outputStream.write(NEWLINE);
				nbytes += NEWLINE.length+1;
			}
		}
		outputStream.write(closeParen);
		return nbytes + openParen.length + closeParen.length;
	}

	/**
	 * set the bytes for this string. The prior text is also cleared.
	 * 
	 * @param bs
	 *            the bytes to set
	 */
	public void setBytes(byte[] bs) {
		// With prefixHeader set, FE FF is prepended in a new array. Otherwise the caller's array
		// is kept without copying, so later changes to it show through.
		if (prefixHeader) {
			bytes = new byte[bs.length + 2];
			System.arraycopy(utf16Bom, 0, bytes, 0, 2);
			System.arraycopy(bs, 0, bytes, 2, bs.length);
		}
		else {
			bytes = bs;
		}
		text = null; // text will have been altered by other changes to the
						// bytes, so remove it, forcing its regeneration
	}

	/**
	 * sets the bytes for this string from hex encoded text.
	 * 
	 * @param bs
	 *            the hex digits to decode.
	 * @param hex
	 *            indicates if the string is written in hex form.
	 */
	public void setHexBytes(byte[] bs, boolean hex) {
		// bs holds ASCII hex digits, two per byte. Decoding replaces the stored array with one
		// half as long.
		setBytes(bs);
		hexEncoded = hex;
		bytes = decodeHex(bytes);
	}

	/**
	 * hexidecimal encodes the given byte array.
	 * 
	 * @param bs
	 *            the bytes to encode.
	 * @return an array contianing the hex value of each byte of the input array
	 *         in sequence.
	 */
	private static byte[] encodeHex(byte[] bs) {
                final byte zeroByte = (byte) '0';
		// The digits are lowercase, with a leading 0 below 16, so 10 becomes "0a".
		byte[] nbs = new byte[bs.length << 1];
		String s;
		int index = 0;

		for (int i = 0; i < bs.length; i++) {
			int b = bs[i] & 0xff;
			s = Integer.toHexString(b);
			if (s.length() < 2) {
			        nbs[index++] = zeroByte;
			        nbs[index++] = (byte) s.charAt(0);
			}
			else {
			    nbs[index++] = (byte) s.charAt(0);
			    nbs[index++] = (byte) s.charAt(1);
			}
		}
		return nbs;
	}

	/**
	 * decodes pairs of hex digits into bytes.
	 */
	private static byte[] decodeHex(byte[] bs) {
		// An odd trailing digit is dropped by the halving. Subtracting 55 maps 'A' to 10, 87 maps
		// 'a' to 10, and 48 maps digits; "4F" gives 4*16+15 = 79.
		byte[] nbs = new byte[bs.length / 2];
		int index = 0;

		for (int i = 0; i < nbs.length; i++) {
		        byte bh = bs[i << 1];
			byte bl = bs[(i << 1) + 1];

			byte nbh;
			if (bh >= 'A' && bh <= 'F')
				nbh = (byte) ((bh - 55));
			else if (bh >= 'a' && bh <= 'f')
				nbh = (byte) ((bh - 87));
			else
				nbh = (byte) ((bh - 48));

			byte nbl;
			if (bl >= 'A' && bl <= 'F')
				nbl = (byte) ((bl - 55));
			else if (bl >= 'a' && bl <= 'f')
				nbl = (byte) ((bl - 87));
			else
				nbl = (byte) ((bl - 48));

			nbs[i] = (byte) ((nbh << 4) + nbl);
		}
		return nbs;
	}

	/**
	 * Obtains the bytes for this PdfString. If only the text is set, the bytes
	 * are generated from it, which is relatively expensive. A reference to the
	 * bytes will be cached internally.
	 * 
	 * @return the bytes for this PdfString.
	 */
	public byte[] getBytes() {

		// Cached text is converted on first use and then dropped, so toString() rebuilds it from
		// these bytes.
		if (bytes == null) {
			byte[] bs = PdfObject.toBytes(text);
			setBytes(bs);
			text = null;
		}
		return bytes;
	}

	/**
	 * Affects only later setBytes calls; bytes already stored are not changed.
	 */
	public void setPrefixHeader(boolean b) {
		prefixHeader = b;
	}

	/**
	 * tests the equality of the contents of this string with that of the given
	 * argument.
	 * 
	 * @param o
	 *            the other PdfString with which to compare.
	 * @return true if both strings have the same bytes
	 */
	@Override
	public boolean equals(Object o) {
		// A string holding only text is never equal to anything, not even itself. The argument
		// must be a non-null PdfString, and getBytes may convert and cache its text.
		if (bytes == null)
			return false;
		byte obytes[] = ((PdfString) o).getBytes();
		if (bytes.length != obytes.length)
			return false;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] != obytes[i])
				return false;
		}
		return true;
	}

	@Override
	public PdfObject duplicate() {
		// The copy references the same byte array. The header flag is set after construction, so
		// the marker is not prepended a second time.
		PdfString s = new PdfString(getBytes(), hexEncoded);
		s.setPrefixHeader(prefixHeader);
		return s;
	}

	/**
	 * obains this PdfString's text.
	 * 
	 * @return a string representning the chracters, decoded as ISO-8859-1 if
	 *         no text is cached.
	 */
	@Override
	public String toString() {
		if (text == null) {
			try {
				// ISO-8859-1 maps each byte from 0 to 255 to the char of the same value.
				text = new String(bytes, "ISO8859_1");
			}
			catch (UnsupportedEncodingException e) {
				text = new String(bytes);
			}
		}
		return text;
	}

	@Override
	public void writeDigestBytes(ByteArrayOutputStream digestStream) throws IOException {
		super.writeDigestBytes(digestStream);
		byte text[] = getBytes();
		// The length is written before the bytes, so "ab"+"c" and "a"+"bc" feed the digest
		// differently.
		PdfObject.writeInt32(digestStream, text.length);
		digestStream.write(text);
	}

        @Override
        public int writeTo(D2eByteArrayOutputStream outputStream) throws IOException {
          // Writes without encryption.
          return writeAndEncrypt(outputStream, null);
	}
}

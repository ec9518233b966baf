/*
 * Turns raw PDF bytes into the PdfObject model and undoes stream encodings. parseObject is a
 * byte-at-a-time state machine that reads one object from a buffer, or in content mode one
 * operator with its operands, and moves the caller's cursor past it. Tokens build up in byte
 * buffers, while open strings, arrays and dictionaries are tracked on stacks held by a
 * ParserContext. The static CHAR_CLASSES table, built once, decides how each byte is treated.
 * decodeFilters runs a stream's Filter chain through the compression filters and then updates the
 * stream's dictionary to list only the filters not yet applied.
 */
package com.selverix.d2e.transform.component.pdf.driver;

import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfBoolean;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfNull;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfReal;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.common.ContentOperation;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.driver.reader.ByteStack;
import com.selverix.d2e.transform.component.pdf.driver.reader.DynamicByteArray;
import com.selverix.d2e.transform.component.pdf.driver.reader.IntStack;
import com.selverix.d2e.transform.component.pdf.driver.reader.ObjectStack;
import com.selverix.d2e.transform.component.pdf.parser.ParserContext;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.compress.Ascii85Filter;
import com.selverix.d2e.util.compress.AsciiHexFilter;
import com.selverix.d2e.util.compress.BitReader;
import com.selverix.d2e.util.compress.BitWriter;
import com.selverix.d2e.util.compress.DctFilter;
import com.selverix.d2e.util.compress.FlateFilter;
import com.selverix.d2e.util.compress.Group31D;
import com.selverix.d2e.util.compress.Group32D;
import com.selverix.d2e.util.compress.Group4;
import com.selverix.d2e.util.compress.ImageCompressor;
import com.selverix.d2e.util.compress.Jbig2Filter;
import com.selverix.d2e.util.compress.JpxFilter;
import com.selverix.d2e.util.compress.LzwFilter;
import com.selverix.d2e.util.compress.RunLengthFilter;
import com.selverix.d2e.util.compress.parm.DataFilterParm;
import com.selverix.d2e.util.compress.parm.FlateCompressionParm;
import com.selverix.d2e.util.compress.parm.PredictorEnum;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

public class PdfParserUtilities {

	/**
	 * At level 20 this context makes decodeFilters dump stream bytes to external files.
	 */
	private static final DebugContext decodeStreamDebug = Debug.getDC(
			"com.selverix.d2e.transform.component.pdf.driver.PdfParserUtilities.decodeStream");

	private static final DebugContext parseDataBlockDebug = Debug.getDC(
			"com.selverix.d2e.transform.component.pdf.driver.PdfParserUtilities.parseDataBlock");

	/**
	 * Caller flag: a word that is not a keyword or number becomes a content-stream operator, and
	 * the call returns one ContentOperation holding the operands gathered before it; without this
	 * flag such words are dropped.
	 */
	public static final int CONTENT_MODE = 1;

	/**
	 * Caller flag: a top-level dictionary ends the call at once; without it, parsing goes on so
	 * that a following stream keyword can turn the dictionary into a PdfStream.
	 */
	public static final int KEEP_DICTIONARIES = 2;

	/**
	 * Caller flag: the call may return as soon as anything is on the stack, and an unrecognised
	 * token with an empty stack is not an error.
	 */
	public static final int ALLOW_UNTERMINATED = 4;

	/**
	 * Caller flag: return every object left on the stack, in stack order, wrapped in a PdfArray,
	 * rather than only the bottom one.
	 */
	public static final int RETURN_ARRAY = 8;

	/**
	 * Bits returned by decodeFilters, one for each kind of filter that was applied.
	 */
	public static final int FILTER_ASCII85 = 1;

	public static final int FILTER_ASCIIHEX = 2;

	public static final int FILTER_CCITT = 4;

	public static final int FILTER_FLATE = 8;

	public static final int FILTER_LZW = 16;

	public static final int FILTER_RUNLENGTH = 32;

	public static final int FILTER_JBIG2 = 64;

	public static final int FILTER_DCT = 128;

	public static final int FILTER_JPX = 256;

	/**
	 * Internal bit, set in the local copy of flags while inside a ( ) literal string; it and
	 * ESCAPED sit above the caller bits.
	 */
	private static final int LITERAL = 1024;

	/**
	 * Internal bit, set after a backslash inside a literal string and cleared once the escape (a
	 * letter, a delimiter or up to three octal digits) has been consumed.
	 */
	private static final int ESCAPED = 512;

	/**
	 * Maps an unsigned byte value to its shared CharClass; bytes not assigned in the static block
	 * all share one instance with every flag false.
	 */
	private static final CharClass[] CHAR_CLASSES = new CharClass[256];

	// indexed by (escape letter - 'a')
	private static final byte[] ESCAPE_CODES;

	static {
		// Every byte first gets the all-false class, so only the ranges and bytes below need
		// setting.
		CharClass dfltCC = new CharClass();
		Arrays.fill(CHAR_CLASSES, 0, 256, dfltCC);

		CharClass cc = new CharClass();
		cc.isAlphabetic = true;
		cc.isRegular = true;
		// a-z and A-Z are regular letters; regular bytes extend the pending token.
		Arrays.fill(CHAR_CLASSES, 97, 123, cc);
		Arrays.fill(CHAR_CLASSES, 65, 91, cc);
		cc = new CharClass();
		cc.isRegular = true;
		cc.isNumeric = true;
		// 0-9 are regular and numeric, which also lets them continue an octal escape.
		Arrays.fill(CHAR_CLASSES, 48, 58, cc);
		cc = new CharClass();
		cc.isDelimiter = true;
		// Closing delimiters ) ] and >.
		CHAR_CLASSES[41] = cc;
		CHAR_CLASSES[93] = cc;
		CHAR_CLASSES[62] = cc;
		cc = new CharClass();
		cc.isDelimiter = true;
		cc.isOpener = true;
		// [ and { open a structure.
		CHAR_CLASSES[91] = cc;
		CHAR_CLASSES[123] = cc;
		cc = new CharClass();
		cc.isDelimiter = true;
		cc.isOpener = true;
		cc.isEscaped = true;
		// ( < and / are openers whose class is also marked escaped: while one of them is on top of
		// the byte stack, a pending token is read as string or name content rather than as a
		// keyword or number.
		CHAR_CLASSES[40] = cc;
		CHAR_CLASSES[60] = cc;
		CHAR_CLASSES[47] = cc;
		cc = new CharClass();
		cc.isBlank = true;
		cc.isWhitespace = true;
		// Space, CR, LF and tab end tokens.
		CHAR_CLASSES[32] = cc;
		CHAR_CLASSES[13] = cc;
		CHAR_CLASSES[10] = cc;
		CHAR_CLASSES[9] = cc;
		cc = new CharClass();
		cc.isWhitespace = true;
		// Vertical tab and form feed count as whitespace but not as blank.
		CHAR_CLASSES[11] = cc;
		CHAR_CLASSES[12] = cc;
		cc = new CharClass();
		cc.isEscaped = true;
		// Backslash is only marked escaped.
		CHAR_CLASSES[92] = cc;
		cc = new CharClass();
		cc.isWhitespace = true;
		// NUL counts as whitespace.
		CHAR_CLASSES[0] = cc;
		ESCAPE_CODES = new byte[26];
		// String escapes b, t, n, f and r map to backspace, tab, line feed, form feed and carriage
		// return; for example n gives 'n' - 'a' = 13, which holds code 10.
		ESCAPE_CODES[1] = 8;
		ESCAPE_CODES[19] = 9;
		ESCAPE_CODES[13] = 10;
		ESCAPE_CODES[5] = 12;
		ESCAPE_CODES[17] = 13;
	}

	/**
	 * Parses from cursor[0] to the end of buf, using a fresh context.
	 */
	public static PdfObject parseObject(byte[] buf, int[] cursor, int flags) throws PdfParseException, IOException {
		return parseObject(buf, buf.length, cursor, flags, null);
	}

	/**
	 * Same as above, but stops at eod.
	 */
	public static PdfObject parseObject(byte[] buf, int eod, int[] cursor, int flags) throws PdfParseException, IOException {
		return parseObject(buf, eod, cursor, flags, null);
	}

	/**
	 * Reads one object, or in content mode one operation, starting at cursor[0], and stores the
	 * position after it back into cursor[0]. Pending token bytes collect in largeBA. byteStack
	 * holds the open markers: [, (, <, /, a sign, or -1 for <<. intStack holds the objectStack
	 * size at the moment each [ or << opened, so the closing bracket knows how many objects belong
	 * to it.
	 */
	public static PdfObject parseObject(byte[] buf, int eod, int[] cursor, int flags, ParserContext ctx) throws PdfParseException, IOException {
		try {
			// A context passed in is reset and reused, including its ContentOperation, so an
			// operation returned by an earlier call with the same context is overwritten by the
			// next call.
			if (ctx == null) {
				ctx = new ParserContext();
			} else {
				ctx.reset();
			}
			ObjectStack objectStack = ctx.objectStack;
			ByteStack byteStack = ctx.byteStack;
			IntStack intStack = ctx.intStack;
			DynamicByteArray largeBA = ctx.largeBuffer;
			DynamicByteArray smallBA = ctx.smallBuffer;
			int depth = 0;
			// Counts loop passes that did not advance sCh; pushbacks (sCh--) can repeat a
			// position, and three such passes in a row abort the parse.
			int cntRtnErr = 0;
			// 49 means that no pushed-back character is pending
			int cursorModifier = 49;
			int ppos = 0;
			byte cCh = 0;
			// Last standard whitespace byte seen outside strings; the inline-image scan expects
			// this same byte after EI.
			byte ppCH = 0;
			int pCARng = -1;
			// Operator found in content mode; a non-null value makes the call return a
			// ContentOperation.
			ContentOperator ci = null;
			int sCh = cursor[0];
			int pSCh = sCh - 1;
			while (true) {
				end: {
					// Runs while data remains or a synthetic byte is pending; once sCh passes eod
					// with nothing pending, control drops to the return logic.
					if (sCh <= eod || cursorModifier != 49) {
						if (sCh > pSCh) {
							pSCh = sCh;
							cntRtnErr = 0;
						} else {
							cntRtnErr++;
							if (cntRtnErr >= 3)
								throw new RuntimeException("Fatal data error detected while parsing PDF data block");
						}
						if (cursorModifier != 49) {
							cCh = (byte) cursorModifier;
							cursorModifier = 49;
						} else if (sCh == eod) {
							sCh++;
							cCh = 32;
						} else {
							cCh = buf[sCh++];
						}

						// Masking gives an unsigned index, so bytes 128-255 are looked up as well.
						CharClass cc = CHAR_CLASSES[cCh & 0xFF];
						if (cc.isRegular) {
							// After a backslash inside a literal string: for example \101 collects
							// 1, 0 and 1 in smallBA, and they are flushed as one byte when a
							// fourth regular byte or a non-digit arrives.
							if ((flags & ESCAPED) != 0) {
								int smallBA_size = smallBA.getSize();
								if (smallBA_size == 3 || (smallBA_size > 0 && !cc.isNumeric)) {
									largeBA.append((byte) smallBA.toOctalInt());
									smallBA.reset();
									largeBA.append(cCh);
									flags ^= ESCAPED;
									continue;
								}
								if (!cc.isNumeric) {
									// A letter ends the escape; b, f, n, r and t become control
									// codes through ESCAPE_CODES, and any other letter stands for
									// itself.
									switch (cCh) {
									case 98:
									case 102:
									case 110:
									case 114:
									case 116:
										largeBA.append(ESCAPE_CODES[cCh - 97]);
										break;
									default:
										largeBA.append(cCh);
										break;
									}
									flags ^= ESCAPED;
									continue;
								}
								smallBA.append(cCh);
								continue;
							}
							// Outside an escape, letters and digits extend the current token,
							// whether that token is a keyword, number, name or string body.
							largeBA.append(cCh);
							continue;
						}
						if (cc.isWhitespace) {
							// Inside a literal string whitespace is content, except that a
							// backslash before CR, CR LF or LF joins the lines and drops the
							// break.
							if ((flags & LITERAL) != 0) {
								if ((flags & ESCAPED) != 0) {
									if (smallBA.getSize() > 0) {
										largeBA.append((byte) smallBA.toOctalInt());
										largeBA.append(cCh);
										smallBA.reset();
									} else if (cCh == 13) {
										if (sCh < eod && buf[sCh] == 10)
											sCh++;
									} else if (cCh != 10) {
										largeBA.append(cCh);
									}
									flags ^= ESCAPED;
								} else {
									largeBA.append(cCh);
								}
								continue;
							}
							if (isWhitespace(cCh))
								ppCH = cCh;
							// A blank outside strings ends the pending token, which is classified
							// here.
							if (largeBA.getSize() > 0) {
								// The stream keyword skips an LF that follows a CR or a space,
								// then wraps the dictionary on top of objectStack in an empty
								// PdfStream and ends the call, leaving the cursor at the first
								// data byte.
								if (largeBA.isStreamKeyword()) {
									if (sCh < eod && buf[sCh - 1] == 13 && buf[sCh] == 10) {
										sCh++;
									} else if (sCh < eod && buf[sCh - 1] == 32 && buf[sCh] == 10) {
										sCh++;
									}
									if (objectStack.size == 0)
										throw new PdfParseException("Dangling stream at " + sCh);
									largeBA.reset();
									PdfDictionary pdfd = (PdfDictionary) objectStack.pop();
									objectStack.push(new PdfStream(null, pdfd, null));
									if ((flags & CONTENT_MODE) != 0)
										ci = ContentOperator.ENDOBJ_KEYWORD;
								} else if (largeBA.isRefMarker() && objectStack.size > 1 && objectStack
										.peek() instanceof com.selverix.d2e.transform.component.pdf.common.PdfInteger
										&& objectStack.get(objectStack.size - 2) instanceof PdfInteger) {
									int gen = ((PdfInteger) objectStack.pop()).getValue();
									int objNo = ((PdfInteger) objectStack.pop()).getValue();
									objectStack.push(new IndirectReference(objNo, gen));
									// Parsing continues inside an open container, or when the
									// reference is the only object on the stack.
									if (objectStack.size <= 1 || intStack.size != 0) {
										largeBA.reset();
										continue;
									}
								} else {
									// pCH is the innermost open marker, or 0 when none is open.
									byte pCH = 0;
									if (byteStack.size > 0)
										pCH = byteStack.peek();
									if (!CHAR_CLASSES[pCH & 0xFF].isEscaped) {
										if (largeBA.isTrueKeyword()) {
											objectStack.push(new PdfBoolean(true));
										} else if (largeBA.isFalseKeyword()) {
											objectStack.push(new PdfBoolean(false));
										} else if (largeBA.isNullKeyword()) {
											objectStack.push(new PdfNull());
										} else if (largeBA.isDigits()) {
											// A sign pushed earlier onto byteStack applies here:
											// for -5, the '-' is pushed first, and 5 then becomes
											// -5.
											if (pCH == 43 || pCH == 45) {
												byteStack.pop();
												objectStack.push(PdfInteger.of(largeBA.toInt() * ((pCH == 45) ? -1 : 1)));
											} else {
												objectStack.push(PdfInteger.of(largeBA.toInt()));
											}
										} else if (largeBA.isDecimal()) {
											if (pCH == 43 || pCH == 45) {
												byteStack.pop();
												objectStack.push(new PdfReal(largeBA.toDouble() * ((pCH == 45) ? -1 : 1)));
											} else {
												objectStack.push(new PdfReal(largeBA.toDouble()));
											}
										} else if ((flags & CONTENT_MODE) != 0) {
											// In content mode any other word names an operator;
											// its operands are the objects already on the stack.
											ci = largeBA.parseObject();
											if (largeBA.isIdKeyword()) {
												// inline image: the operands form its dictionary, the raw data runs up to EI
												PdfDictionary pdfd = new PdfDictionary();
												// Operands are popped value first, then key, so the
												// pairs are taken from the end.
												while (objectStack.size > 0) {
													PdfObject val = objectStack.pop();
													if (objectStack.size == 0)
														throw new PdfParseException(
																"Uneven key/value pairs in dictionary of inline image at " + sCh);
													PdfObject key = objectStack.pop();
													if (!(key instanceof PdfName))
														throw new PdfParseException(
																"Invalid key for dictionary of inline image at " + sCh);
													pdfd.add((PdfName) key, val);
												}
												PdfStream pdfs = new PdfStream(null, pdfd, null);
												// The first filter (the F entry, either a name or
												// the first element of an array) decides how far to
												// skip before looking for EI, so that an EI inside
												// ASCII85 data ended by ~> or ASCIIHex data ended by
												// > is not taken as the end.
												PdfName mthd = null;
												int ini = 0;
												if (pdfd.hasKey(PdfName.F))
													if (pdfd.get(PdfName.F) instanceof PdfArray) {
														mthd = (PdfName) ((PdfArray) pdfd.get(PdfName.F)).get(0);
													} else {
														mthd = (PdfName) pdfd.get(PdfName.F);
													}
												if (mthd != null)
													if (mthd.equals(PdfName.ASCII85DECODE) || mthd.equals(PdfName.A85)) {
														for (; sCh + ini + 1 < buf.length && (buf[sCh + ini] != 126 || buf[sCh + ini + 1] != 62); ini++);
													} else if (mthd.equals(PdfName.ASCIIHEXDECODE) || mthd.equals(PdfName.AHX)) {
														for (; sCh + ini < buf.length && buf[sCh + ini] != 62; ini++);
													}
												int lastEI = -1;
												while (sCh + ini + 2 < buf.length
														&& (buf[sCh + ini] != 69 || buf[sCh + ini + 1] != 73 || buf[sCh + ini + 2] != ppCH)) {
													if (buf[sCh + ini] == 69 && buf[sCh + ini + 1] == 73 && isWhitespace(buf[sCh + ini + 2]) && lastEI == -1)
														lastEI = ini;
													if (++ini + sCh + 2 >= buf.length)
														break;
												}
												if (sCh + ini + 2 >= buf.length && lastEI != -1)
													ini = lastEI;
												// The bytes from sCh up to the E of EI become the
												// image data, and sCh moves onto that E, so the next
												// call reads EI as its operator.
												pdfs.append(buf, sCh, ini);
												objectStack.push(pdfs);
												sCh += ini;
											}
											largeBA.reset();
											break end;
										} else {
											// Outside content mode an unrecognised word is
											// dropped.
											largeBA.reset();
											continue;
										}
										// After a value, reading goes on at top level while it is
										// the only object. Unless ALLOW_UNTERMINATED is set,
										// reading also goes on inside containers, or while an
										// integer on top could start an n g R reference.
										if (objectStack.size <= 1 || (intStack.size != 0 || objectStack.peek() instanceof PdfInteger) && (flags & ALLOW_UNTERMINATED) == 0) {
											largeBA.reset();
											continue;
										}
									} else if (pCH == 47) {
										byteStack.pop();
										byte[] rawName = largeBA.toByteArray();
										largeBA.reset();
										// resolve #xx hex escapes in the name
										for (int k = 0; k < rawName.length; k++) {
											if (rawName[k] == 35 && k < rawName.length - 2) {
												try {
													largeBA.append((byte) Integer.parseInt(new String(rawName, k + 1, 2), 16));
													k += 2;
													continue;
												} catch (Exception ex) {
												}
											}
											largeBA.append(rawName[k]);
										}
										objectStack.push(PdfName.newSharedInstance(largeBA.toString()));
										largeBA.reset();
										if (objectStack.size <= 1 || intStack.size != 0 && (flags & ALLOW_UNTERMINATED) == 0)
											continue;
									} else {
										// Inside <...> a blank does not end the hex string; the
										// digits keep collecting in largeBA.
										if (pCH == 60)
											continue;
										if (objectStack.size <= 0 && (flags & ALLOW_UNTERMINATED) == 0)
											throw new PdfParseException(
													"Unrecognizable operator " + (char) pCH + " at " + sCh);
									}
								}
							} else {
								// A blank right after / yields the empty name.
								if (byteStack.size <= 0 || byteStack.peek() != 47)
									continue;
								byteStack.pop();
								objectStack.push(PdfName.NULL_STRING);
								if (objectStack.size <= 1 || intStack.size != 0)
									continue;
							}
						} else if (objectStack.size > 0 && intStack.size == 0 && (flags & CONTENT_MODE) == 0) {
							sCh--;
						} else {
							// Literal string body: nested parentheses are counted in depth, so
							// (a(b)c) is one string a(b)c; the outer pair is not stored.
							if ((flags & LITERAL) != 0) {
								// A pending octal escape is flushed and the byte is then handled
								// normally; otherwise the escaped byte, such as ( or a backslash,
								// is taken literally.
								if ((flags & ESCAPED) != 0) {
									if (smallBA.getSize() > 0) {
										largeBA.append((byte) smallBA.toOctalInt());
										smallBA.reset();
									} else {
										largeBA.append(cCh);
										flags ^= ESCAPED;
										continue;
									}
									flags ^= ESCAPED;
								}
								switch (cCh) {
								case 40:
									depth++;
									largeBA.append(cCh);
									continue;
								case 41:
									if (--depth == 0) {
										objectStack.push(new PdfString(largeBA.toByteArray()));
										byteStack.pop();
										flags ^= LITERAL;
										largeBA.reset();
									} else {
										largeBA.append(cCh);
									}
									continue;
								case 92:
									flags |= ESCAPED;
									continue;
								}
								largeBA.append(cCh);
								continue;
							}
							// % starts a comment that runs up to the next CR or LF.
							if (cCh == 37) {
								for (; sCh < eod && buf[sCh] != 13 && buf[sCh] != 10; sCh++);
								continue;
							}
							if ((flags & CONTENT_MODE) != 0) {
								// In content mode the quote operators ' and ", and a * when
								// nothing is open (as in T*), complete the operator at once.
								if (cCh == 39) {
									ci = ContentOperator.MOVE_SHOW_TEXT;
									largeBA.reset();
									break end;
								}
								if (cCh == 34) {
									ci = ContentOperator.MOVE_SET_SHOW_TEXT;
									largeBA.reset();
									break end;
								}
								if (cCh == 42 && byteStack.size == 0) {
									largeBA.append(cCh);
									ci = largeBA.parseObject();
									largeBA.reset();
									break end;
								}
							}
							// A non-delimiter symbol is part of a name after /, a sign saved for
							// the next number, or a decimal point; any other symbol is rejected.
							if (!cc.isDelimiter) {
								if (byteStack.size > 0 && byteStack.peek() == 47) {
									largeBA.append(cCh);
									continue;
								}
								if (cCh == 43 || cCh == 45) {
									byteStack.push((byte) cCh);
									continue;
								}
								if (cCh == 46) {
									largeBA.append(cCh);
									continue;
								}
								throw new PdfParseException("Suspicious character: " + (char) cCh + " at " + sCh);
							}
							if (largeBA.getSize() > 0) {
								// At top level with nothing open, a token right before an opener
								// is resolved here; in content mode that token is an operator, and
								// the opener is stepped back over for the next call.
								if (cc.isOpener && byteStack.size == 0 && objectStack.size == 0) {
									if (largeBA.isTrueKeyword()) {
										objectStack.push(PdfBoolean.TRUE);
									} else if (largeBA.isFalseKeyword()) {
										objectStack.push(PdfBoolean.FALSE);
									} else if (largeBA.isNullKeyword()) {
										objectStack.push(PdfNull.NULL);
									} else if (largeBA.isDecimal()) {
										objectStack.push(new PdfReal(largeBA.toDouble()));
									} else if ((flags & CONTENT_MODE) != 0) {
										ci = largeBA.parseObject();
										sCh--;
										break end;
									} else {
										largeBA.reset();
									}
								}
								// Except for the > that closes a hex string, the delimiter is
								// pushed back and a synthetic blank is fed first. The
								// blank-handling code then classifies the token before the
								// delimiter is read again; for example, in /Type/Page the name
								// /Type is finished before the second / is read.
								if (cCh != 62 || byteStack.peek() != 60) {
									// re-read the delimiter after a synthetic blank has ended the pending token
									sCh--;
									cursorModifier = 32;
									continue;
								}
							} else if (byteStack.size > 0 && byteStack.peek() == 47) {
								byteStack.pop();
								objectStack.push(PdfName.NULL_STRING);
							}
							if (cCh == 41)
								throw new PdfParseException("Unmatched ) at " + sCh);
							// A lone > closes a hex string; when < is on top, even > followed by >
							// first closes the hex string, as in <ab>>.
							if (cCh == 62) {
								if (sCh >= eod || buf[sCh] != 62 || byteStack.size <= 0 || byteStack.peek() == 60) {
									if (byteStack.size == 0)
										throw new PdfParseException("Unmatched > at " + sCh);
									if (byteStack.peek() == 60) {
										PdfString pdfs = new PdfString();
										pdfs.setHexBytes(largeBA.toByteArray(), true);
										objectStack.push(pdfs);
										byteStack.pop();
										largeBA.reset();
										continue;
									}
									throw new PdfParseException("> without a matching < at " + sCh);
								}
								// >> closes a dictionary: intStack gives the stack size at the
								// moment << opened, and the objects above that point must pair up
								// as key and value.
								sCh++;
								if (byteStack.size == 0)
									throw new PdfParseException("Unmatched >> at " + sCh);
								if (byteStack.peek() == -1) {
									int top = intStack.pop();
									PdfDictionary pdfd = new PdfDictionary();
									// For example, << /A 1 /B >> leaves three objects and is
									// rejected with a dump of them.
									if ((objectStack.size - top) % 2 == 1) {
										String dict = "";
										for (int i = top; i < objectStack.size; i++) {
											dict = dict + objectStack.get(i).toString() + " ";
										}
										throw new PdfParseException("Uneven key/value pairs in dictionary: " + dict);
									}
									while (objectStack.size > top) {
										PdfObject val = objectStack.pop();
										if (objectStack.size == top)
											throw new PdfParseException("Uneven key/value pairs in dictionary at " + sCh);
										PdfObject key = objectStack.pop();
										if (!(key instanceof PdfName))
											throw new PdfParseException("Invalid key for dictionary at " + sCh);
										// Entries whose value is null are left out of the
										// dictionary.
										if (val instanceof PdfNull)
											continue;
										pdfd.add((PdfName) key, val);
									}
									objectStack.push(pdfd);
									byteStack.pop();
								} else {
									throw new PdfParseException(">> without a matching << at "+ sCh);
								}
							} else if (cCh == 93) {
								if (byteStack.size == 0)
									throw new PdfParseException("Unmatched ] at " + sCh);
								if (byteStack.peek() == 91) {
									// Popped elements are inserted at index 0, so [1 2 3] keeps
									// its order.
									int top = intStack.pop();
									PdfArray pdfa = new PdfArray();
									int size = objectStack.size;
									while (top++ < size)
										pdfa.add(0, objectStack.pop());
									objectStack.push(pdfa);
									byteStack.pop();
									// A closed array with no container around it finishes the
									// call.
									if (intStack.size == 0)
										break end;
								} else {
									throw new PdfParseException("] without matching [ at " + sCh);
								}
							} else if (cCh == 91) {
								// Records where the array's elements will start on objectStack.
								byteStack.push((byte) cCh);
								intStack.push(objectStack.size);
							} else if (cCh == 40) {
								byteStack.push((byte) cCh);
								flags |= LITERAL;
								// depth becomes 1 for the outer parenthesis.
								depth++;
							} else if (cCh == 60) {
								if (sCh < eod && buf[sCh] == 60) {
									// << is marked by -1 on byteStack, which keeps it apart from
									// <, the marker of a hex string.
									byteStack.push((byte) -1);
									sCh++;
									intStack.push(objectStack.size);
								} else {
									byteStack.push((byte) cCh);
								}
							} else if (cCh == 47) {
								byteStack.push((byte) cCh);
							} else if (cCh == 123) {
								// A { } block is copied raw into a PdfString, with nested braces
								// counted and the outer braces left out; if no closing brace
								// matches, the loop stops at the end of buf.
								int fcbLvl = 0;
								while (sCh < buf.length && (buf[sCh] != 125 || fcbLvl != 0)) {
									largeBA.append(buf[sCh]);
									if (buf[sCh] == 123) {
										fcbLvl++;
									} else if (buf[sCh] == 125) {
										fcbLvl--;
									}
									sCh++;
								}
								sCh++;
								objectStack.push(new PdfString(largeBA.toByteArray()));
							}
							// With nothing open, a finished integer waits for a possible reference
							// and, without KEEP_DICTIONARIES, a dictionary waits for a possible
							// stream keyword; any other finished object ends the call.
							if (intStack.size != 0 || objectStack.size <= 0)
								continue;
							PdfObject pdfo = objectStack.peek();
							if (((flags & KEEP_DICTIONARIES) == 0 || !(pdfo instanceof PdfDictionary))
									&& (pdfo instanceof PdfInteger || pdfo instanceof PdfDictionary))
								continue;
						}
					}
				}

				// The call ends when ALLOW_UNTERMINATED has something to return, outside content
				// mode, at the end of data, or once an operator has been found; in content mode
				// without an operator the operands are kept and reading goes on.
				largeBA.reset();
				if ((flags & ALLOW_UNTERMINATED) != 0 && objectStack.size > 0 || (flags & CONTENT_MODE) == 0 || sCh >= eod || ci != null) {
					// cursor[0] is updated only on these normal returns; a swallowed error leaves
					// it unchanged.
					cursor[0] = sCh;
					// Operands are copied in stack order, so for 1 0 0 1 5 5 cm operand 0 is the
					// first 1.
					if (ci != null) {
						int s = objectStack.size;
						ContentOperation co = ctx.operation;
						co.setOperator(ci);
						co.setCount(s);
						for (int i = 0; i < s; i++)
							co.setOperand(i, objectStack.get(i));
						return co;
					}
					if (objectStack.size > 0) {
						if ((flags & RETURN_ARRAY) != 0) {
							PdfArray out = new PdfArray();
							int s = objectStack.size;
							for (int i = 0; i < s; i++)
								out.add(objectStack.get(i));
							return out;
						}
						// Without RETURN_ARRAY only the bottom object is returned, and null when
						// nothing was parsed.
						return objectStack.get(0);
					}
					return null;
				}
			}

		} catch (Exception e) {
			// Parse and I/O errors, including those thrown above, become a null return; anything
			// else, such as a failed cast or the no-progress abort, is printed and rethrown as
			// PdfParseException.
			if (!(e instanceof PdfParseException) && !(e instanceof IOException)) {
				e.printStackTrace();
				throw new PdfParseException(e.getMessage());
			} else {
				return null;
			}
		}
	}

	/**
	 * True for backslash, (, < and /.
	 */
	private static boolean isEscapeStart(byte ch) {
		return (ch == 92 || ch == 40 || ch == 60 || ch == 47);
	}

	/**
	 * Matches the eight bytes ( ) [ ] < > / and {; } is not among them.
	 */
	private static boolean isDelimiter(byte ch) {
		return (ch == 40 || ch == 41 || ch == 91 || ch == 93 || ch == 60 || ch == 62 || ch == 47 || ch == 123);
	}

	/**
	 * Only space, tab, CR and LF; this is narrower than the CharClass whitespace, which also
	 * covers NUL, vertical tab and form feed.
	 */
	private static boolean isWhitespace(byte ch) {
		return (ch == 32 || ch == 9 || ch == 13 || ch == 10);
	}

	static final byte NO_BYTE = -1;

	/**
	 * Applies the stream's Filter chain in order, replacing the stream's bytes with each stage's
	 * output, and returns a bit set of the FILTER_ constants applied. The chain stops at the first
	 * unknown filter or at an exception, which is logged rather than thrown.
	 */
	public static int decodeFilters(PdfStream pdfs) {

		PdfDictionary pdfd = pdfs.getDictionary();
		int rc = 0;
		PdfObject encodeObj = pdfd.get(PdfName.FILTER);
		PdfObject decodeObj = pdfd.get(PdfName.DECODEPARMS);
		// Without a Filter nothing is decoded and 0 is returned.
		if (encodeObj == null) {
			if (decodeStreamDebug.isEnabled(20))
				try {
					PrintWriter pw = Debug.getExternalFileWriter(
							"NonDecompressed_PdfStream-type-" + pdfs.getStreamType(),
							"txt");
					pw.write(new String(pdfs.getByteArray()));
					pw.close();
				} catch (Exception e) {
					decodeStreamDebug.exception(e);
				}
			return rc;
		}
		// A single name is wrapped in a one-element array, and its parameters likewise, so the
		// loop below handles only one shape.
		if (encodeObj instanceof PdfName) {
			encodeObj = new PdfArray(encodeObj);
			if (decodeObj != null)
				decodeObj = new PdfArray(decodeObj);
		}
		int len = ((PdfArray) encodeObj).getSize();
		int i = 0;
		try {
			for (; i < len; i++) {
				PdfName method = (PdfName) ((PdfArray) encodeObj).get(i);
				// Each stage reads the current bytes before reset clears the stream, then writes
				// its output into the stream.
				byte[] pa = pdfs.getByteArray();
				if (method.equals(PdfName.FLATEDECODE) || method.equals(PdfName.FL)) {
					int Predictor_int = 1;
					int Columns = 1;
					int Colors = 1;
					int BitsPerComponent = 8;

					PredictorEnum Predictor = PredictorEnum.NONE;
					// Parameters come from DecodeParms entry i; a null entry keeps the defaults of
					// no predictor, 1 column, 1 colour and 8 bits per component.
					if (decodeObj != null && !(((PdfArray) decodeObj).get(i) instanceof PdfNull)) {
						PdfDictionary decode_parms = (PdfDictionary) ((PdfArray) decodeObj).get(i);
						if (decode_parms.hasKey(PdfName.PREDICTOR))
							Predictor_int = ((PdfInteger) decode_parms.get(PdfName.PREDICTOR)).getValue();
						// Predictor 2 maps to the TIFF predictor and 10 to 15 to the PNG
						// predictors; any other value is treated as none.
						switch (Predictor_int) {
						case 1:
							Predictor = PredictorEnum.NONE;
							break;
						case 2:
							Predictor = PredictorEnum.TIFFHORIZ;
							break;
						case 10:
							Predictor = PredictorEnum.PNGNONE;
							break;
						case 11:
							Predictor = PredictorEnum.PNGSUB;
							break;
						case 12:
							Predictor = PredictorEnum.PNGUP;
							break;
						case 13:
							Predictor = PredictorEnum.PNGAVG;
							break;
						case 14:
							Predictor = PredictorEnum.PNGPAETH;
							break;
						case 15:
							Predictor = PredictorEnum.PNGOPT;
							break;
						default:
							Predictor = PredictorEnum.NONE;
							break;
						}
						if (decode_parms.hasKey(PdfName.COLUMNS))
							Columns = ((PdfInteger) decode_parms.get(PdfName.COLUMNS)).getValue();
						if (decode_parms.hasKey(PdfName.BITSPERCOMPONENT))
							BitsPerComponent = ((PdfInteger) decode_parms.get(PdfName.BITSPERCOMPONENT)).getValue();
						if (decode_parms.hasKey(PdfName.COLORS)) {
							Colors = ((PdfInteger) decode_parms.get(PdfName.COLORS)).getValue();
						}
					}
					pdfs.reset();
					FlateFilter ff = new FlateFilter();
					DataFilterParm filter = new DataFilterParm();
					filter.setColumns(Columns);
					filter.setPredictor(Predictor);
					filter.setBitsPerComponent(BitsPerComponent);
					filter.setColors(Colors);
					filter.setPredictorPresent(true);
					FlateCompressionParm parm = new FlateCompressionParm();
					parm.setFilter(filter);
					ff.setParm(parm);
					ff.decode(pa, pdfs.getStream());
					rc |= FILTER_FLATE;
					continue;
				}
				if (method.equals(PdfName.LZWDECODE) || method.equals(PdfName.LZW)) {
					pdfs.reset();
					(new LzwFilter()).decode(pa, pdfs.getStream());
					rc |= FILTER_LZW;
					continue;
				}
				if (method.equals(PdfName.DCTDECODEFILTER)) {
					pdfs.reset();
					(new DctFilter()).decode(pa, pdfs.getStream());
					rc |= FILTER_DCT;
					continue;
				}
				if (method.equals(PdfName.RUNLENGTHDECODE) || method.equals(PdfName.RL)) {
					pdfs.reset();
					(new RunLengthFilter()).decode(pa, pdfs.getStream());
					rc |= FILTER_RUNLENGTH;
					continue;
				}
				// CCITT parameters come from DecodeParms, either a dictionary or entry i of an
				// array; missing Columns and Rows fall back to the stream's Width and Height.
				if (method.equals(PdfName.CCITTFAXDECODE) || method.equals(PdfName.CCF)) {
					int K = 0;
					int Columns = 0;
					int Rows = 0;
					BitReader br = new BitReader(pa, 0, pa.length);
					BitWriter bw = new BitWriter(1000);
					if (pdfd.hasKey(PdfName.DECODEPARMS)) {
						PdfObject params = pdfd.get(PdfName.DECODEPARMS);
						if (params instanceof PdfArray)
							params = ((PdfArray) params).get(i);
						if (params instanceof PdfDictionary) {
							PdfDictionary pdfd2 = (PdfDictionary) params;
							if (pdfd2.hasKey(PdfName.K))
								K = ((PdfInteger) pdfd2.get(PdfName.K)).getValue();
							if (pdfd2.hasKey(PdfName.COLUMNS))
								Columns = ((PdfInteger) pdfd2.get(PdfName.COLUMNS)).getValue();
							if (pdfd2.hasKey(PdfName.ROWS))
								Rows = ((PdfInteger) pdfd2.get(PdfName.ROWS)).getValue();
						}
					}
					if (Columns == 0)
						Columns = ((PdfInteger) pdfd.get(PdfName.WIDTH)).getValue();
					if (Rows == 0)
						Rows = ((PdfInteger) pdfd.get(PdfName.HEIGHT)).getValue();
					ImageCompressor dc2;
					// K > 0 selects Group32D, K < 0 selects Group4, and K = 0 selects Group31D.
					if (K > 0) {
						dc2 = new Group32D();
					} else if (K < 0) {
						dc2 = new Group4();
					} else {
						dc2 = new Group31D();
					}
					// The row width in bytes rounds the bits up; for example 1700 columns give
					// (1700 + 7) / 8 = 213 bytes.
					dc2.decompress(br, bw, Columns, Rows, (Columns + 7) / 8, null);
					pdfs.reset();
					pdfs.getStream().write(bw.getBufferReference());
					rc |= FILTER_CCITT;
					continue;
				}
				if (method.equals(PdfName.ASCII85DECODE) || method.equals(PdfName.A85)) {
					pdfs.reset();
					(new Ascii85Filter()).decode(pa, pdfs.getStream());
					rc |= FILTER_ASCII85;
					continue;
				}
				if (method.equals(PdfName.ASCIIHEXDECODE) || method.equals(PdfName.AHX)) {
					pdfs.reset();
					(new AsciiHexFilter()).decode(pa, pdfs.getStream());
					rc |= FILTER_ASCIIHEX;
					continue;
				}
				// JBIG2 globals are taken only when DecodeParms itself is a stream, which is first
				// decoded through its own filters.
				if (method.equals(PdfName.JBIG2DECODE)) {
					pdfs.reset();
					Jbig2Filter filter = new Jbig2Filter();
					if (decodeObj instanceof PdfStream) {
						decodeFilters((PdfStream) decodeObj);
						filter.setGlobals(((PdfStream) decodeObj).getByteArray());
					}
					filter.decode(pa, pdfs.getStream());
					rc |= FILTER_JBIG2;
					continue;
				}
				if (method.equals(PdfName.JPXDECODEFILTER)) {
					pdfs.reset();
					new JpxFilter().decode(pa, pdfs.getStream());
					rc |= FILTER_JPX;
					continue;
				}
				// An unrecognised filter stops the chain, leaving i at its index.
				break;
			}
		} catch (Exception e) {
			decodeStreamDebug.exception(e);
		}
		// i equals len only when every filter ran, and Filter and DecodeParms are then removed.
		if (i == len) {
			pdfd.removeKey(PdfName.FILTER);
			pdfd.removeKey(PdfName.DECODEPARMS);
		} else {
			List filterList = ((PdfArray) encodeObj).getList();
			List parmList = null;
			if (decodeObj != null)
				parmList = ((PdfArray) decodeObj).getList();
			// drop the filters that have already been applied
			for (int j = 0; j < i; j++) {
				// For example, a chain of A85, Flate and LZW that fails at LZW leaves i = 2, so
				// two entries are removed and LZW remains.
				filterList.remove(0);
				if (parmList != null)
					parmList.remove(0);
			}
		}
		// At debug level 20 the decoded bytes are written to a file named after the stream type.
		if (decodeStreamDebug.isEnabled(20)) {
			OutputStream os = null;
			try {
				os = Debug.getExternalFileStream("PdfStream-type-" + pdfs.getStreamType(), "txt");
				pdfs.getStream().writeTo(os);
				os.close();
			} catch (Exception e) {
				decodeStreamDebug.exception(e);
			}
		}
		// For example, ASCII85 followed by Flate returns 1 | 8 = 9.
		return rc;
	}

	/**
	 * Flags for one byte value; CHAR_CLASSES shares one instance among all bytes of the same kind.
	 */
	private static class CharClass {
		/**
		 * Digits 0-9.
		 */
		boolean isNumeric;

		boolean isAlphabetic;

		/**
		 * Letters and digits; these extend a token.
		 */
		boolean isRegular;

		/**
		 * Backslash and the openers ( < and /.
		 */
		boolean isEscaped;

		/**
		 * ( ) [ ] < > / and {.
		 */
		boolean isDelimiter;

		/**
		 * [ { ( < and /.
		 */
		boolean isOpener;

		/**
		 * Space, CR, LF and tab.
		 */
		boolean isBlank;

		/**
		 * The blank bytes plus NUL, vertical tab and form feed.
		 */
		boolean isWhitespace;
	}
}

package com.selverix.d2e.transform.component.pdf.driver;

import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

import java.awt.Color;
import java.io.IOException;

/*
* Writes text to pdf pages, providing a convenient interface for writing
* pages of text.
*/
public class PdfTextWriter {
	/**
	 * Page sizes in points (1/72 inch): US Letter, 612 x 792, and the same page turned on its
	 * side.
	 */
	public static final int[] PORTRAIT_SIZE = { 612, 792 };

	public static final int[] LANDSCAPE_SIZE = { 792, 612 };

	int linesPerPage = 60;

	int wrapWidth = 80;

	int topMargin = 40;

	int leftMargin = 40;

	boolean wordWrap = false;

	int charSpacing = 8;

	int fontSize = 10;

	int leading = 12;

	/**
	 * Resource name of the shared Courier font; every Tf operator written by this class refers to
	 * it.
	 */
	PdfName fontName = new PdfName("F1");

	PdfDictionary resources = new PdfDictionary();

	int[] pageSize;

	int[] fillColor = { 0, 0, 0 };

	int lineLength = 0;

	int lineCount = 0;

	PdfFileReader reader;

	PdfStream contentStream;

	/**
	 * Builds one resources dictionary holding a Type1 Courier font, and every page created later
	 * shares that dictionary.
	 */
	public PdfTextWriter() {
		pageSize = PORTRAIT_SIZE;
		reader = new PdfFileReader();
		PdfDictionary fontDictionary = new PdfDictionary();
		fontDictionary.add(PdfName.TYPE, PdfName.FONT);
		fontDictionary.add(PdfName.SUBTYPE, PdfName.TYPE1);
		fontDictionary.add(PdfName.BASEFONT, new PdfName("Courier"));
		PdfDictionary fontResources = new PdfDictionary();
		resources.add(PdfName.FONT, fontResources);
		fontResources.add(fontName, reader.getReusedObjectEntry(
				fontDictionary).toReference());
	}

	/**
	 * Arrays with fewer than two entries are ignored and the portrait size is kept. A longer array
	 * is kept as given, not copied.
	 */
	public PdfTextWriter(int[] orientation) {
		this();
		if (orientation.length >= 2)
			pageSize = orientation;
	}

	public void setWrapWidth(int width) {
		wrapWidth = width;
	}

	public int getWrapWidth() {
		return wrapWidth;
	}

	public void setLinesPerPage(int depth) {
		linesPerPage = depth;
	}

	public int getLinesPerPage() {
		return linesPerPage;
	}

	public void setTopMargin(int top) {
		topMargin = top;
	}

	public int getTopMargin() {
		return topMargin;
	}

	public void setLeftMargin(int left) {
		leftMargin = left;
	}

	public int getLeftMargin() {
		return leftMargin;
	}

	public void setWordWrap(boolean wrap) {
		wordWrap = wrap;
	}

	public boolean isWordWrap() {
		return wordWrap;
	}

	public void setCharSpacing(int spacing) {
		charSpacing = spacing;
	}

	public int getCharSpacing() {
		return charSpacing;
	}

	/**
	 * When a page is open, the new size is also written as a Tf operator so later text uses it.
	 * Otherwise it is applied when the next page starts.
	 */
	public void setFontSize(int size) throws IOException {
		fontSize = size;
		if (contentStream == null)
			return;
		contentStream.append(fontName);
		contentStream.append(fontSize);
		contentStream.append(ContentOperator.SET_FONT);
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFillColor(int red, int green, int blue) {
		fillColor[0] = red;
		fillColor[1] = green;
		fillColor[2] = blue;
	}

	public void setFillColor(Color color) {
		fillColor[0] = color.getRed();
		fillColor[1] = color.getGreen();
		fillColor[2] = color.getBlue();
	}

	/**
	 * Affects only later line steps and where later pages place their first line.
	 */
	public void setLeading(int space) throws IOException {
		leading = space;
	}

	public int getLeading() {
		return leading;
	}

	/**
	 * Writes the document to the specified file. This method should be called
	 * only after all pages have been added to the document.
	 */
	public void saveTo(String fileName) throws IOException, PdfParseException {
		reader.writeTo(fileName);
	}

	/**
	 * Stops the reader after use.
	 */
	public void close() throws IOException {
		// Leaves reader null, so any later call that goes through it fails.
		reader.stopReader();
		reader = null;
	}

	/**
	 * Creates a new page and returns a PdfStream object where the content will
	 * be written. If needed a font changes will be added to this content stream
	 * (for example to change sizes).
	 */
	private final PdfStream newPage() throws IOException, PdfParseException {
		PdfDictionary pageDictionary = new PdfDictionary();
		PdfArray pageBox = new PdfArray();
		pageBox.add(new PdfInteger(0));
		pageBox.add(new PdfInteger(0));
		pageBox.add(new PdfInteger(pageSize[0]));
		pageBox.add(new PdfInteger(pageSize[1]));
		pageDictionary.add(PdfName.MEDIABOX, pageBox);
		pageDictionary.add(PdfName.TYPE, PdfName.PAGE);
		pageDictionary.add(PdfName.RESOURCES, resources);
		PdfStream newStream = new PdfStream();
		pageDictionary.add(PdfName.CONTENTS, new PdfArray(reader
				.getReusedObjectEntry(newStream).toReference()));
		reader.appendPage(pageDictionary);
		newStream.append(ContentOperator.BEGIN_TEXT);
		newStream.append(1);
		newStream.append(0);
		newStream.append(0);
		newStream.append(1);
		newStream.append(leftMargin);
		// The first baseline sits one leading below the top margin. With the defaults this is 792
		// - 40 - 12 = 740.
		newStream.append(pageSize[1] - topMargin - leading);
		newStream.append(ContentOperator.SET_TEXT_MATRIX);
		// Colour components are kept as 0-255 and scaled to the 0-1 range the rg operator takes.
		newStream.append(((double) fillColor[0]) / 255.0);
		newStream.append(((double) fillColor[1]) / 255.0);
		newStream.append(((double) fillColor[2]) / 255.0);
		newStream.append(ContentOperator.SET_RGB_FILL);
		newStream.append(fontName);
		newStream.append(fontSize);
		newStream.append(ContentOperator.SET_FONT);
		return newStream;
	}

	/**
	 * Writes a string of text. This method begins a new line when a new line
	 * character is encountered. New pages will also be created as needed. If
	 * wordWrap is true, lines longer than wrapWidth are split, at a space or
	 * hyphen where possible. Tab characters are expanded to spaces using tab
	 * stops of 8.
	 * 
	 * @param text
	 *            Text to write.
	 * @exception IOException
	 *                If text can't be written.
	 * @see #setWordWrap
	 * @see #isWordWrap
	 */
	public void writeText(String text) throws IOException, PdfParseException {
		// A page is opened on the first call, so nothing is written for an empty writer.
		if ((contentStream == null) || (lineCount > linesPerPage))
			contentStream = newPage();
		// Tabs are expanded from the current column, so tab stops stay aligned when this text
		// continues an unfinished line.
		if (text.indexOf('\t') >= 0)
			text = expandTabs(text, lineLength);
		int begin = 0;
		int length = text.length();
		for (int pos = 0; pos < length; ++pos) {
			if (text.charAt(pos) == '\n') {
				writeLine(text.substring(begin, pos));
				newLine();
				while (text.charAt(pos) == ' ')
					++pos;
				begin = pos + 1;
				// Skip a carriage return that follows the newline character.
				if ((pos + 1 < length) && (text.charAt(pos + 1) == '\r'))
					begin = ++pos + 1;
			} else if (wordWrap && ((pos - begin + 1 + lineLength) > wrapWidth)) {
				// Scan back for white space or a hyphen.
				while ((pos > begin) && (text.charAt(pos) != ' ')
						&& (text.charAt(pos) != '-'))
					--pos;
				while ((pos > begin) && (text.charAt(pos) == ' '))
					--pos;
				// Keeps the hyphen or the last non-space character on this line. If the line
				// already holds text, a break at begin moves the whole word to the next line.
				if (pos > begin)
					++pos;
				else if (lineLength == 0) {
					// Didn't find a place to split the line. Just split it at
					// the line
					// length.
					pos = begin + wrapWidth - lineLength;
					// Look ahead for a nice place to split the line.
					while ((pos < wrapWidth) && (text.charAt(pos) != ' ')
							&& (text.charAt(pos) != '-'))
						++pos;
				}
				writeLine(text.substring(begin, pos));
				newLine();
				// Spaces at the start of the wrapped remainder are dropped, and its first character
				// is checked again, as it may be a newline.
				while ((pos < length) && (text.charAt(pos) == ' '))
					++pos;
				begin = pos--;
			}
		}
		// Text after the last newline stays on the current line, and lineLength keeps its count so
		// the next call continues that line.
		if (begin < length)
			writeLine(text.substring(begin, length));
	}

	/**
	 * Td moves relative to the start of the line, which Tj does not advance. The start is
	 * therefore moved by the text width, with Courier glyphs 0.6 em wide: five characters at size
	 * 10 move 30 units.
	 */
	private final void writeLine(String line) throws IOException {
		lineLength += line.length();
		contentStream.append(new PdfString(line));
		contentStream.append(ContentOperator.SHOW_TEXT);
		contentStream.append(fontSize * 0.6 * line.length());
		contentStream.append(0);
		contentStream.append(ContentOperator.MOVE_TEXT);
	}

	/**
	 * Steps down one leading. If the page is still open, it then moves back left by the width of
	 * the whole line to return to the left margin. At linesPerPage lines the page is ended and a new
	 * one begins at the top. lineLength is reset in both cases.
	 */
	private final void newLine() throws IOException, PdfParseException {
		contentStream.append(0);
		contentStream.append(0 - leading);
		contentStream.append(ContentOperator.MOVE_TEXT);
		++lineCount;
		// Check if we've reached the end of the page.
		if (lineCount >= linesPerPage) {
			endContent();
			contentStream = newPage();
			lineCount = 0;
		} else {
			contentStream.append(0.0 - ((double) (lineLength * fontSize) * 0.6));
			contentStream.append(0);
			contentStream.append(ContentOperator.MOVE_TEXT);
		}
		lineLength = 0;
	}

	/**
	 * Finish the content stream. This method is called at the end of each
	 * page and when there is no more text to be written.
	 * 
	 * @exception IOException
	 *                If the content stream can't be finished.
	 */
	public void endContent() throws IOException {
		contentStream.append(ContentOperator.END_TEXT);
	}

	/**
	 * Helper method. Expands any tabs to spaces, using tab stops of 8.
	 */
	private final String expandTabs(String text, int begin) {
		StringBuffer buffer = new StringBuffer(text);
		int column = begin;
		int i = 0;
		while (i < buffer.length()) {
			// Reset the line if a newline character is encountered.
			if (buffer.charAt(i) == '\n') {
				++i;
				column = 0;
				continue;
			}
			if (buffer.charAt(i) == '\t') {
				char spaces[] = new char[8 - (column % 8)];
				for (int j = 0; j < spaces.length; ++j)
					spaces[j] = ' ';
				buffer.replace(i, i + 1, new String(spaces));
				i += spaces.length;
				column += spaces.length;
			} else {
				++i;
				++column;
			}
		}
		return buffer.toString();
	}

	public PdfFileReader getReader() {
		return reader;
	}

	public int getPageCount() throws IOException, PdfParseException {
		return reader.getPageCount();
	}
}

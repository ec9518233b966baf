/*
 * Draws a password-style field value as a row of asterisks with the same length as the text,
 * followed by the show-text operator. String text can be shifted first for centred or right
 * justification, measured on the asterisk string.
 */
package com.selverix.d2e.transform.component.pdf.driver.form;

import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;

import java.io.IOException;

public abstract class MaskedTextWriter extends TextFieldAppearance {
	public static void drawText(PdfStream stream, Object text,
			double fontHeight, double fieldWidth, int justify, int combWidths[])
			throws IOException {
		// A byte array is masked in place, so the caller's array is overwritten, and no
		// justification offset is applied.
		if (text instanceof byte[]) {
			byte value[] = (byte[]) text;
			for (int i = 0; i < value.length; ++i)
				value[i] = '*';
			stream.append(new PdfString(value, true));
		} else {
			String fakeText;
			byte faker[] = new byte[((String) text).length()];
			for (int i = 0; i < faker.length; ++i)
				faker[i] = '*';
			fakeText = new String(faker);
			// justify 1 centers and any other nonzero value aligns right: a field 100 wide with
			// text measuring 40 moves 30 or 60.
			if (justify != 0) {
				double tWidth = fieldWidth
						- measureText(fakeText, combWidths, fontHeight);
				stream.append((justify == 1) ? (tWidth / 2) : tWidth);
				stream.append(0);
				stream.append(ContentOperator.MOVE_TEXT);
			}
			stream.append(new PdfString(fakeText));
		}
		stream.append(ContentOperator.SHOW_TEXT);
	}
}

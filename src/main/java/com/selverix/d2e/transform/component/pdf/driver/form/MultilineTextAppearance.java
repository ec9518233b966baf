/*
 * Lays out text over several lines within a given width and writes the PDF text operators for each
 * line into an appearance stream. split breaks the value into paragraphs at carriage returns and
 * each paragraph into words at spaces. Lines are then filled greedily by measured word widths, and
 * a single word too wide for a line is cut by characters, with its tail carried to the next line.
 * Byte values go unchanged to TextFieldAppearance.drawText for single-line drawing.
 */
package com.selverix.d2e.transform.component.pdf.driver.form;

import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;

import java.io.IOException;
import java.util.ArrayList;

public abstract class MultilineTextAppearance extends TextFieldAppearance {
	public static void drawText(PdfStream appearance, Object value, double size, double width, int alignment, int[] w) throws IOException {
		if(value instanceof byte[]) {
			TextFieldAppearance.drawText(appearance, value, size, width, alignment, w);
			return;
		}
		// Each NEXT_LINE then steps down 1.15 times the font size, so size 10 gives a leading of
		// 11.5.
		appearance.append(size*1.15);
		appearance.append(ContentOperator.SET_TEXT_LEADING);
		String[] s = MultilineTextAppearance.split((String)value, "\r");
		double space = measureText(" ", w, size);
		double[] wd = null;
		for(int j=0;j<s.length;j++) {
			String[] ss = split(s[j], " ");
			// An empty paragraph has no words, so it is only a line step.
			if(ss.length == 0)
				appearance.append(ContentOperator.NEXT_LINE);
			wd = new double[ss.length];
			for(int i=0;i<wd.length;i++)
				wd[i] = measureText(ss[i], w, size);
			double wr;
			for(int i=0;i<ss.length;) {
				double wl = 0;
				int last = i;
				int count = 0;
				String remainder = null;
				double remainWidth = 0;
				// Adds words, each with its trailing space, until the line reaches width or the
				// paragraph ends; with width 100, word widths 40, 30 and 50 and a space of 5, wl
				// runs 45, 80, 135, the third word is dropped again and the line shows two words
				// with wl 85.
				do {
					wl += wd[i++]+space;
					count++;
				} while(i<wd.length
						&& wl < width);
				if(count > 1 && i < wd.length) {
					wl -= wd[--i]+space;
				}
				else if(i == ss.length && wl > width) {
					if(count == 1) {
						// A lone over-wide word loses characters from its end until it fits,
						// always keeping at least its first one; the cut tail and its summed width
						// are put back so the next line starts with it.
						for(int p=ss[last].length()-1;p>0;p--) {
							char c = ss[last].charAt(p);
							wr = (double)w[c]*size/1000.0;
							wl -= wr;
							remainWidth += wr;
							if(wl < width) {
								remainder = ss[last].substring(p);
								ss[last] = ss[last].substring(0,p);
								break;
							}
						}
					}
					else {
						wl -= wd[--i];
					}
				}
				else if(count == 1 && wl > width) {
					for(int p=ss[last].length()-1;p>0;p--) {
						char c = ss[last].charAt(p);
						wr = (double)w[c]*size/1000.0;
						wl -= wr;
						remainWidth += wr;
						if(wl < width) {
							remainder = ss[last].substring(p);
							ss[last] = ss[last].substring(0,p);
							break;
						}
					}
				}
				wr = 0;
				// Alignment 2 shifts the line right by the spare width, 15 for wl 85 in width 100,
				// and the matching move after the words returns to the left edge.
				if(alignment == 2) {
					wr = width-wl;
				}
				// center horizontally in field area
				else if(alignment == 1) {
					wr = width-wl;
					wr /= 2;
				}
				if(alignment != 0) {
					appearance.append(wr);
					appearance.append(0);
					appearance.append(ContentOperator.MOVE_TEXT);
				}
				for(int p = last;p<i;p++) {
					appearance.append(new PdfString(ss[p]+" "));
					appearance.append(ContentOperator.SHOW_TEXT);
				}
				if(alignment != 0) {
					appearance.append(0-wr);
					appearance.append(0);
					appearance.append(ContentOperator.MOVE_TEXT);
				}
				appearance.append(ContentOperator.NEXT_LINE);
				if(remainder != null) {
					ss[--i] = remainder;
					wd[i] = remainWidth;
				}
			}
		}
	}
	
	
	public static String[] split(String value, String separator) {
		ArrayList v = new ArrayList();
		int pos = 0;
		int endPos = pos;
		// Empty pieces between adjacent separators are kept but a trailing one is not, so "a  b"
		// split on a space gives "a", "" and "b", and an empty value gives an empty array.
		while (endPos < value.length()) {
			endPos = value.indexOf(separator, pos);
			if (endPos < 0)
			{
				break;
			}
			v.add(value.substring(pos, endPos));
			pos = ++endPos;
		}
		if(pos < value.length()) {
			v.add(value.substring(pos, value.length()));
		}
		String[] ret = new String[v.size()];
		for (int i = 0; i < ret.length; i++)
		{
			ret[i] = (String)v.get(i);
		}
		return ret;
	}
}

/*
 * Rebuilds the normal appearance stream of a text field widget so it shows a new value, and stores
 * that value in the field's V entry. skipAppearance finds the default appearance string on the
 * widget, its ancestors or the form, and takes the font and size from its Tf operation. It then
 * makes sure the font is listed in the stream's resources and encodes the value for that font.
 * Finally it writes a marked text block, choosing multiline, MaskedTextWriter, user-defined-font
 * or single-line drawing from the field flags and reader state; drawText is the single-line case.
 */
package com.selverix.d2e.transform.component.pdf.driver.form;

import com.selverix.d2e.transform.common.afm.AfmReader;
import com.selverix.d2e.transform.component.pdf.common.ContentOperation;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.common.FontEncodingTables;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfNumber;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfReal;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.common.font.EncodingScheme;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.d2e.transform.component.pdf.driver.PdfParserUtilities;
import com.selverix.d2e.transform.component.pdf.driver.XrefEntry;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

import java.io.IOException;
import java.util.ArrayList;

public abstract class TextFieldAppearance extends WidgetAppearance {
	public static void skipAppearance(PdfDictionary annot, Object value, PdfFileReader fileReader) throws IOException, PdfParseException {
		// MaxLen cuts the value's text, so "abcdef" with MaxLen 4 becomes "abcd".
		if(annot.hasKey(PdfName.MAXLEN)) {
			int maxLen = ((PdfInteger)annot.get(PdfName.MAXLEN)).getValue();
			value = value.toString().substring(0,Math.min(value.toString().length(), maxLen));
		}
		PdfArray rect = (PdfArray)fileReader.getObjectData(annot.get(PdfName.RECT));
		// The box has its origin at zero and the widget rectangle's width and height; Rect [10 20
		// 110 44] gives [0 0 100 24].
		PdfArray bbox = new PdfArray();
		bbox.add(new PdfInteger(0));
		bbox.add(new PdfInteger(0));
		bbox.add(new PdfReal(((PdfNumber)rect.get(2)).doubleValue()-((PdfNumber)rect.get(0)).doubleValue()));
		bbox.add(new PdfReal(((PdfNumber)rect.get(3)).doubleValue()-((PdfNumber)rect.get(1)).doubleValue()));
		PdfDictionary p;
		PdfStream appearance;
		if(annot.hasKey(PdfName.AP)) {
			p = (PdfDictionary)fileReader.getObjectData(annot.get(PdfName.AP));
			appearance = (PdfStream)fileReader.getObjectData((IndirectReference)p.get(PdfName.N));			
		}
		else {
			p = new PdfDictionary();
			appearance = new PdfStream();
			appearance.getDictionary().add(PdfName.BBOX, bbox);
			// A new stream gets an object number from the reader, and the new AP dictionary points
			// its N entry at that object.
			XrefEntry entry = fileReader.getReusedObjectEntry(appearance);
			p.add(PdfName.N, new IndirectReference(entry.objectNumber, entry.generation));
			annot.add(PdfName.AP, p);
		}
		PdfString da = (PdfString)annot.get(PdfName.DA);
		PdfName fontA = null;
		PdfNumber sizeA = null;
		// The default appearance is looked up on the widget, then on each ancestor field, then on
		// the AcroForm, and lastly falls back to Helv at size 10, which also fixes fontA and sizeA
		// directly.
		if(da == null) {
			PdfDictionary p1 = annot;
			while(da == null && p1.hasKey(PdfName.PARENT)) {
				p1 = (PdfDictionary)fileReader.getObjectData(p1.get(PdfName.PARENT));
				da = (PdfString)p1.get(PdfName.DA);
			}
		}
		PdfDictionary acroForm;
		if(da == null) {
			acroForm = fileReader.getAcroForm();
			if(acroForm.hasKey(PdfName.DA))
				da = (PdfString)acroForm.get(PdfName.DA);
		}
		if(da == null) {
			fontA = new PdfName("Helv");
			sizeA = new PdfInteger(10);
			da = new PdfString("/Helv 10 Tf 0 g");
		}
		if(fontA == null) {
			// take font and size from the Tf operation of the default appearance
			byte[] daBytes = da.getBytes();
			int[] position = {0};
			ContentOperation operation;
			do {
				// Operations are parsed one at a time from the DA bytes until a Tf is found or the
				// data runs out.
				operation = (ContentOperation)PdfParserUtilities.parseObject(daBytes, position, 1);
			} while(operation != null && !operation.getOperator().equals("Tf"));
			if(operation != null) {
				fontA = (PdfName)operation.getOperand(0);
				sizeA = (PdfNumber)operation.getOperand(1);
			}
		}
		// A Tf size of integer 0 means auto size, and the box height divided by 1.2, minus 1, is
		// used instead, so a height of 24 gives 19.
		boolean autoSize = sizeA instanceof PdfInteger && ((PdfInteger)sizeA).getValue() == 0;
		if(autoSize) {
			sizeA = new PdfReal(((PdfNumber)bbox.get(3)).doubleValue()/1.2-1);
		}
		PdfDictionary appearanceDict = appearance.getDictionary();
		PdfDictionary res;
		int resN = 0;
		if(appearanceDict.hasKey(PdfName.RESOURCES)) {
			if(appearanceDict.hasKey(PdfName.RESOURCES) && appearanceDict.get(PdfName.RESOURCES) instanceof IndirectReference) {
				resN = ((IndirectReference)appearanceDict.get(PdfName.RESOURCES)).getNumber();
			}
			res = (PdfDictionary)fileReader.getObjectData(appearanceDict.get(PdfName.RESOURCES));
		}
		else {
			res = new PdfDictionary();
			appearanceDict.add(PdfName.RESOURCES, res);
		}
		PdfDictionary fontDict;
		if(res.hasKey(PdfName.FONT)) {
			fontDict = (PdfDictionary)fileReader.getObjectData(res.get(PdfName.FONT));
		}
		else {
			fontDict = new PdfDictionary();
			res.add(PdfName.FONT, fontDict);
		}
		// The font is looked up by its resource name; when no object is found, a Type 1 standard
		// font is created, using Helvetica for an unknown name, and stored as a new object.
		IndirectReference fontRef = fileReader.getResourceReference(fontA);
		PdfDictionary font = (PdfDictionary)fileReader.getObjectData(fontRef);
		if(font == null) {
			font = new PdfDictionary();
			font.add(PdfName.TYPE, PdfName.FONT);
			font.add(PdfName.SUBTYPE, PdfName.TYPE1);
			String ft = FontEncodingTables.getStandardName(fontA.toString());
			if(ft == null)
				ft = "Helvetica";
			font.add(PdfName.BASEFONT, PdfName.newSharedInstance(ft));
			int fontN = fileReader.addObjectData(font);
			fontDict.add(fontA, new IndirectReference(fontN));
			// When the Font entry or the resource dictionary is a separate object, the changed
			// dictionary is written back to that object so the new font entry is kept.
			if(res.get(PdfName.FONT) instanceof IndirectReference) {
				fileReader.setObjectData(((IndirectReference)res.get(PdfName.FONT)).getNumber(), fontDict);
			}
			if(resN != 0) {
				fileReader.setObjectData(resN, res);
			}
		}
		else fontDict.add(fontA, fontRef);
		// A Type0 font is treated as Unicode, so the value is encoded as UTF-16BE below and no
		// width table is built for it.
		boolean fontIsUnicode = PdfName.TYPE0.equals(font.get(PdfName.SUBTYPE));
		// A value that is neither text nor bytes, such as a number, is shown as its text.
		if(!(value instanceof byte[]))
			value = value.toString();
		PdfName userDefinedFontName = fileReader.getUserDefinedFont();
		ArrayList userDefinedValue = null;
		// With a user-defined font, the value is translated into a list of pieces, each naming its
		// own font, which are drawn one by one further down.
		if(userDefinedFontName != null) {
			if(!fontDict.hasKey(userDefinedFontName)) {
				fontDict.add(userDefinedFontName, fileReader.getUserDefinedFontReference());
			}
			String newValue = null;
			if(value instanceof byte[])
				newValue = new String((byte[])value);
			else if(value instanceof String) {
				newValue = (String)value;
			}
			else
				newValue = value.toString();
			userDefinedValue = fileReader.translateUserDefinedValue(fontA, newValue);
		}
		else {
			byte[] newValue = null;
			if(fontIsUnicode) {
				if(value instanceof byte[])
					newValue = (byte[])value;
				else if (value instanceof String) {
					newValue = ((String) value).getBytes("UTF-16BE");
				}
				else {
					newValue = value.toString().getBytes("UTF-16BE");
				}
				value = newValue;
			}
		}
		// An existing string V is updated in place, in UTF-16BE with the prefix header flag set
		// when the font is Unicode; any other kind of V is replaced by a new string.
		if(annot.hasKey(PdfName.V)) {
			PdfObject caption = annot.get(PdfName.V);
			if(caption instanceof PdfString) {
				if(value instanceof String) {
					if(fontIsUnicode) {
						((PdfString)caption).setPrefixHeader(true);
						((PdfString)caption).setBytes(((String)value).getBytes("UTF-16BE"));
					}
					else ((PdfString)caption).setBytes(PdfObject.toBytes(value.toString()));
				}
				else if(value instanceof byte[]) {
					((PdfString)caption).setHexBytes((byte[])value, true);
				}
			}
			else
				annot.add(PdfName.V, new PdfString(value.toString()));
		}
		else {
			if(value instanceof byte[]) {
				PdfString caption = new PdfString();
				caption.setPrefixHeader(fontIsUnicode);
				caption.setBytes((byte[])value);
				annot.add(PdfName.V, caption);
			}
			else annot.add(PdfName.V, new PdfString(value.toString()));
		}
		// The old content is cleared and the Filter entry removed so that the content appended
		// below is read as it is written.
		appearance.reset();
		appearance.getDictionary().removeKey(PdfName.FILTER);
		appendFocusAppearance(annot, appearance, fileReader);
		appearance.append(
				PdfObject.toBytes("/Tx BMC "
				+"BT ")
				);
		appearance.append(da.getBytes());
		appearance.append(PdfObject.SPACE);
		// For auto size, a second Tf with the computed size follows the DA text and overrides its
		// size of 0.
		if(autoSize) {
			appearance.append(fontA);
			appearance.append(PdfObject.SPACE);
			appearance.append(sizeA);
			appearance.append(PdfObject.SPACE);
			appearance.append(ContentOperator.SET_FONT);
			appearance.append(PdfObject.SPACE);
		}
		int alignment = 0;
		if(annot.hasKey(PdfName.Q)) {
			alignment = ((PdfInteger)annot.get(PdfName.Q)).getValue();
		}
		int[] w = null;
		// Per-code widths, in thousandths of the font size, are built only for non-Unicode fonts;
		// with a Widths array, codes from FirstChar onward take its entries in order up to the
		// clamped LastChar bound and all others are 0, otherwise the standard font metrics give
		// the widths.
		if(!fontIsUnicode) {
			if(font.hasKey(PdfName.WIDTHS)) {
				int ff0 = 0;
				int ff1 = 255;
				if(font.hasKey(PdfName.FIRSTCHAR)) {
					ff0= ((PdfInteger)font.get(PdfName.FIRSTCHAR)).getValue();
				}
				if(font.hasKey(PdfName.LASTCHAR)) {
					ff1 = ((PdfInteger)font.get(PdfName.LASTCHAR)).getValue();
				}
				ff0 = Math.max(0, Math.min(ff0, 256));
				ff1 = Math.max(ff0, Math.min(ff1, 256));
				w = new int[256];
				int ff = 0;
				int si = 0; 
				for(;ff<ff0;ff++) w[ff] = 0;
				PdfArray tw = (PdfArray)fileReader.getObjectData(font.get(PdfName.WIDTHS));
				for(;ff<ff1;ff++) 
					w[ff] = ((PdfInteger)tw.get(si++)).getValue();
				for(;ff<256;ff++) 
					w[ff] = 0;
			}
			else {
				String ft = FontEncodingTables.getStandardName(font.get(PdfName.BASEFONT).toString());
				w = EncodingScheme.PdfDoc.getCharWidths(AfmReader.getAdobeAfm(ft == null ? "Helvetica" : ft));
			}
		}
		int ff = 0;
		if(annot.hasKey(PdfName.FF)) {
			PdfObject ff0 = annot.get(PdfName.FF);
			if(ff0 instanceof PdfInteger)
				ff = ((PdfInteger)ff0).getValue();
		}
		// Text starts 2 units from the left edge of the box, and the usable width is 2 units less
		// than the box width.
		double boundingWidth = ((PdfNumber)bbox.get(2)).doubleValue()-2;
		appearance.append(2);
		// multiline text starts at the top, other text is centered vertically in field area
		if((ff&(1<<12)) != 0)
			appearance.append(((PdfNumber)bbox.get(3)).doubleValue()-sizeA.doubleValue());
		else appearance.append((((PdfNumber)bbox.get(3)).doubleValue()-sizeA.doubleValue())/2+2);	
		// For single-line text with height 20 and size 10, the baseline sits at (20-10)/2+2 = 7.
		appearance.append(ContentOperator.MOVE_TEXT);
		// In the field flags, 1<<12 is the multiline flag and 1<<13 the password flag of a text
		// field.
		if((ff&(1<<12)) != 0)
			MultilineTextAppearance.drawText(appearance, value, sizeA.doubleValue(), boundingWidth, alignment, w);
		else if((ff&(1<<13)) != 0)
			MaskedTextWriter.drawText(appearance, value, sizeA.doubleValue(), boundingWidth, alignment, w);
		else if(userDefinedValue != null) {
			// Each piece selects its own font at the field size and is shown as a UTF-16BE string.
			for(int i=0,s=userDefinedValue.size();i<s;i++) {
				FieldText item = (FieldText)userDefinedValue.get(i);
				appearance.append(item.getName());
				appearance.append(sizeA);
				appearance.append(ContentOperator.SET_FONT);
				appearance.append(new PdfString(new String(item.getValue()).getBytes("UTF-16BE"), true));
				appearance.append(ContentOperator.SHOW_TEXT);
			}
		}
		else {
			drawText(appearance, value, sizeA.doubleValue(), boundingWidth, alignment, w);
		}
		appearance.append(PdfObject.toBytes(" ET EMC "));
		appendHidden(annot, appearance, fileReader);
		// Length is set after all content has been appended, from the stream's final size.
		appearanceDict.add(PdfName.LENGTH, new PdfInteger(appearance.getStream().size()));
	}
	
	/**
	 * With a String value, an alignment and a width table, the line first moves right by the spare
	 * width, or half of it for alignment 1, so text 38 wide in width 98 moves 60, or 30 when
	 * centered. Otherwise the text is shown at the current position, with byte values written in
	 * their byte form.
	 */
	public static void drawText(PdfStream appearance, Object value, double size, double width, int alignment, int[] w) throws IOException {
		if(value instanceof String && alignment != 0 && w != null) {
			double textLength = measureText((String)value, w, size);
			double shift = width-textLength;
			// center horizontally in field area
			if(alignment == 1)
				shift /= 2;
			appearance.append(shift);
			appearance.append(0);
			appearance.append(ContentOperator.MOVE_TEXT);
			appearance.append(new PdfString((String)value));
		}
		else if(value instanceof String) {
			appearance.append(new PdfString((String)value));
		}
		else {
			appearance.append(new PdfString((byte[])value, true));
		}
		appearance.append(ContentOperator.SHOW_TEXT);
	}
	
}

/*
 * Fits a form XObject into a widget's rectangle by drawing it through the field's normal
 * appearance stream. When value is not a PdfStream nothing happens. Otherwise the existing N
 * stream is reused or a new one is built and registered, value is added to its XObject resources
 * under the name FORM, and operators are appended that scale the form down when it is too big and
 * center it. Last, bit 1 of Ff is set, the field flag the PDF standard defines as read-only.
 */
package com.selverix.d2e.transform.component.pdf.driver.form;

import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.common.PdfReal;
import com.selverix.d2e.transform.component.pdf.common.IndirectReference;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfNumber;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.d2e.transform.component.pdf.driver.PdfParserUtilities;
import com.selverix.d2e.transform.component.pdf.driver.XrefEntry;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

import java.io.IOException;

public abstract class AppearanceFitter extends WidgetAppearance {
	public static void skipAppearance(PdfDictionary field, Object value,
			PdfFileReader reader) throws IOException, PdfParseException {
		if (!(value instanceof PdfStream))
			return;
		PdfArray rect = (PdfArray) reader.getObjectData(field
				.get(PdfName.RECT));
		PdfArray bbox = new PdfArray();
		bbox.add(new PdfInteger(0));
		bbox.add(new PdfInteger(0));
		// Width and height come from Rect as [llx lly urx ury], so a Rect of [50 600 250 700]
		// gives w 200 and h 100.
		double w = ((PdfNumber) rect.get(2)).doubleValue()
				- ((PdfNumber) rect.get(0)).doubleValue();
		double h = ((PdfNumber) rect.get(3)).doubleValue()
				- ((PdfNumber) rect.get(1)).doubleValue();

		bbox.add(new PdfReal(w));
		bbox.add(new PdfReal(h));
		PdfStream apStream;
		if (field.hasKey(PdfName.AP)) {
			PdfDictionary apDict = (PdfDictionary) reader.getObjectData(field
					.get(PdfName.AP));
			// An existing N entry must be an indirect reference to a stream, or this cast fails.
			apStream = (PdfStream) reader
					.getObjectData((IndirectReference) apDict.get(PdfName.N));
			apDict.removeKey(PdfName.D);
			apDict.removeKey(PdfName.P);
		} else {
			PdfDictionary apDict = new PdfDictionary();
			apStream = new PdfStream();
			// A new appearance stream gets a BBox starting at the origin with the Rect's size,
			// matching the coordinates the fitted form is placed in below.
			apStream.getDictionary().add(PdfName.BBOX, bbox);
			XrefEntry apStreamEntry = reader.getReusedObjectEntry(apStream);
			apDict.add(PdfName.N, apStreamEntry.toReference());
			field.add(PdfName.AP, apDict);
		}
		// Filters are decoded before any operator is appended, so the new content joins plain
		// content and not encoded data.
		PdfParserUtilities.decodeFilters(apStream);
		apStream.reset();
		PdfDictionary res = (PdfDictionary) reader.getObjectData(apStream
				.getDictionary().get(PdfName.RESOURCES));
		// A missing Resources or XObject dictionary is created and attached, so the name FORM used
		// by the Do operator below always has an entry.
		if (res == null) {
			res = new PdfDictionary();
			apStream.getDictionary().add(PdfName.RESOURCES, res);
		}
		PdfDictionary xobj = (PdfDictionary) reader.getObjectData(res
				.get(PdfName.XOBJECT));
		if (xobj == null) {
			xobj = new PdfDictionary();
			res.add(PdfName.XOBJECT, xobj);
		}
		XrefEntry formEntry = reader.getReusedObjectEntry((PdfStream) value);
		xobj.add(PdfName.FORM, formEntry.toReference());
		PdfArray vBox = (PdfArray) reader
				.getObjectData(((PdfStream) value).getDictionary().get(
						PdfName.BBOX));
		double vw = ((PdfNumber) vBox.get(2)).doubleValue()
				- ((PdfNumber) vBox.get(0)).doubleValue();
		double vh = ((PdfNumber) vBox.get(3)).doubleValue()
				- ((PdfNumber) vBox.get(1)).doubleValue();
		double scale = 1;
		// The scale only ever shrinks. A 400 by 100 form in a 200 by 100 Rect gets min(100/100,
		// 200/400) = 0.5, then offsets (200 - 200)/2 = 0 and (100 - 50)/2 = 25.
		if ((vh > h) || (vw > w))
			scale = Math.min(h / vh, w / vw);
		// The save and restore pair keeps the scaling matrix from reaching any content appended
		// after this.
		apStream.append(ContentOperator.SAVE_STATE);
		apStream.append(scale);
		apStream.append(0);
		apStream.append(0);
		apStream.append(scale);
		apStream.append((w - (scale * vw)) / 2);
		apStream.append((h - (scale * vh)) / 2);
		apStream.append(ContentOperator.CONCAT_MATRIX);
		apStream.append(PdfName.FORM);
		apStream.append(ContentOperator.DO_XOBJECT);
		apStream.append(ContentOperator.RESTORE_STATE);
		// Existing flags are kept and only the lowest bit is added; a present Ff has to be a
		// PdfInteger.
		int flags = 0;
		if (field.hasKey(PdfName.FF))
			flags = ((PdfInteger) field.get(PdfName.FF)).getValue();
		field.add(PdfName.FF, new PdfInteger(flags | 1));
	}
}

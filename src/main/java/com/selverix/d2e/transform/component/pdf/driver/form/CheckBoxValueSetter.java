/*
 * Sets a check box's AS and V to one of the states named in its normal appearance dictionary.
 * Boolean values are mapped to the usual on and off state names first; any other value, or a
 * Boolean with no matching state, is looked up by its text among the state keys. When no state
 * matches, the field is left as it was.
 */
package com.selverix.d2e.transform.component.pdf.driver.form;

import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

import java.io.IOException;
import java.util.Enumeration;

public abstract class CheckBoxValueSetter extends WidgetAppearance {
	public static final PdfName yesState = new PdfName("Yes");

	public static final PdfName onState = new PdfName("On");

	public static final PdfName noState = new PdfName("No");

	public static final PdfName offState = new PdfName("Off");

	public static void skipAppearance(PdfDictionary field, Object value,
			PdfFileReader reader) throws IOException, PdfParseException {
		boolean done = false;
		// The field must have an AP dictionary with an N dictionary, or these casts and lookups
		// fail.
		PdfDictionary ap = (PdfDictionary) reader.getObjectData(field
				.get(PdfName.AP));
		PdfDictionary normalStates = (PdfDictionary) reader.getObjectData(ap
				.get(PdfName.N));
		// True tries Yes and then On; false tries No and then Off.
		if (value instanceof Boolean) {
			if (((Boolean) value).booleanValue()) {
				if (normalStates.hasKey(yesState)) {
					field.add(PdfName.AS, yesState);
					done = true;
				} else if (normalStates.hasKey(onState)) {
					field.add(PdfName.AS, onState);
					done = true;
				}
			} else {
				if (normalStates.hasKey(noState)) {
					field.add(PdfName.AS, noState);
					done = true;
				} else if (normalStates.hasKey(offState)) {
					field.add(PdfName.AS, offState);
					done = true;
				}
			}
			if (done) {
				field.add(PdfName.V, field.get(PdfName.AS));
				return;
			}
		}
		// Reached by non-Boolean values and by a Boolean whose state names are all absent, so true
		// is then looked up as the text "true".
		String name = value.toString();
		Enumeration keys = normalStates.keys();
		while (!done && keys.hasMoreElements()) {
			if (((PdfName) keys.nextElement()).equals(name))
				done = true;
		}
		// V is set to the same name as AS, so both always agree after a match.
		if (done) {
			field.add(PdfName.AS, new PdfName(name));
			field.add(PdfName.V, field.get(PdfName.AS));
		}
	}
}

/*
 * Moves a radio group's selection to the button state named by value. A field without Kids is
 * handled like a check box, by finding a matching key in its own normal appearance dictionary.
 * With Kids, one loop turns off the kid that shows the previous value and turns on the kid that
 * has a state matching value, setting V and AS on the parent; it stops once both are done.
 */
package com.selverix.d2e.transform.component.pdf.driver.form;

import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

import java.io.IOException;
import java.util.Enumeration;

public abstract class RadioGroupValueSetter extends WidgetAppearance {
	/**
	 * V, when present, must be a name; a missing V is taken as Off. If it already equals value,
	 * nothing changes.
	 */
	public static void skipAppearance(PdfDictionary field, Object value,
			PdfFileReader reader) throws IOException, PdfParseException {
		PdfName previousValue = (PdfName) field.get(PdfName.V);
		if (previousValue == null)
			previousValue = CheckBoxValueSetter.offState;
		if (previousValue.equals(value))
			return;
		String name = value.toString();
		// Without Kids, AS and V change only if a key of the field's N dictionary matches the
		// value's text.
		if (!field.hasKey(PdfName.KIDS)) {
			PdfDictionary ap = (PdfDictionary) reader.getObjectData(field
					.get(PdfName.AP));
			PdfDictionary normalStates = (PdfDictionary) reader
					.getObjectData(ap.get(PdfName.N));
			boolean done = false;
			Enumeration keys = normalStates.keys();
			while (!done && keys.hasMoreElements()) {
				if (((PdfName) keys.nextElement()).equals(name))
					done = true;
			}
			if (done) {
				field.add(PdfName.AS, new PdfName(name));
				field.add(PdfName.V, field.get(PdfName.AS));
			}
			return;
		}
		PdfArray kids = (PdfArray) reader.getObjectData(field.get(PdfName.KIDS));
		boolean done1 = false;
		boolean done2 = false;
		int upperLimit = kids.getSize();
		// The loop ends early only when both the old kid has been turned off and the new one
		// turned on.
		for (int loop = 0; loop < upperLimit && (!(done1 && done2)); loop++) {
			PdfDictionary kid = (PdfDictionary) reader.getObjectData(kids
					.get(loop));
			// Skipped when the previous value is Off, since then no kid shows an on state; each
			// kid tested must have an AS name.
			if (!done1 && !previousValue.equals(CheckBoxValueSetter.offState)
					&& (((PdfName) kid.get(PdfName.AS)).equals(previousValue))) {
				PdfDictionary ap = (PdfDictionary) reader.getObjectData(kid
						.get(PdfName.AP));
				PdfDictionary as = (PdfDictionary) reader.getObjectData(ap
						.get(PdfName.N));
				Enumeration keys = as.keys();
				while (keys.hasMoreElements()) {
					PdfName key = (PdfName) keys.nextElement();
					// The old kid switches to the first key that differs from the previous value,
					// in the dictionary's enumeration order.
					if (!key.equals(previousValue)) {
						kid.add(PdfName.AS, key);
						break;
					}
				}
				done1 = true;
			}
			if (!done2) {
				PdfDictionary ap = (PdfDictionary) reader.getObjectData(kid
						.get(PdfName.AP));
				PdfDictionary as = (PdfDictionary) reader.getObjectData(ap
						.get(PdfName.N));
				Enumeration keys = as.keys();
				while (keys.hasMoreElements()) {
					PdfName key = (PdfName) keys.nextElement();
					// If no kid has a matching key, V and AS on the parent stay as they were,
					// although the previously on kid has already been switched off.
					if (key.equals(name)) {
						kid.add(PdfName.AS, key);
						field.add(PdfName.V, new PdfName(name));
						field.add(PdfName.AS, key);
						done2 = true;
						break;
					}
				}
			}
		}
	}
}

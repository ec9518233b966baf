/*
 * Selects list box options by comparing each option's display text with the requested value and
 * writes the matching export values into V. Each Opt entry is either a two-element array of export
 * and display strings or a single string used as both. One pass over the options records which are
 * chosen; a second step writes V as an array for multi-select fields or as a single export value
 * otherwise.
 */
package com.selverix.d2e.transform.component.pdf.driver.form;

import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

import java.io.IOException;
import java.util.Hashtable;

public abstract class ListBoxValueSetter extends WidgetAppearance {
	/**
	 * Requires Opt and Ff entries. For a multi-select field, V becomes an array of the export
	 * values of options whose display text matches value; otherwise V becomes the export value
	 * of the matching option.
	 */
	public static void skipAppearance(PdfDictionary field, Object value,
			PdfFileReader reader) throws IOException, PdfParseException {
		Hashtable map = new Hashtable();
		Hashtable revMap = new Hashtable();
		PdfArray optList = (PdfArray) reader.getObjectData(field
				.get(PdfName.OPT));
		int optCount = optList.getSize();
		int found = -1;
		// selected[i] holds i when option i is chosen and -1 otherwise; -1 is the marker because
		// option 0 stores 0.
		int selected[] = new int[optCount];
		// 0x200000 is the multi-select field flag
		boolean multi = (((PdfInteger) field.get(PdfName.FF)).getValue() & 0x200000) != 0;
		// For a multi-select field V is emptied or replaced by a new array, so only the current
		// matches remain; a single-select V is changed only on a match.
		PdfObject values = null;
		if (field.hasKey(PdfName.V)) {
			values = reader.getObjectData(field.get(PdfName.V));
			if (multi) {
				if (values instanceof PdfArray)
					((PdfArray) values).clear();
				else {
					values = new PdfArray();
					field.add(PdfName.V, values);
				}
			}
		} else if (multi) {
			values = new PdfArray();
			field.add(PdfName.V, values);
		}
		for (int loop = 0; loop < optCount; loop++) {
			PdfObject opt = optList.get(loop);
			String exportVal;
			String displayVal;
			if (opt instanceof PdfArray) {
				exportVal = ((PdfString) ((PdfArray) opt).get(0)).toString();
				displayVal = ((PdfString) ((PdfArray) opt).get(1)).toString();
				map.put(exportVal, displayVal);
			} else {
				displayVal = exportVal = ((PdfString) opt).toString();
				map.put(exportVal, displayVal);
			}
			revMap.put(exportVal, new Integer(loop));
			// With a String value each match overwrites found, so the last matching option wins:
			// options A, B, A with value A give found 2 and selected {0, -1, 2}.
			if (value instanceof String) {
				if (displayVal.equals(value)) {
					found = loop;
					selected[loop] = loop;
				} else
					selected[loop] = -1;
			} else {
				// Any non-String value has to be a String array; an option is chosen when its
				// display text equals any entry. found stays -1 here, so a single-select field
				// keeps its old V.
				String selectVals[] = (String[]) value;
				selected[loop] = -1;
				for (int x = 0; x < selectVals.length; x++) {
					if (displayVal.equals(selectVals[x])) {
						selected[loop] = loop;
						break;
					}
				}
			}
		}
		// Export values are appended in option order, not in the order given in value.
		if (multi) {
			for (int i = 0; i < selected.length; i++) {
				if (selected[i] != -1) {
					PdfObject opt = optList.get(i);
					if (opt instanceof PdfArray)
						((PdfArray) values).add(((PdfArray) opt).get(0));
					else
						((PdfArray) values).add(opt);
				}
			}
		} else if (found >= 0) {
			PdfObject opt = optList.get(found);
			field.add(PdfName.V, opt instanceof PdfArray ? ((PdfArray) opt).get(0) : opt);
		}
	}
}

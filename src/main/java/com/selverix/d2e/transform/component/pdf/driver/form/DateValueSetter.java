/*
 * Gives date fields a skipAppearance taking the same parameters as the other setters, whose body
 * is empty, so a call leaves the field unchanged.
 */
package com.selverix.d2e.transform.component.pdf.driver.form;

import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.driver.PdfFileReader;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

import java.io.IOException;

public abstract class DateValueSetter extends WidgetAppearance {
	public static void skipAppearance(PdfDictionary field, Object value,
			PdfFileReader reader) throws IOException, PdfParseException {
	}
}

package com.selverix.d2e.transform.component.pdf.driver.form;

import com.selverix.d2e.transform.component.pdf.common.PdfName;

/*
* Small container class to hold a PdfName and its character value.
*/
public class FieldText {
	PdfName name;

	char value[];

	/**
	 * The array is stored as passed, not copied, so later changes by the caller show through.
	 */
	public FieldText(PdfName name, char value[]) {
		this.name = name;
		this.value = value;
	}

	public PdfName getName() {
		return name;
	}

	public char[] getValue() {
		return value;
	}
}

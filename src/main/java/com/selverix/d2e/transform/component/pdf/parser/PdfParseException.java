package com.selverix.d2e.transform.component.pdf.parser;

import com.selverix.d2e.exceptions.SelverixException;
import com.selverix.framework.util.message.BaseMessage;

/**
 * Signals a PDF parse failure from either a plain text message or a framework BaseMessage.
 */
public class PdfParseException extends SelverixException {
	
	public PdfParseException(String msg) {
		super(null, msg);
	}
	
	public PdfParseException(BaseMessage msg) {
		super(msg);
	}
}

package com.selverix.d2e.exceptions;

import com.selverix.framework.util.message.BaseMessage;

public class SelverixException extends Exception {

	/** The message is the text of the message object. */
	public SelverixException(BaseMessage msg) {
		super(msg.toString());
	}

	/** The message is the given text. */
	public SelverixException(BaseMessage msg, String text) {
		super(text);
	}
}

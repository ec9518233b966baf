package com.selverix.d2e.exceptions;

import java.io.IOException;

/**
 * An I/O failure that carries a details text beside its message.
 */
public class SelverixIOException extends IOException {

	private String m_details;

	public SelverixIOException(String message) {
		this(message, null);
	}

	public SelverixIOException(String message, String details) {
		super(message);
		m_details = details;
	}

	/** The details text, or the message when no details were given. */
	public String getDetails() {
		return m_details != null ? m_details : getMessage();
	}
}

/*
 * Unchecked exception whose constructor takes the cause first, then the message.
 */
package com.selverix.d2e.exceptions;

public class SelverixRuntimeException extends RuntimeException {

	public SelverixRuntimeException(Throwable cause, String message) {
		super(message, cause);
	}
}

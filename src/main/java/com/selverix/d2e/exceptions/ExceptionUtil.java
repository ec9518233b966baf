package com.selverix.d2e.exceptions;

public final class ExceptionUtil {

	private ExceptionUtil() {
	}

	/** Class name and message of the innermost cause, e.g. "java.io.EOFException: end of data". */
	public static String getRootCauseDescription(Throwable t) {
		while (t.getCause() != null)
			t = t.getCause();
		return t.toString();
	}

	/** The localized message, or the class name when the throwable has no message. */
	public static String getLocalizedMessage(Throwable t) {
		String msg = t.getLocalizedMessage();
		return msg != null ? msg : t.getClass().getName();
	}
}

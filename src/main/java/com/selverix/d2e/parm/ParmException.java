package com.selverix.d2e.parm;

/**
 * An invalid parameter, such as a file definition without a path.
 */
public class ParmException extends Exception {

	public ParmException(String message) {
		super(message);
	}
}

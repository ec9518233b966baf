package com.selverix.framework.util;

public final class IntFactory {

	private IntFactory() {
	}

	/** Boxes an int; small values come from the JDK's cache. */
	public static Integer valueOf(int i) {
		return Integer.valueOf(i);
	}
}

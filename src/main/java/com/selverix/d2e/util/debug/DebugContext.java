package com.selverix.d2e.util.debug;

import java.text.MessageFormat;

/**
 * A named trace channel. Every method checks the level itself and none throws.
 */
public class DebugContext {

	private static final int TRACE = 9;

	private String m_name;

	DebugContext(String name) {
		m_name = name;
	}

	public boolean isEnabled(int level) {
		return level <= Debug.m_level;
	}

	public void log(int level, String msg) {
		if (isEnabled(level))
			System.err.println(m_name + ": " + msg);
	}

	/** Formats pattern with arg as {0}, as MessageFormat does. */
	public void log(int level, String pattern, Object arg) {
		if (!isEnabled(level))
			return;
		String msg;
		try {
			msg = MessageFormat.format(pattern, new Object[] { arg });
		} catch (IllegalArgumentException e) {
			msg = pattern + " " + arg;
		}
		log(level, msg);
	}

	public void entry() {
		log(TRACE, "entry");
	}

	public void exit() {
		log(TRACE, "exit");
	}

	/** Logs the throwable with its stack trace at level 1, the lowest enabled one. */
	public void exception(Throwable t) {
		if (isEnabled(1)) {
			log(1, "exception " + t);
			t.printStackTrace(System.err);
		}
	}
}

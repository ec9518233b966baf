package com.selverix.d2e.parm;

import java.util.Vector;

/**
 * An ordered list of file definitions.
 */
public class FileDefList {

	private Vector m_entries = new Vector();

	public FileDefList() {
	}

	/** The name is not needed. */
	public FileDefList(String name) {
	}

	public void addEntry(FileDef entry) {
		m_entries.addElement(entry);
	}

	public int size() {
		return m_entries.size();
	}

	public FileDef getEntry(int index) {
		return (FileDef) m_entries.elementAt(index);
	}
}

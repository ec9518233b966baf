package com.selverix.d2e.parm;

/**
 * Defines one file of an I/O request by its path.
 */
public class FileDef {

	private String m_path;

	public FileDef(String path) throws ParmException {
		if (path == null || path.length() == 0)
			throw new ParmException("A file definition needs a path.");
		m_path = path;
	}

	public String getPath() {
		return m_path;
	}
}

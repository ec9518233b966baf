package com.selverix.framework.util.ibmod;

import java.util.ArrayList;

/**
 * One document of an OnDemand generic indexer file: its other index lines, and the file,
 * offset and length of its bytes.
 */
public class IbmOdDocItem
{
	ArrayList	m_lines;
	private String	m_filename;
	private long	m_offset;
	private long	m_length;

	IbmOdDocItem(ArrayList lines, String filename, long offset, long length)
	{
		m_lines = lines;
		setSource(filename, offset, length);
	}

	public String getSourceFilename()	{ return m_filename; }
	public long getSourceOffset()		{ return m_offset; }
	public long getSourceLength()		{ return m_length; }

	public void setSource(String filename, long offset, long length)
	{
		m_filename	= filename;
		m_offset	= offset;
		m_length	= length;
	}
}

/*
 * Holds the input and output page positions, page counts and file name that are passed to
 * listeners.
 */
package com.selverix.d2e.api.pdf;

public class  PdfInfo 
{
	public int m_currentInputPage;
	public int m_currentOutputPage;
	public int m_outputPageCount;
	public int m_inputPageCount;
	public String m_fileName=null;
}

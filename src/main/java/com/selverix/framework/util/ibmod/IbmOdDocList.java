package com.selverix.framework.util.ibmod;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;

/**
 * The documents of an OnDemand generic indexer file, in file order. The file is made of
 * KEYWORD:value lines; GROUP_FILENAME ends a document, and the lines before it, other than
 * GROUP_OFFSET and GROUP_LENGTH, are kept with it. An empty GROUP_FILENAME names the previous
 * document's file.
 */
public class IbmOdDocList
{
	private ArrayList	m_items = new ArrayList();
	private ArrayList	m_tail  = new ArrayList();	// lines after the last document

	public void loadFromOdIndex(InputStream in) throws IOException
	{
		BufferedReader	reader = new BufferedReader(new InputStreamReader(in));
		ArrayList		lines  = new ArrayList();
		String			prevFn = "";
		long			offset = 0;
		long			length = 0;
		String			line;

		while ((line = reader.readLine()) != null)
		{
			if (line.startsWith("GROUP_OFFSET:"))
				offset = Long.parseLong(value(line));
			else if (line.startsWith("GROUP_LENGTH:"))
				length = Long.parseLong(value(line));
			else if (line.startsWith("GROUP_FILENAME:"))
			{
				String fn = value(line);
				if (fn.length() == 0)
					fn = prevFn;
				m_items.add(new IbmOdDocItem(lines, fn, offset, length));
				prevFn = fn;
				lines  = new ArrayList();
				offset = 0;
				length = 0;
			}
			else
				lines.add(line);
		}
		m_tail = lines;
	}

	private static String value(String line)
	{
		return line.substring(line.indexOf(':') + 1).trim();
	}

	/** The live items: changes made to them are written by toOdIndex. */
	public ArrayList getAllDocItems()
	{
		return m_items;
	}

	public void toOdIndex(PrintStream out)
	{
		for (int i=0, n=m_items.size(); i<n; ++i)
		{
			IbmOdDocItem doc = (IbmOdDocItem) m_items.get(i);
			println(out, doc.m_lines);
			out.println("GROUP_OFFSET:" + doc.getSourceOffset());
			out.println("GROUP_LENGTH:" + doc.getSourceLength());
			out.println("GROUP_FILENAME:" + doc.getSourceFilename());
		}
		println(out, m_tail);
	}

	private static void println(PrintStream out, ArrayList lines)
	{
		for (int i=0, n=lines.size(); i<n; ++i)
			out.println(lines.get(i));
	}
}

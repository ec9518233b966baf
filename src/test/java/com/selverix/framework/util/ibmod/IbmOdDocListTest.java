/*
 * Loads an index of two document groups from text lines and checks that the second group's blank
 * file name takes the first group's. It then writes the list back and compares it line by line
 * with the input.
 */
package com.selverix.framework.util.ibmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class IbmOdDocListTest
{
	/**
	 * Two header lines come first, then two groups of five fields; the second group's
	 * GROUP_FILENAME is empty.
	 */
	private static final String[] INDEX = {
		"CODEPAGE:819",
		"COMMENT: two documents",
		"GROUP_FIELD_NAME:account",
		"GROUP_FIELD_VALUE:1001",
		"GROUP_OFFSET:0",
		"GROUP_LENGTH:1200",
		"GROUP_FILENAME:in.pdfs",
		"GROUP_FIELD_NAME:account",
		"GROUP_FIELD_VALUE:1002",
		"GROUP_OFFSET:1200",
		"GROUP_LENGTH:800",
		"GROUP_FILENAME:",
	};

	private static String lines(String[] lines)
	{
		StringBuilder sb = new StringBuilder();
		for (String line : lines)
			sb.append(line).append(System.lineSeparator());
		return sb.toString();
	}

	@Test
	void writesBackTheSameDocumentsWithBlankFileNamesResolved() throws IOException
	{
		IbmOdDocList list = new IbmOdDocList();
		list.loadFromOdIndex(new ByteArrayInputStream(lines(INDEX).getBytes()));
		IbmOdDocItem second = (IbmOdDocItem) list.getAllDocItems().get(1);
		assertEquals("in.pdfs", second.getSourceFilename());

		String[] expected = INDEX.clone();
		// Only the blank file name changes on output; header lines and field order must come back
		// as they were read.
		expected[11] = "GROUP_FILENAME:in.pdfs";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		list.toOdIndex(new PrintStream(bytes, true));
		assertEquals(lines(expected), bytes.toString());
	}
}

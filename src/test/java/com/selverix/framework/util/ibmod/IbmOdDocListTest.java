package com.selverix.framework.util.ibmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class IbmOdDocListTest
{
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

	private static IbmOdDocList load(String text) throws IOException
	{
		IbmOdDocList list = new IbmOdDocList();
		list.loadFromOdIndex(new ByteArrayInputStream(text.getBytes()));
		return list;
	}

	private static String write(IbmOdDocList list)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		list.toOdIndex(new PrintStream(bytes, true));
		return bytes.toString();
	}

	@Test
	void writesBackTheSameDocumentsWithBlankFileNamesResolved() throws IOException
	{
		IbmOdDocList list = load(lines(INDEX));
		IbmOdDocItem second = (IbmOdDocItem) list.getAllDocItems().get(1);
		assertEquals("in.pdfs", second.getSourceFilename());

		String[] expected = INDEX.clone();
		expected[11] = "GROUP_FILENAME:in.pdfs";
		assertEquals(lines(expected), write(list));
	}

	@Test
	void writesTheLocationSetAfterLoading() throws IOException
	{
		IbmOdDocList list = load(lines(INDEX));
		((IbmOdDocItem) list.getAllDocItems().get(1)).setSource("DSR-stacked.bin", 512, 300);

		IbmOdDocList reread = load(write(list));
		assertEquals(2, reread.getAllDocItems().size());
		IbmOdDocItem first = (IbmOdDocItem) reread.getAllDocItems().get(0);
		IbmOdDocItem second = (IbmOdDocItem) reread.getAllDocItems().get(1);
		assertEquals("in.pdfs", first.getSourceFilename());
		assertEquals(1200, first.getSourceLength());
		assertEquals("DSR-stacked.bin", second.getSourceFilename());
		assertEquals(512, second.getSourceOffset());
		assertEquals(300, second.getSourceLength());
	}
}

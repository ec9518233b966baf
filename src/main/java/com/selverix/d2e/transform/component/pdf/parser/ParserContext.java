/*
 * Bundles the scratch state that the PDF parser reuses between runs: byte, int and object stacks,
 * two byte buffers and one content operation. reset returns the stacks and buffers to empty
 * without replacing them.
 */
package com.selverix.d2e.transform.component.pdf.parser;

import com.selverix.d2e.transform.component.pdf.common.ContentOperation;
import com.selverix.d2e.transform.component.pdf.driver.reader.ByteStack;
import com.selverix.d2e.transform.component.pdf.driver.reader.DynamicByteArray;
import com.selverix.d2e.transform.component.pdf.driver.reader.IntStack;
import com.selverix.d2e.transform.component.pdf.driver.reader.ObjectStack;

public class ParserContext {
	
	public ByteStack byteStack;
	public IntStack intStack;
	public ObjectStack objectStack;
	public DynamicByteArray largeBuffer;
	public DynamicByteArray smallBuffer;
	public ContentOperation operation;
	
	public ParserContext() {
		operation = new ContentOperation();
		byteStack = new ByteStack();
		intStack = new IntStack();
		objectStack = new ObjectStack();
		// The two buffers differ only in initial size, 1024 and 16; both are kept as the same
		// objects across resets.
		largeBuffer = new DynamicByteArray(1024);
		smallBuffer = new DynamicByteArray(16);
	}
	
	/**
	 * operation is not cleared here and keeps its state across resets.
	 */
	public void reset() {
		// Clears each stack and buffer so that the next parse starts empty.
		byteStack.clear();
		intStack.clear();
		objectStack.clear();
		largeBuffer.reset();
		smallBuffer.reset();
	}

}

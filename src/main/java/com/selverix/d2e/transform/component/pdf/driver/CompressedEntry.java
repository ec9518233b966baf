package com.selverix.d2e.transform.component.pdf.driver;

/**
 * Container object for xref entries of compressed objects.
 * 
 */
public class CompressedEntry extends XrefEntry {
	/**
	 * The object number pointing to the object stream object
	 */
	public int streamNumber;

	/**
	 * Index into the object number list of the Objects stream
	 */
	public int index;

	public CompressedEntry(int objectNumber, int streamNumber, int index) {
		// Objects inside an object stream have generation 0 and no file offset of their own, so
		// both are passed as 0.
		super(objectNumber, 0, 0);
		this.streamNumber = streamNumber;
		this.index = index;
	}
}

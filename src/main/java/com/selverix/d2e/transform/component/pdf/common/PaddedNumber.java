/*
 * A PDF integer that serializes as ASCII digits, left-padded with spaces to a fixed width.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.D2eByteArrayOutputStream;

import java.io.IOException;

public class PaddedNumber extends PdfInteger {

	private int width=0;	
	public PaddedNumber(int val, int width){
		super(val);		
		this.width = width;
		
	}
	

	/**
	 * The returned count is the length of the padded byte array that was written.
	 */
	@Override
	public int writeTo(D2eByteArrayOutputStream out)throws IOException{
		byte[] results = out.writeLeftPaddedAsciiLong(value, width, (byte)' ');		
		out.write(results);
		return results.length;
		
	}
	
}

package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents numbers having decimal points.
 */
public class PdfReal extends PdfNumber {

	private static final DebugContext log = Debug.getDC("com.selverix.d2e.transform.component.pdf.common._" );

	private double value;

	private static final byte MINUS = '-';
	private static final byte   DOT = '.';
	private static final byte  ZERO = '0';
	private static final byte[] DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
	private static BufferHolder buffers = new BufferHolder();

	public static final int writeReal(OutputStream out, double d) throws IOException{
		return writeRealScaled(out, d, 3);
	}

	/*
	 * Writes d as ASCII with at most decimalPlaces decimals, dropping
	 * trailing zeroes; returns the number of bytes written.
	 */
	public static final int writeRealScaled(OutputStream out, double d, int decimalPlaces) throws IOException {
		int count = 0;
		// Truncates toward zero rather than rounding: 1.2345 with 3 places gives 1234, and -0.0004
		// gives 0, written as "0". The cast saturates at the int range.
		int c = (int)(d * Math.pow(10, decimalPlaces));

		if( c == 0 ) {
			out.write(ZERO);
			count++;
			return count;
		}

		if( c < 0 ) {
			out.write(MINUS);
			count++;
			c *= -1;
		}
		
		// One buffer per thread, so the static writer needs no locking. decimalPlaces above 20
		// would index below the buffer.
		byte[] tmp = buffers.getBuffer();
		int start = tmp.length-decimalPlaces;
		int end=tmp.length-1;
		// Pre-zeroing the decimal slots lets short fractions keep their leading zeros: c=5 with 3
		// places gives "0.005".
		for (int i=tmp.length-1;i>=start;i--){
			tmp[i]=ZERO;
		}
		//Currently writing in reverse order.
		//Keep track of consecutive zeroes, discounting them in the end
		//index of the array
		int index = tmp.length-1;
		int lastDigit;
		boolean countDownDecimal=true; //keep track of whether we counted all decimal output (i.e. zeroes)
		while (true){
			lastDigit = c %10;
			tmp[index]=DIGITS[lastDigit];
			if (countDownDecimal){
				// Trailing fraction zeros move end left: c=1200 with 3 places gives "1.2", and
				// c=5000 gives "5" with no dot.
				if (lastDigit==0) {
					end--;
				} else {
					//can stop counting 0s
					countDownDecimal=false;
				}
			}
			c /= 10;
			if (c==0) break;
			index--;
		}

		if (index<start ) { //we have integral numbers > 0
			out.write(tmp,index,start-index);
			count+=start-index ;
		} else {
			//gotta write one 0 before the point
			out.write(ZERO);
			count++;
		}
		if (end>=start) { //there is some decimal output
			out.write(DOT);
			out.write(tmp,start,end-start+1);
			// The extra 1 is for the dot.
			count+=end-start+2;
		}
		return count;
	}

	public PdfReal(double f) {
		super(REAL);
		DebugContext dc = log;
		dc.entry();
		value = f;

		if( dc.isEnabled(9) ) {
			dc.log(9, toString());
		}
		dc.exit();
	}

	public final double getValue() {
		return value;
	}


	public final String toString() {
		return String.valueOf(value);
	}

	/**
	 * Uses 5 decimals here, whereas writeReal uses 3 and writeFixedReal uses 2.
	 */
	public final int writeTo(D2eByteArrayOutputStream out) throws IOException {
		return out.writeAsciiReal(value,5);
	}

	public final void setValue(double value) {
		this.value = value;
	}
	
	private static class BufferHolder extends ThreadLocal {
		public Object initialValue() {
			return new byte[20];
		}
		public byte[] getBuffer() {
			return (byte[])super.get();
		}
	}

	public double doubleValue() {
		return value;
	}

	public PdfObject duplicate() {
		return new PdfReal(value);
	}

	public void writeDigestBytes(ByteArrayOutputStream baos) throws IOException {
		super.writeDigestBytes(baos);
		// All bits of the value enter the digest, so 1.2 and 1.7 produce different bytes.
		long bits = Double.doubleToLongBits(value);
		writeInt32(baos,(int)(bits >> 32));
		writeInt32(baos,(int)bits);
	}


	public static final int writeFixedReal(D2eByteArrayOutputStream out, double d) {
		return out.writeAsciiReal(d, 2);
	}

}

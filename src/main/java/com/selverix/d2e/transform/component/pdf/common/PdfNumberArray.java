/*
 * Holds four doubles and writes them as a bracketed, space-separated PDF array, returning the
 * number of bytes written. duplicate builds a new instance from the same four values.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.IOException;

public class PdfNumberArray extends PdfObject {
    private static final DebugContext debugContext = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.aa");
    
	private double first = 0;
    private double second = 0;
    private double third = 0;
    private double fourth = 0;
    
    private static final byte[] openBracket = PdfObject.toBytes("[");
    private static final byte[] closeBracket = PdfObject.toBytes("] ");
    
    public PdfNumberArray(double first, double second, double third, double fourth){
        super(7);
        debugContext.entry();
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        debugContext.exit();
    }
    
    public double getFirst(){return first;}
    public double getSecond(){return second;}
    public double getThird(){return third;}
    public double getFourth(){return fourth;}
    
    @Override
    public int writeTo(D2eByteArrayOutputStream stream) throws IOException {
        
        stream.write(openBracket);
        // The count starts with both bracket lengths, and the closing bracket includes a trailing
        // space.
        int nbytes = openBracket.length + closeBracket.length;
        nbytes += PdfReal.writeReal(stream, first);
        stream.write(SPACE);
        // Each +1 counts the SPACE written just before that value, which assumes SPACE is one
        // byte. If every writeReal call returned 1, as for "[1 2 3 4] ", the total would be 1+2
        // (brackets) + 1 + 2 + 2 + 2 = 10.
        nbytes += PdfReal.writeReal(stream, second) +1;
        stream.write(SPACE);
        nbytes += PdfReal.writeReal(stream, third) +1;
        stream.write(SPACE);
        nbytes += PdfReal.writeReal(stream, fourth) +1;
        stream.write(closeBracket);
        
        return nbytes;
    }
    
    @Override
    public PdfObject duplicate(){
        return new PdfNumberArray(first, second, third, fourth);
    }  
}

/*
 * Holds the values of a linearization parameter dictionary (/Linearized, /O, /N, /H, /L, /E, /T)
 * and writes or reads them. writeTo passes each value through writeLeftPaddedAsciiLong with a
 * fixed width and space fill, so the layout does not shift with the numbers as long as they fit.
 * read builds an instance from a parsed PdfDictionary, and the getters hand the same values to
 * callers that need offsets and counts.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.D2eByteArrayOutputStream;

import java.io.IOException;

/**
 * Linearization Dictionary
 * 
 *
 */
public class LinearizationParams extends PdfObject {

    /**
     * Each field maps to one key: fileLength to /L, hintStreamOffset and hintStreamLength to the
     * two /H elements, firstPageEnd to /E, mainXrefOffset to /T, pageCount to /N and
     * firstPageObjectNumber to /O.
     */
    long fileLength;
    long hintStreamOffset;
    long hintStreamLength;
    long firstPageEnd;
    long mainXrefOffset;
    int pageCount;
    int firstPageObjectNumber;
   
    public LinearizationParams() {
        super(TYPE_DICTIONARY);
    }
    
    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }
    
    public void setFirstPageObjectNumber(int firstPageObjectNumber) {
        this.firstPageObjectNumber = firstPageObjectNumber;
    }
    
    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
    
    public void setFirstPageEnd(long firstPageEnd) {
        this.firstPageEnd = firstPageEnd;
    }

    public void setMainXrefOffset(long mainXrefOffset) {
        this.mainXrefOffset = mainXrefOffset;
    }

    public void setHintStreamOffset(long hintStreamOffset) {
        this.hintStreamOffset = hintStreamOffset;
    }

    public void setHintStreamLength(long hintStreamLength) {
        this.hintStreamLength = hintStreamLength;
    }
    
    
    public int writeTo(D2eByteArrayOutputStream stream)
            throws IOException {
        
        int start = stream.size();
        
        stream.write(toBytes("<<\n/Linearized 1\n/O "));
        // The widths are 8 for /O, 6 for /N and 10 for every other value, each filled with spaces
        // (0x20).
        stream.write(stream.writeLeftPaddedAsciiLong(firstPageObjectNumber, 8, (byte)0x020));
        stream.write(toBytes("\n/N "));
        stream.write(stream.writeLeftPaddedAsciiLong(pageCount, 6, (byte)0x020));
        stream.write(toBytes("\n/H [ "));
        stream.write(stream.writeLeftPaddedAsciiLong(hintStreamOffset, 10, (byte)0x020));
        stream.write(stream.writeLeftPaddedAsciiLong(hintStreamLength, 10, (byte)0x020));
        stream.write(toBytes(" ]\n/L "));
        stream.write(stream.writeLeftPaddedAsciiLong(fileLength, 10, (byte)0x020));
        stream.write(toBytes("\n/E "));
        stream.write(stream.writeLeftPaddedAsciiLong(firstPageEnd, 10, (byte)0x020));
        stream.write(toBytes("\n/T "));
        stream.write(stream.writeLeftPaddedAsciiLong(mainXrefOffset, 10, (byte)0x020));
        stream.write(toBytes("\n>>"));
                
        // The count comes from the change in stream size, so it covers whatever the padded writes
        // actually emitted.
        return stream.size() - start;
    }
    


    /**
     * Each key is cast as read, and /H is taken as an array holding the offset and then the length
     * as PdfIntegers. The int values widen into the long fields.
     */
    public static LinearizationParams read(PdfDictionary params) {
        
        LinearizationParams lin = new LinearizationParams();
        lin.setFirstPageObjectNumber( ((PdfInteger)params.get(PdfName.O)).getValue() );
        lin.setHintStreamOffset( ((PdfInteger)((PdfArray)params.get(PdfName.H)).get(0)).getValue() );
        lin.setHintStreamLength( ((PdfInteger)((PdfArray)params.get(PdfName.H)).get(1)).getValue() );
        lin.setPageCount( ((PdfInteger)params.get(PdfName.N)).getValue() );
        lin.setMainXrefOffset( ((PdfInteger)params.get(PdfName.T)).getValue() );
        lin.setFileLength( ((PdfInteger)params.get(PdfName.L)).getValue() );
        lin.setFirstPageEnd( ((PdfInteger)params.get(PdfName.E)).getValue() );
        return lin;
    }

    
    
    
    
    public int getFirstPageObjectNumber() {
        return firstPageObjectNumber;
    }
    
    public int getPageCount() {
        return pageCount;
    }
    
    public long getFirstPageEnd() {
        return firstPageEnd;
    }

    public long getHintStreamOffset() {
        return hintStreamOffset;
    }

    public long getHintStreamLength() {
        return hintStreamLength;
    }
    
    public long getFileLength() {
        return fileLength;
    }
    
    public long getMainXrefOffset() {
        return mainXrefOffset;
    }

    /**
     * Returns the same instance, so a duplicate sees every later setter change.
     */
    public PdfObject duplicate() {
        return this;
    }


}

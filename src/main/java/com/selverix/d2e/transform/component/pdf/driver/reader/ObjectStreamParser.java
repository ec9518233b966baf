/*
 * Reads the index at the start of an object stream: N gives the number of entries and First gives
 * the byte offset where the object data begins. parseObjectStreamIndex returns one {object number,
 * absolute offset} row per entry. readObjectAt parses a single object starting at a given byte
 * offset in the same decoded data, such as an offset taken from that table.
 */
package com.selverix.d2e.transform.component.pdf.driver.reader;

import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfDictionary;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfStream;
import com.selverix.d2e.transform.component.pdf.driver.PdfParserUtilities;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;

import java.io.IOException;

//this class is used to parse object streams
public class ObjectStreamParser
{
    public static int[][] parseObjectStreamIndex(PdfStream objectStream)
    throws IOException, PdfParseException {

        PdfDictionary dictionary 			= objectStream.getDictionary();
        int 					objectCount 		= ((PdfInteger)dictionary.get(PdfName.N)).getValue();

        int 					firstOffset 		= ((PdfInteger)dictionary.get(PdfName.FIRST)).getValue();

        byte[] 					data        		= objectStream.getByteArray();

        // every index entry takes at least one byte of the stream data
        if (objectCount < 0 || objectCount > data.length) {
            throw new PdfParseException("Invalid object count in object stream: " + objectCount);
        }

        // Rows that are never reached, because parsing stops early, stay {0, 0}.
        int[][] indexedObjects 	= new int[objectCount][2];

        // A one-element array lets parseObject move the read position forward and the loop see
        // where it stopped.
        int[] 					offset 					= new int[]{0};

        // only arrays count as index entries
        for (int i=0; i<objectCount;) {
        	
            PdfObject obj = PdfParserUtilities.parseObject(data, offset, 12);
            // Parsing stops at the end of the data or once the position has passed First and
            // entered the object data.
            if (obj == null || offset[0] > firstOffset) break;
            
            if (obj instanceof PdfArray) {
            	
                PdfArray array = (PdfArray)obj;
                indexedObjects[i][0] = ((PdfInteger)array.get(0)).getValue();
                // Stored offsets are relative to First, so the row gets an absolute offset: with
                // First 40 and a stored 15 the object starts at byte 55.
                indexedObjects[i][1] = ((PdfInteger)array.get(1)).getValue() + firstOffset;
            	
                // i advances only for arrays, so any other object is skipped without using up a
                // row.
                if (++i == objectCount) break;
            }
        } 

        return indexedObjects;
    }

    public static PdfObject readObjectAt(PdfStream objectStream, int offset)
    throws IOException, PdfParseException {
    	
        byte[] data = objectStream.getByteArray();
        // Each call starts from its own fresh position array, so the given offset is never
        // modified.
        return PdfParserUtilities.parseObject(data, new int[]{offset}, 2);
    }
}

/*
 * Maps a compression type to the PDF filter name, abbreviated filter name and decode-parameters
 * object that describe it, and runs the matching compressor over a byte array. The constructor
 * picks all three values once, and compress and the getters then read them, so a caller can
 * compress data and write the returned names and parameters beside it. Types other than the four
 * handled leave compressionType null, which makes compress return its input unchanged and leaves
 * both names null.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.compress.CompressionType;
import com.selverix.d2e.util.compress.DataCompressor;
import com.selverix.d2e.util.compress.ImageCompressor;
import com.selverix.d2e.util.compress.parm.CcittCompressionParm;
import com.selverix.d2e.util.compress.parm.DataCompressionParm;
import com.selverix.d2e.util.compress.parm.FlateCompressionParm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Compression Filter
 *
 */
public class CompressionFilter {
    
    CompressionType compressionType;
    PdfName filterName;
    PdfName decodeParmsName;
    /**
     * Stays PdfNull.NULL for every type except Group 4, which replaces it with a dictionary.
     */
    PdfObject decodeParms = PdfNull.NULL;
    DataCompressionParm parm;
    
    public CompressionFilter(CompressionType compressionType, DataCompressionParm parm) {
        this.compressionType = compressionType;
        this.parm = parm;
        if (compressionType == ImageCompressor.FLATE_COMPRESSION) {
            filterName = PdfName.FLATEDECODE;
            decodeParmsName = PdfName.FL;
            if (parm != null) {
                // parm must be a FlateCompressionParm here, or this cast throws
                // ClassCastException.
                FlateCompressionParm flate = (FlateCompressionParm)parm;
            }
        }
        else if (compressionType == ImageCompressor.GROUP4_COMPRESSION) {
            filterName = PdfName.CCITTFAXDECODE;
            decodeParmsName = PdfName.CCF;
            // The dictionary is created even when parm is null, in which case it stays empty.
            decodeParms = new PdfDictionary();
            if (parm != null) {
                // parm must be a CcittCompressionParm, or the cast throws. With parameters, K is
                // set to -1 and Columns to the column count from parm, e.g. a column count of 1728
                // gives /K -1 /Columns 1728.
                CcittCompressionParm ccitt = (CcittCompressionParm)(Object)parm;
                ((PdfDictionary)decodeParms).add(PdfName.K, new PdfInteger(-1));
                ((PdfDictionary)decodeParms).add(PdfName.COLUMNS, new PdfInteger(ccitt.getColumns()));
            }
        }
        else if (compressionType == ImageCompressor.DCTDECODE_COMPRESSION) {
            filterName = PdfName.DCTDECODEFILTER;
            decodeParmsName = PdfName.DCT;
        }
        else if (compressionType == ImageCompressor.ASCII85_COMPRESSION) {
            filterName = PdfName.ASCII85DECODE;
            decodeParmsName = PdfName.A85;
        }
        else {
            // Clearing the type is what makes compress pass data through untouched.
            this.compressionType = null;
        }
    }
    
    public byte[] compress(byte[] input) throws IOException {
        if (compressionType == null) {
            return input;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // DataCompressor receives both parm and the type, so Flate parameters reach the compressor
        // even though no decode-parms dictionary is built for them.
        DataCompressor.compress(input, baos, parm, compressionType);
        return baos.toByteArray();
    }
    
    public PdfName getFilterName() {
        return filterName;
    }
    
    public PdfName getDecodeParmsName() {
        return decodeParmsName;
    }
    
    public PdfObject getDecodeParms() {
        return decodeParms;
    }
}

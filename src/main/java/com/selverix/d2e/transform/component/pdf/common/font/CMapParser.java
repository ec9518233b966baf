/*
 * Turns the bytes of a CMap program into a CMapTable. parseBytes pulls one PDF object at a time
 * through PdfParserUtilities.parseObject and reacts only to content operations. A begin operator
 * records how many entries follow, and the matching end operator carries those entries as
 * operands. They are decoded in pairs or triples into single mappings, range mappings or code
 * space ranges. The counts live in locals between begin and end, so each end block is read with
 * the count of the begin block before it; parseFile feeds a file's bytes to parseBytes, and
 * composeCMaps chains two finished tables.
 */
package com.selverix.d2e.transform.component.pdf.common.font;

import com.selverix.d2e.transform.component.pdf.common.PdfArray;
import com.selverix.d2e.transform.component.pdf.common.PdfInteger;
import com.selverix.d2e.transform.component.pdf.common.PdfName;
import com.selverix.d2e.transform.component.pdf.common.PdfObject;
import com.selverix.d2e.transform.component.pdf.common.PdfString;
import com.selverix.d2e.transform.component.pdf.common.ContentOperation;
import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.transform.component.pdf.driver.PdfParserUtilities;
import com.selverix.d2e.transform.component.pdf.parser.PdfParseException;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class CMapParser {

    static HashMap cache = new HashMap();

    /**
     * Reads a source code as an unsigned big-endian value from the first one or two bytes; any
     * later bytes are ignored. For <44A7> the bytes 0x44 and 0xA7 (stored as -89, turned into 167)
     * give (0x44 << 8) + 0xA7 = 0x44A7, and for <04FF0000> only 0x04FF is kept.
     */
    private static char bytesToChar(byte[] bytes) {
        int t = (bytes[0] < 0)?256 + bytes[0]:bytes[0];

        if (bytes.length == 1) {
            return (char) t;
        }

        int t2 = (bytes[1] < 0)?256 + bytes[1]:bytes[1];

        return (char) ((t << 8) + t2);
    }

    /**
     * Splits destination bytes into big-endian 16-bit units, two bytes per char, so <00DF> gives
     * the single char 0xDF and a four-byte string gives two chars; a lone byte becomes one char
     * holding its unsigned value.
     */
    private static char[] bytesToChars(byte[] bytes) {

        char[] returnChars;

        if (bytes.length % 2 == 1) { // odd length
            returnChars = new char[(bytes.length + 1) / 2];
        } else { // even length
            returnChars = new char[bytes.length / 2];
        }

        // The pair loop below needs two bytes per char, so the one-byte case is handled on its
        // own.
        if (bytes.length == 1) {
            byte b0 = bytes[0];
            returnChars[0] = (char) ((b0 < 0)?256 + b0:b0);

            return returnChars;
        }

        int t2 = 0;

        for (int i = 0; i < returnChars.length; i++) {
            int t1 = (bytes[i * 2] < 0)?256 + bytes[i * 2]:bytes[i * 2];
            t2 = (bytes[i * 2 + 1] < 0)?256 + bytes[i * 2 + 1]:bytes[i * 2 + 1];
            returnChars[i] = (char) ((t1 << 8) + t2);
        }
        
        return returnChars;
    }

    private static final DebugContext debug = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.font.c");
    private static final DebugContext parseDebug = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.font.CMapParser.parseBytes");
    
    // pre built cmaps
    public static PdfName identityH = new PdfName("Identity-H");
    public static PdfName identityV = new PdfName("Identity-V");
    public static PdfName etenmsB5H = new PdfName("ETenms-B5-H");
    public static PdfName etenB5H = new PdfName("ETen-B5-H");
    public static PdfName etenmsB5V = new PdfName("ETenms-B5-V");
    public static PdfName etenB5V = new PdfName("ETen-B5-V");
    public static PdfName etenB5Ucs2 = new PdfName("ETen-B5-UCS2");
    public static PdfName uniGbUtf16H = new PdfName("UniGB-UTF16-H");
    public static PdfName uniGbUtf16V = new PdfName("UniGB-UTF16-V");
    public static PdfName uniCnsUtf16H = new PdfName("UniCNS-UTF16-H");
    public static PdfName uniCnsUtf16V = new PdfName("UniCNS-UTF16-V");
    public static PdfName uniJisUtf16H = new PdfName("UniJIS-UTF16-H");
    public static PdfName uniJisUtf16V = new PdfName("UniJIS-UTF16-V");
    public static PdfName uniKsUtf16H = new PdfName("UniKS-UTF16-H");
    public static PdfName uniKsUtf16V = new PdfName("UniKS-UTF16-V");
    
    /**
     * Parsing stops quietly at the end of the data, at the first parse error or when no object
     * comes back, and the table built up to that point is returned, so a damaged tail yields a
     * partial table rather than an exception.
     */
    public static CMapTable parseBytes(byte[] data) throws IOException,
            PdfParseException {
    	
    	parseDebug.entry();

        // Held in a one-element array so parseObject can advance the read position and each call
        // resumes where the last one stopped.
        int[] inputIndex = new int[1];
        inputIndex[0] = 0;
        
        PdfObject obj = null;

        CMapTable result = new CMapTable();
        int size =0;
        
        if (parseDebug.isEnabled(9)) {
        		parseDebug.log(9, "Begin parseBytes: >>>>>>>>>>>>>>>>");
        }
        
        int codeSpaceSize = 0;
        
        while (inputIndex[0] < data.length) {
        	
            try {
                obj = PdfParserUtilities.parseObject(
                        data, data.length, inputIndex,
                        3);
            } catch (PdfParseException e) {
            	if (parseDebug.isEnabled(9))
					parseDebug.log(9, "Begin parseBytes: " );	
                break;
            }
            
            if(obj == null) break;
            
           // Any other kind of object is skipped.
           if(obj instanceof ContentOperation){
                ContentOperation op = (ContentOperation)obj;
                ContentOperator operator = op.getOperator();
                
                // Each begin operator's first operand is the entry count; it stays in size until
                // the end operator of that block is reached.
                if(operator.equals("beginbfchar") || operator.equals("beginbfrange")
                		|| operator.equals("begincidchar") || operator.equals("begincidrange")){
                	size = ((PdfInteger) op.getOperand(0)).getValue();
                	   
                	if (parseDebug.isEnabled(9))
						parseDebug.log(9, operator.toString() + ": Size="+size);
                }
                
                /*
                 * <bf char>
                 * 
                 * <44A7><00DF> <32556><009E> 
                 * <32558><003E>
                 * 
                 * Add one mapping per pair of operands (source code, destination chars).
                 * 
                 */
                if (operator.equals("endbfchar")) {
                    
                    // Operands come in pairs, source code at 2s and destination at 2s+1, so the
                    // second entry of <44A7><00DF> <3255><009E> reads operands 2 and 3.
                    for (int s = 0; s < size; s++) {
                        char in = bytesToChar(((PdfString)op.getOperand(s<<1)).getBytes());                //'<44A7>'
                        char[] out = bytesToChars(((PdfString)op.getOperand((s<<1)+1)).getBytes());      	   // '<00DF>' 
                        // A one-char destination is stored as a plain value, a longer one as a
                        // char sequence for the same source code.
                        if (out.length == 1) {
                            result.setChar(in, out[0]);
                        } else { // more than 1 chars
                            result.setChars(in, out);
                        }
                        if (parseDebug.isEnabled(9))
        					parseDebug.log(9, "in Char(" +(int)in+")="+ in +"---> out char("+(int)out[0]+")="+out);
                        
                    }
                    if (parseDebug.isEnabled(9))
    					parseDebug.log(9, operator.toString());
                } 
                
                /*
                 * <bf range>
                 * 
                 * add all codes in range to CMap Table
                 * 
                 * three operands in one line
                 * 
                 * Example: <20E4> <20E5> <04FF0000>
                 */
                else if (operator.equals("endbfrange")) {
                    
                    // Operands come in triples of low code, high code and destination, at 3s, 3s+1
                    // and 3s+2.
                    for (int s = 0; s < size; s++) {
                        char start = bytesToChar(((PdfString)op.getOperand(s*3)).getBytes());              //  '<20E4>'
                        char end = bytesToChar(((PdfString)op.getOperand((s*3)+1)).getBytes());            //  '<20E5>'
                        // The byte length of the low code is recorded with the range, so <20E4>
                        // gives 2.
                        int length = ((PdfString)op.getOperand(s*3)).getBytes().length ;           		//	length of the integer strings
                        char value;           														
                        
                        // An array destination is recorded with a destination value of 0; only a
                        // string destination is decoded.
                        if(op.getOperand((s*3)+2) instanceof PdfArray){
                        		value = 0;
                        }else{
                        		value = bytesToChar(((PdfString)op.getOperand((s*3)+2)).getBytes());          	// '<04FF>'
                        }
                        
                        if (parseDebug.isEnabled(9)){
                    		parseDebug.log(9, "start char(decimal) =" + start+"(" +(int)start+")"+"   stop char(devimal)=" +end+"(" +(int)end+")"+"  length="+length);
                    		parseDebug.log(9, "value char(decimal)=" +value+"(" +(int)value+")");
                    	}
                        
                        // CMapTable.getChar resolves a code inside a stored range as destination
                        // plus its offset from the low code, so <20E4> <20E5> <04FF0000> maps
                        // 0x20E4 to 0x04FF and 0x20E5 to 0x0500.
                        result.addRangeMapping(start, end, length, value);
            	   }
                    
                    if (parseDebug.isEnabled(9))
    					parseDebug.log(9, operator.toString());
                }
                
                /*
                 * <cid char>
                 * 
                 * Each entry is a source code followed by a CID.
                 */
                else if(operator.equals("endcidchar")){
                	
                	// Pairs of source code and integer CID; the CID is narrowed to a char, so only
                	// its low 16 bits are kept.
                	for(int s =0; s<size; s++){
                		// source code, e.g. <0026>
                		char in = bytesToChar(((PdfString)op.getOperand(s<<1)).getBytes());
                	
            			// CID, e.g. 276
	                	char number = (char)(((PdfInteger)op.getOperand((s<<1)+1)).getValue());
	                	
	                	result.setChar(in, number);
	                	if (parseDebug.isEnabled(9))
	    					parseDebug.log(9, "set char<"+in+">" +" to table as value<" +number+ ">");
                	}
                	
                	if (parseDebug.isEnabled(9))
    					parseDebug.log(9, operator.toString());
                }
                
                /*
                 * <cid range>
                 * 
                 * Each entry is a low code, a high code and the first CID;
                 * the codes in the range map to consecutive CIDs.
                 */
                else if(operator.equals("endcidrange")){
                	
                	// Triples of low code, high code and first CID, read at 3s, 3s+1 and 3s+2.
                	for (int s = 0; s < size; s++) {
                		
                		// low code
						char start = bytesToChar(((PdfString) op.getOperand(s * 3)).getBytes());
						// high code
						char end = bytesToChar(((PdfString) op.getOperand((s * 3) + 1)).getBytes());

						// first CID
						char value = (char) ((PdfInteger) op.getOperand(s * 3+ 2)).getValue();
						
						if (parseDebug.isEnabled(9)) {
							parseDebug.log(9, "start char=" + start+ "   stop char=" + end);
							parseDebug.log(9, "value char="+value);
						}
						
						// 	add all character codes to a table
						for (int c = start; c <= end; c++) {
							// start and value advance together with c, so every code in the range
							// gets its own table entry: <0020> <0022> 100 sets 0x20 to 100, 0x21
							// to 101 and 0x22 to 102.
							result.setChar(start, value);
							if (parseDebug.isEnabled(9))
								parseDebug.log(9, "set char<"+start+">" +" to table as value<" +value+ ">");
							start++;
							value++;
						}

						if (parseDebug.isEnabled(9))
							parseDebug.log(9, operator.toString());
					}

				}else if(operator.equals("begincodespacerange")){
					
					// The code space block keeps its own count, separate from size, because its
					// entries are read as lo/hi pairs by the matching end operator.
					codeSpaceSize = ((PdfInteger)op.getOperand(0)).getValue();
					if (parseDebug.isEnabled(9))
						parseDebug.log(9, operator.toString());
					
				}else if(operator.equals("endcodespacerange")){
					
					// Each pair becomes a range <lo, hi, byte length>, with the length taken from
					// the low code; CMapTable.isInRange later matches codes against these by value
					// and length.
					for(int s = 0; s< codeSpaceSize; s++){
						char start = bytesToChar(((PdfString)op.getOperand(s<<1)).getBytes());
						char end = bytesToChar(((PdfString)op.getOperand((s<<1)+1)).getBytes());
						
						result.addRange(start, end, ((PdfString)op.getOperand(s<<1)).getBytes().length);
					
						if (parseDebug.isEnabled(9))
							parseDebug.log(9, "add table range <"+start+"(int value:"+(int)start+")--->"+end+"(int value:"+(int)end+")>");
					
					}
					if (parseDebug.isEnabled(9))
						parseDebug.log(9, operator.toString());
				}
           	}
        }
        
        if (parseDebug.isEnabled(9))
			parseDebug.log(9, "End parseByte <<<<<<<<<<<<<<<<<<<" );
        
        return result;
    }

    // build a map from a cmap file
    public static CMapTable parseFile(File cmap) throws IOException,
            PdfParseException {
        // The whole file is read in one call into an array sized from the file length, then parsed
        // like any other CMap bytes.
        FileInputStream is = new FileInputStream(cmap);
        byte[] bytes = new byte[(int) cmap.length()];
        is.read(bytes);

        return CMapParser.parseBytes(bytes);
    }

    // compose two cmap table. the src (ct2) and dest (ct1)
    public static void composeCMaps(CMapTable ct1, CMapTable ct2) {
        // Walks every 16-bit code and, for each one inside a two-byte code space range of ct1,
        // replaces ct1's value with what ct2 maps that value to; ct1 is changed in place and ct2
        // is only read. If ct1 maps 0x0001 to 0x0026 and ct2 maps 0x0026 to 0x0041, ct1 then maps
        // 0x0001 to 0x0041. Codes outside those ranges keep their old values.
        for (int i = 0x0; i < 0x10000; i++) {
            if (ct1.isInRange(i, 2)) {
                ct1.setChar((char) i, ct2.getChar((char) ct1.getChar(
                        (char) i)));
            }
        }
    }
    
}

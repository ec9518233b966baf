package com.selverix.d2e.transform.component.pdf.common.font;

import com.selverix.d2e.util.encoding.CharCodeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * CMap lookup table: code space ranges plus per-code mappings and range mappings.
 */
public class CMapTable extends CharCodeMap {


    // code space ranges as <lo, hi, byte length>
    ArrayList ranges = new ArrayList();

    boolean frozen = false;
    
    /**
     * arraylist of <srcLo, srcHi, length, dstLo> ranges
     * 
     */
    ArrayList rangeMappings = null;
    
    
    public CMapTable() {
        super(true);
    }

    /** Adds an allowed range to the cmap table. */
    public void addRange(int lo, int hi, int length) {
        ranges.add(new int[]{lo,hi, length}); 
    }

    public List getRanges() { return ranges; }

    /** Add mapping from byte code range to unicode value */
    public void addRangeMapping(int srcLo, int srcHi, int length, int dstLo)
    {
    	if (rangeMappings==null)
    		rangeMappings = new ArrayList();
    	// Ranges are checked in insertion order and the first match wins.
    	rangeMappings.add(new int[]{srcLo, srcHi, length, dstLo});
    }
    
    @Override
    public int getChar(char id){
        // if table contains mappings specified via range
        if (rangeMappings!=null)
        {
        	for (int i=0; i<rangeMappings.size(); i++)
        	{
        		int[] rm = (int[])rangeMappings.get(i);
        		if (rm[0] <= id && id <= rm[1])
        			return rm[3]+id-rm[0];
        	}
        }
        return super.getChar(id);
    }
    
    @Override
    public int getCodepoint(char id){
        // if table contains mappings specified via range
       	if (rangeMappings!=null)
       	{
       		for (int i=0; i<rangeMappings.size(); i++)
       		{
       			int[] rm = (int[])rangeMappings.get(i);
       			// Inverse of getChar: with the same range, 0x0500 gives back 0x20E5.
       			if (rm[3] <= id && id <= rm[3]+(rm[1]-rm[0]))
        			return rm[0]+id-rm[3];
       		}
       	}
        return super.getCodepoint(id);
	}

    /** Checks if the given char is in a range of the given byte size.
     * @return true if in range. otherwise, false.
     */
    public boolean isInRange(int ch, int byteSize) {

        int sz = ranges.size();

        for (int i = 0; i < sz; i++) {
            int[] xs = (int[]) ranges.get(i);

            // The byte size must match exactly, so a 1-byte range never matches a 2-byte query.
            if ((byteSize == xs[2]) && (xs[0] <= ch) && (ch <= xs[1])) {
                return true;
            }
        }

        return false;
    }

	/**
	 * Finds the source code that maps to the given code.
	 * 
	 * @param code code passed to setChar
	 * @return the source code, or -1 if none is found
	 */
	public int reverseLookup(int code)
	{
		int cmapsz = ranges.size();
		for (int i=0; i<cmapsz; i++)
		{
			int[] xs = (int[]) ranges.get(i);
			if(code >= xs[0] && code <= xs[1])
			{
				if (rangeMappings!=null)
				{
					for (int j=0; j<rangeMappings.size(); j++)
					{
						int[] rm = (int[])rangeMappings.get(j);
						int diff = code-rm[3];
						if (0<=diff && diff<=rm[1]-rm[0])
							return rm[0]+diff;
					}
				}
				// Falls back to a linear scan of the whole range, costing one getChar per code.
				for (int ch=xs[0]; ch<=xs[1]; ch++)
				{
					if(this.getChar((char)ch) == code)
					{
						return ch;
					}
				}
			}
		}
		return -1;
	}

    public boolean isFrozen() { return frozen; }
    public void freeze() { frozen = true; }
}

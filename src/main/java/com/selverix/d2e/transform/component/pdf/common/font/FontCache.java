/*
 * Loads CMap tables by file id through IoUtility, parses them with CMapParser and keeps each
 * result in a static table for later calls with the same id; the method is synchronized, so
 * concurrent requests for one id parse it only once.
 */
package com.selverix.d2e.transform.component.pdf.common.font;

import com.selverix.d2e.io.D2EInputStream;
import com.selverix.d2e.io.IoUtility;
import com.selverix.d2e.parm.FileDefList;

import java.util.Hashtable;

public final class FontCache {
    static Hashtable cache = new Hashtable();

    /**
     * A missing stream or any exception returns null without caching, so a later call tries again.
     */
    public static synchronized CMapTable load(String cmapFileId, IoUtility io, FileDefList fileDefList) {
        if(cache.containsKey(cmapFileId))
            return (CMapTable)cache.get(cmapFileId);

        // open up the cmap file
        try{
        	D2EInputStream is = io.createInputStream(fileDefList, cmapFileId);
            
            if(is == null) return null;

            // create the byte array
            byte[] entireFile = new byte[(int) is.getLength()];
            is.read(entireFile);

            // parse me in, baby
            CMapTable result = CMapParser.parseBytes(entireFile);

            // add to cache
            cache.put(cmapFileId, result);
            // return
            return result;
        }catch(Exception e){
            return null;
        }
    }
    
}

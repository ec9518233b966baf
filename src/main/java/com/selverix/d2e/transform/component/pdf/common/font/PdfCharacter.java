package com.selverix.d2e.transform.component.pdf.common.font;

/**
 * One shown glyph: its code, Unicode value, width, origin and optional component chars.
 */
public class PdfCharacter {
    int width;
    char code;
    char unicode;
    int origX;
    int origY;
    
    public PdfCharacter(int charCode) {
        reset(charCode);
    }

    public void reset(int charVal) {
        this.code = (char) charVal;
        // Until setUnicode is called, the Unicode value equals the code.
        unicode = code;
        this.origX = 0;
        this.origY = 0; 
        this.width = 0;
        this.components = null;
    }
    
    char[] components;

    public void setWidth(int width){
        this.width = width;
    }

    public void setOrigin(int x, int y){
        this.origX = x;
        this.origY = y;
    }

    
    public void setUnicode(int charVal){
        unicode = (char) charVal;
    }

    public int getWidth(){
        return width;
    }

    public int getOriginX(){
        return origX;
    }

    public int getOriginY(){
        return origY;
    }
    
    public char getUnicode(){
        return unicode;
    }
    
    public char getCode(){
        return code;
    }
    
    public char[] getComponents(){return components; }
    
    public void setComponents(char[] com){ components = com; }

    /** For use internally in a pool. The pool will automatically call
     * <i>obtain</i> and <i>reset</i>. The pool will create new entries if
     * necessary.
     */
    public static class CharacterPool {
        // current index pointer
        private int currentIndex = 0;

        // data pool
        private PdfCharacter[] entries = new PdfCharacter[50];

        /** Fast reset. */
        public void reset() {
            // Entries are kept for reuse, so objects handed out before stay reachable and are
            // overwritten by later obtain calls.
            currentIndex = 0;
        }

        /** Quickly get the entry. This method does not remove the entry from
         * the pool.
         */
        public PdfCharacter get(int i) {
            // Only slots obtained since the last reset are valid.
            if (i >= currentIndex || i < 0)
                throw new IndexOutOfBoundsException("PdfCharacter " + i);

            return entries[i];
        }

        /** Gets or creates an entry in the pool. */
        public PdfCharacter obtain(int charCode) {

            // increase pool size if necessary
            if (currentIndex == entries.length) {
                // create new array
                PdfCharacter[] data = new PdfCharacter[entries.length << 1];

                // copy old array
                System.arraycopy(entries, 0, data, 0, entries.length);
                this.entries = data;
            }

            PdfCharacter entry = entries[currentIndex];
            if (entry == null) {
                entry = new PdfCharacter(charCode);
                entries[currentIndex] = entry;
            } else {
                // The reused object keeps no state from its last use.
                entry.reset(charCode);
            }

            currentIndex++;

            return entry;
        }

        /** Returns the current size of the pool. */
        public int size() {
            return currentIndex;
        }

    }
    
}

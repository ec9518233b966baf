package com.selverix.d2e.transform.component.pdf.common;

/**
 * This interface is used by a component that writes offsets
 * to the output.
 */
public interface OffsetWriter {

    /**
     * 100 * 1000 * 1000 = 100,000,000; implementations see it without a qualifier.
     */
    static final int LIMIT = 100 * 1000 * 1000;

    /**
     * Return true if the offset writer is enabled
     */
	public boolean isEnabled();

    /**
     * Write the offset to the destination.
     */
    public void writeAt(long pos, int offset);

    /**
     * Round the offset.
     */
    public int roundValue(int off, boolean nearest);

    /**
     * Convert a size in bytes to the unit expected by the payload.
     */
    public int convertUnit(int offset);
}

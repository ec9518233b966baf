/*
 * Holds a predictor number, a color count and a data array. apply returns the array it is passed
 * without change, so the stored fields never affect its result.
 */
package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

/**
 * Pdf Predictor Filter
 *
 */
public class PredictorFilter {

    private static final DebugContext log = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.l");

    private int predictor, colors;
    private byte[] data;

    public PredictorFilter(int predictor, int colors, byte[] data) {
        this.predictor = predictor;
        this.colors = colors;
        this.data = data;
    }
    
    public byte[] apply(byte[] data) {
    	// TODO: predictor
    	return data;
    }
}

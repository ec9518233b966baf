package com.selverix.d2e.util.compress.parm;

/**
 * Predictors of the Flate and LZW DecodeParms: NONE and TIFFNONE for none, TIFFHORIZ for TIFF
 * predictor 2, PNGNONE to PNGOPT for the PNG predictors 10 to 15, ADAPTIVE for a PNG choice per
 * row.
 */
public enum PredictorEnum {
	NONE, TIFFNONE, TIFFHORIZ, PNGNONE, PNGSUB, PNGUP, PNGAVG, PNGPAETH, PNGOPT, ADAPTIVE
}

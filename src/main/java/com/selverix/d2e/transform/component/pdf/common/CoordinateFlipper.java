package com.selverix.d2e.transform.component.pdf.common;

/**
 * Converts between the Pdf coordinate system, where the origin is at the bottom left, 
 * and a coordinate system where the origin is at the top left.
 * 
 */
public class CoordinateFlipper {

    private int pageHeight;

    private static final double THOUSAND = 1000.0;

    private static final int POINTS_PER_INCH = 72;

    /**
     * Initialize the page height.
     */
    public CoordinateFlipper(int pageHeightArg) 
    {
        pageHeight = pageHeightArg;
    }

    /**
     * Flip the vertical coordinate.
     */
    public int flipY(int y) 
    {
        // Subtracting from the page height mirrors y, and applying it twice gives y back. Example:
        // height 792 and y 100 give 692.
        return pageHeight - y;
    }

    /**
     * Convert a distance at the given resolution to points.
     */
    public static final double toPointsAtDpi(int numUnits, int unitsPerInch) 
    {
        // Example: 600 units at 300 per inch gives 600 / (300 / 72) = 144 points. unitsPerInch 0
        // divides by zero in double arithmetic and gives Infinity or NaN, not an exception.
        double unitsPerPoint = (double) unitsPerInch / POINTS_PER_INCH;
        return (double) numUnits / unitsPerPoint;
    }

    /**
     * Convert a distance in thousandths to units.
     */
    public static final double thousandthsToUnits(int thousandths) 
    {
        return thousandths / THOUSAND;
    }

    /**
     * Convert a dimension at the given DPI to points.
     */
    public static final double roundToPoints(int thousandths, int dpi) 
    {
        return  scaleRounded(thousandths, dpi, POINTS_PER_INCH);
    }

    /**
     *      Converts a given number from one scale to another.
     *
     */
    public static final double scaleRounded(int value, int scaleFrom, int scaleTo) 
    {

        double tempVal = 0.0;

        /* if scale factors are the same, no change is needed */
        if (scaleFrom == scaleTo) {
            tempVal = (double) value;
        } else if (scaleFrom > scaleTo) {
            // scaleTo 0 with a positive scaleFrom makes this modulo throw ArithmeticException.
            // Half the divisor is added before dividing: 10 from 300 to 100 gives (10 + 1.5) / 3 =
            // 3.83.
            if ((scaleFrom % scaleTo) == 0) {
                /* then divide */
                tempVal = (double) scaleFrom / (double) scaleTo;
                tempVal = ((double) value + (tempVal / 2)) / tempVal;
            } else {
                // value * scaleTo is int arithmetic. Example: 300 from 600 to 72 gives (21600 +
                // 300) / 600 = 36.5.
                tempVal = (double) (value * scaleTo) + (scaleFrom / 2);
                tempVal /= (double) scaleFrom;
            }
        } else {
            /* scaleFrom < scaleTo	*/
            if ((scaleTo % scaleFrom) == 0) {
                /* then multiply */
                tempVal = (double) scaleTo / (double) scaleFrom;
                tempVal = (double) value * tempVal;
            } else {
                tempVal = (double) (value * scaleTo) + (scaleFrom / 2);
                tempVal /= (double) scaleFrom;
            }
        }
        return tempVal;
    }

    /**
     * Flip the odd values in an integer array of the form x y x y...
     */
    public int[] scaleOddValues(int[] boxArray) 
    {
        // Flips in place and returns the same array; null is returned unchanged. Only odd indices
        // change, so [10 20 30 40] with height 100 becomes [10 80 30 60].
        if (boxArray != null) {
            int numIntegers = boxArray.length;
            for (int i = 1; i < numIntegers; i = i + 2) {
                boxArray[i] = flipY(boxArray[i]);
            }
        }
        return boxArray;
    }
};

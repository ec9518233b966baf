package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.D2eByteArrayOutputStream;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.io.IOException;

/**
 * Holds a PDF transformation matrix in one of two forms: six doubles in values, or six ints scaled
 * by 1000 in intValues. The constructors fill only one form. rotate always leaves the double form,
 * so code that reads either array must check which one is non-null.
 */
public class Matrix extends PdfObject {

    /** The debug-context used for tracing. */
    private static final DebugContext debugContext = Debug.getDC(
            "com.selverix.d2e.transform.component.pdf.common.s");

    /**
     * The matrix values. The matrix itself is [a b 0
     *                                          c d 0
     *                                          e f 1]
     * stored as [a b c d e f], so the identity matrix is
     * [1 0 0 1 0 0]
     */
    private double[] values;

    /**
     * An alternative representation of the values when they are all
     * integers. The values are multiplied by 1000. Thus, the mathematical
     * value 1 is represented by the number 1000.
     */
    private int[] intValues;

    /**
     * Whether or not the output scaling is applied.
     */
    private boolean useScale = false;

    /**
     * The scale for the integer values.
     */
    private int divisor;

    /**
     * The scale for output of fractional values.
     */
    private int precision;

    /**
     * Create an instance with a given set of values. The values are
     * expressed as integer multiples of 1000. Thus, the mathematical
     * value 1 is represented by the number 1000.
     *
     * @param values an array of 6 integers; the values should represent
     * the matrix as a(0) a(1) 0,
     *             a(2) a(3) 0,
     *             a(4) a(5) 1
     */
    public Matrix(int[] values) {
        super(PdfObject.TYPE_STREAM);

        debugContext.entry();

        // The caller's array is kept as is. rotate swaps entries in it in place, and translate
        // adds to it, so the caller sees those changes.
        this.intValues = values;

        if (debugContext.isEnabled(9)) {
            debugContext.log(9, toString());
        }

        debugContext.exit();
    }

    /**
     * Create an instance with a given set of values.
     *
     * @param values an array of 6 doubles; the values should represent
     * the matrix as a(0) a(1) 0,
     *             a(2) a(3) 0,
     *             a(4) a(5) 1
     */
    public Matrix(double[] values) {
        super(PdfObject.TYPE_STREAM);

        debugContext.entry();

        this.values = values;

        if (debugContext.isEnabled(9)) {
            debugContext.log(9, toString());
        }

        debugContext.exit();
    }

    /**
     * Rotate the matrix. For 90 and 270 degrees the values a and d
     * are swapped before the rotation is applied. Integer values are
     * converted to double values.
     * @param angle the angle, in degrees, to rotate.
     */
    public void rotate(int angle) {
        // A zero angle returns before any conversion, so an int-form matrix stays in int form.
        if (angle == 0) {
            return;
        }

        double cos = 0.0;
        double sin = 0.0;

        switch (angle) {
            case 0: {
                return;
            }

            case 90: {
                cos = 0;
                sin = 1.0;

                // For 90 and 270 degrees, a and d are exchanged in the current array before the
                // rotation below is applied.
                if (values != null) {
                    double temp;
                    temp = values[3];
                    values[3] = values[0];
                    values[0] = temp;
                } else {
                    int temp;
                    temp = intValues[3];
                    intValues[3] = intValues[0];
                    intValues[0] = temp;
                }

                break;
            }

            case 180: {
                cos = -1.0;
                sin = 0.0;

                break;
            }

            case 270: {
                if (values != null) {
                    double temp;
                    temp = values[3];
                    values[3] = values[0];
                    values[0] = temp;
                } else {
                    int temp;
                    temp = intValues[3];
                    intValues[3] = intValues[0];
                    intValues[0] = temp;
                }

                cos = 0;
                sin = -1.0;

                break;
            }

            default: {
                // Every angle other than 0, 90, 180 and 270 goes through sin and cos, including
                // negative multiples such as -90, which do not get the a/d swap. For 45 degrees,
                // rad is about 0.7854 and cos and sin are both about 0.7071.
                double rad = (3.1415927 * angle) / 180;
                cos = Math.cos(rad);
                sin = Math.sin(rad);

                break;
            }
        }

        // The result is the current matrix times [cos sin -sin cos]. The translation e and f is
        // kept unchanged. For example, identity rotated by 180 gives [-1 0 0 -1 0 0].
        if (values != null) {
            double a00 = values[0] * cos - values[1] * sin;
            double a01 = values[0] * sin + values[1] * cos;
            double a10 = values[2] * cos - values[3] * sin;
            double a11 = values[2] * sin + values[3] * cos;
            double a20 = values[4];
            double a21 = values[5];

            this.values = new double[]{ a00, a01, a10, a11, a20, a21 };
        } else {
            // Int entries are divided by 1000 back to real units. For example, [1000 0 0 1000 5000
            // 0] rotated by 180 gives [-1 0 0 -1 5 0]. After this the instance is in double form
            // only.
            double a00 = ((intValues[0] * cos) - (intValues[1] * sin)) / 1000;
            double a01 = ((intValues[0] * sin) + (intValues[1] * cos)) / 1000;
            double a10 = ((intValues[2] * cos) - (intValues[3] * sin)) / 1000;
            double a11 = ((intValues[2] * sin) + (intValues[3] * cos)) / 1000;
            double a20 = intValues[4] / 1000.0;
            double a21 = intValues[5] / 1000.0;

            this.values = new double[]{ a00, a01, a10, a11, a20, a21 };
            this.intValues = null;
        }
    }

    /**
     * Translate the matrix.
     * @param dx the amount to translate in the X direction.
     * @param dy the amount to translate in the Y direction.
     */
    public void translate(int dx, int dy) {
        // dx and dy are in thousandths. In int form they are added as they are; in double form
        // they are divided first, so a dx of 2500 adds 2.5.
        if (intValues != null) {
            this.intValues[4] += dx;
            this.intValues[5] += dy;
        } else {
            this.values[4] += (((double) dx) / 1000);
            this.values[5] += (((double) dy) / 1000);
        }
    }

    /**
     * @return a String representing this instance, for debugging.
     */
    public String toString() {
        StringBuffer debugText = new StringBuffer();

        debugText.append("values=");

        for (int x = 0; x < 6; x++) {
            if (values != null) {
                debugText.append(values[x]);
            } else {
                debugText.append(intValues[x]);
            }

            debugText.append(" ");
        }

        return debugText.toString();
    }

    /**
     * Write this object to an OutputStream, as 6 numbers.
     *
     * @param os the OutputStream where this object is to be written.
     * @throws IOException if any IO problem occurs.
     */
    public int writeTo(D2eByteArrayOutputStream os) throws IOException {
        if (useScale) {
            // Once setScale has been called, every write uses that precision and divisor instead
            // of the fixed 3 digits.
            return writeWithPrecision(os, precision);
        }

        // The count starts at 5 for the five separating spaces, which are written here but not
        // counted by writeAsciiReal.
        int len = 5;

        for (int x = 0; x < 6; x++) {
            if (values != null) {
                len += os.writeAsciiReal(values[x], 3);
            } else {
                len += os.writeAsciiReal(intValues[x], 3);
            }

            if (x < 5) {
                os.write(SPACE);
            }
        }

        return len;
    }

    /**
     * Write the 6 values with the given precision; integer values are
     * divided by the divisor first.
     */
    public int writeWithPrecision(D2eByteArrayOutputStream os,
                                  int precision)
            throws IOException {
        int len = 5;

        for (int x = 0; x < 6; x++) {
            if (values != null) {
                len += os.writeAsciiReal(values[x], precision);
            } else {
                len += os.writeAsciiReal(intValues[x] / (double) divisor, precision);
            }

            if (x < 5) {
                os.write(SPACE);
            }
        }

        return len;
    }

    /** Enable scaled output with the given divisor and precision. */
    public void setScale(int divisor, int precision) {
        // writeWithPrecision divides int-form entries by the divisor, so 1000 gives them in real
        // units; it must be non-zero whenever an int-form matrix is written.
        this.divisor = divisor;
        this.precision = precision;
        useScale = true;
    }

    /**
     * Duplicate this object. The new instance uses a copy of the value array.
     *
     * @return a new instance, or this instance if it has no values.
     */
    public PdfObject duplicate() {
        // The duplicate gets its own copy of the array, so a rotate swap or a translate on either
        // instance leaves the other unchanged. The int form is checked first.
        if (intValues != null) {
            return new Matrix(intValues.clone());
        } else if (values != null) {
            return new Matrix(values.clone());
        } else {
            return this;
        }
    }

    /**
     * Returns a new array holding m1 times m2, so m1's transform is applied to a point before
     * m2's. For example, the translation [1 0 0 1 10 0] times the scale [2 0 0 2 0 0] gives [2 0 0
     * 2 20 0]. Neither input is changed.
     */
    public static double[] multiply(double[] m1, double[] m2) {
        double[] newVal = new double[6];

        // Matrix multiplication, as described in PDF spec, is
        // m1 * m2 where m1,m2 are of the form
        //  a b 0        a b 0
        //  c d 0 and    c d 0
        //  x y 1       x' y' 1
        newVal[0] = m1[0] * m2[0] + m1[1] * m2[2];
        newVal[1] = m1[0] * m2[1] + m1[1] * m2[3];
        newVal[2] = m1[2] * m2[0] + m1[3] * m2[2];
        newVal[3] = m1[2] * m2[1] + m1[3] * m2[3];
        // m1's translation row is passed through m2's linear part and then offset by m2's
        // translation.
        newVal[4] = m1[4] * m2[0] + m1[5] * m2[2] + m2[4];
        newVal[5] = m1[4] * m2[1] + m1[5] * m2[3] + m2[5];

        return newVal;
    }

    public static double[] identity() {
        double[] identity = new double[6];
        setIdentity(identity);

        return identity;
    }

    public static void setIdentity(double[] matrix) {
        matrix[0] = matrix[3] = 1.0;
        matrix[1] = matrix[2] = matrix[4] = matrix[5] = 0.0;
    }

    public static boolean isIdentity(double[] matrix) {
        // This is an exact comparison. Computed matrices, such as the result of rotate(360)
        // through the sin/cos path, have entries near 0 and 1 but not equal to them; use the
        // tolerance overload for those.
        return (matrix[0] == 1.0) && (matrix[1] == 0.0) && (matrix[2] == 0.0)
                && (matrix[3] == 1.0) && (matrix[4] == 0.0)
                && (matrix[5] == 0.0);
    }

    public static boolean isIdentity(double[] matrix, double tolerance) {
        return (Math.abs(matrix[0] - 1.0) <= tolerance)
                && (Math.abs(matrix[1] - 0.0) <= tolerance)
                && (Math.abs(matrix[2] - 0.0) <= tolerance)
                && (Math.abs(matrix[3] - 1.0) <= tolerance)
                && (Math.abs(matrix[4] - 0.0) <= tolerance)
                && (Math.abs(matrix[5] - 0.0) <= tolerance);
    }

    public static double[] transformPoint(double[] point, double[] ctm) {
        double[] result = new double[2];
        // The point is treated as the row vector [x y 1] times the matrix. For example, (1, 2)
        // with [2 0 0 2 10 0] gives (12, 4).
        result[0] = point[0] * ctm[0] + point[1] * ctm[2] + ctm[4];
        result[1] = point[0] * ctm[1] + point[1] * ctm[3] + ctm[5];

        return result;
    }

    public static double[] transformPoint(double x, double y, double[] ctm) {
        double[] result = new double[2];
        result[0] = x * ctm[0] + y * ctm[2] + ctm[4];
        result[1] = x * ctm[1] + y * ctm[3] + ctm[5];

        return result;
    }
}

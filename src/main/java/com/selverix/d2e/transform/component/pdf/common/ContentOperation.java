package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.D2eByteArrayOutputStream;

import java.io.IOException;

/**
 * Represents an operation within a content stream.
 *
 */
public class ContentOperation extends PdfObject {
    /** The operator to perform. */
    private ContentOperator operator = null;

    /** The operands for the operation. */
    private PdfObject[] operands = null;

    /** The number of operands, which are valid in the array. */
    private int count = 0;

    /**
     * Create an empty instance.
     */
    public ContentOperation() {
        super(PdfObject.TYPE_NULL);
        // Default capacity of 10 operands. setCount grows the array when more are needed.
        operands = new PdfObject[10];
    }

    /**
     * Create an empty instance with a specific size for the operands.
     * @param number the number of operands that are valid.
     */
    public ContentOperation(int number) {
        this();
        // Only the count is set. Slots stay null until setOperand fills them, and writeTo needs
        // the first count slots filled.
        this.count = number;
    }

    /**
     * Create an instance with a specific set of operands.
     * @param objects an array of PdfObject instances, the operands.
     * The array length indicates how many operands are assigned. The
     * array is set directly as the internal array of this instance.
     */
    public ContentOperation(PdfObject[] objects) {
        this();
        // The caller's array becomes the internal array without a copy, so later changes through
        // either are shared.
        this.operands = objects;
        this.count = objects.length;
    }

    /**
     * Get the value of operator.
     * @return the operator to perform.
     */
    public ContentOperator getOperator() {
        return operator;
    }

    /**
     * Set the value of operator.
     * @param operator the value to use for operator.
     */
    public void setOperator(ContentOperator operator) {
        this.operator = operator;
    }

    /**
     * Set the number of operands. If the internal array is not longer
     * than that, it is replaced by an array of exactly that length.
     * @param size the new number of operands.
     */
    public void setCount(int size) {
        this.count = size;

        // The array is never shrunk. Entries beyond a reduced count stay in the array, but
        // getOperand and writeTo ignore them.
        if (operands.length <= this.count) {
            PdfObject[] myobjs = new PdfObject[this.count];
            System.arraycopy(operands, 0, myobjs, 0, operands.length);
            operands = myobjs;
        }
    }

    /**
     * Set the value of the specified operand.
     * @param idx the operand to set.
     * @param operand the value of the desired operand.
     */
    public void setOperand(int idx, PdfObject operand) {
        // There is no check against count. idx only has to be within the array length.
        operands[idx] = operand;
    }

    /**
     * Get the operands as a PdfObject array.
     * @return the operands.
     */
    public PdfObject[] getOperands() {
        return this.operands;
    }

    /**
     * Get the value of count.
     * @return the number of operands.
     */
    public int getCount() {
        return count;
    }

    /**
     * Get the value of a specific operand.
     * @param idx the index at which to retrieve the operand.
     * @return the operand value.
     */
    public PdfObject getOperand(int idx) {
        // Indices at or beyond count return null, even when the array holds an object there.
        if (count > idx) {
            return operands[idx];
        } else {
            return null;
        }
    }

    /**
     * Writes "operand1 operand2 ... operator", with a space after each operand. The operator must
     * be set before this call.
     */
    public int writeTo(D2eByteArrayOutputStream os) throws IOException {
        for (int x = 0; x < count; x++) {
            operands[x].writeTo(os);
            os.write(SPACE);
        }

        operator.writeTo(os);

        return 0;
    }

    public PdfObject duplicate() {
        // The copy shares the operands array and the operator instance with this one, and keeps
        // this one's count.
        ContentOperation myoperation = new ContentOperation(operands);
        myoperation.setCount(count);
        myoperation.setOperator(operator);

        return myoperation;
    }
}

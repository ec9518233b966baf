package com.selverix.d2e.transform.component.pdf.common;

/**
 * Data structure to encapsulate dimension attributes.
 */
public class Dimensions {

    /**
     * the rank of the object
     */
    public int rank;
    public int width;
    public int height;

    public Dimensions() {
    } // no argument constructor

    /**
     * rank is left at 0 by this constructor.
     */
    public Dimensions(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Getter for property rank.
     * @return int value of rank
     */
    public int getRank() {
        return rank;
    }

    /**
     * Setter for property rank.
     * @param rank new int value of rank
     */
    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * Getter for property height.
     * @return int value of height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Get the height as a formatted string Return n/a if the height is 0.
     */
    public String formatHeight() {
        // Only exactly 0 maps to n/a; negative heights are printed as numbers.
        return (height == 0) ? "n/a" : "" + height;
    }

    /**
     * Setter for property height.
     * @param height new int value of height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Zero-valued dimensions.
     */
    public static final Dimensions EMPTY = new Dimensions();

    /**
     * Getter for property width.
     * @return int value of width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Get the width as a formatted string Return n/a if the width is 0.
     */
    public String formatWidth() {
        // Same rule as formatHeight: only 0 becomes n/a.
        return (width == 0) ? "n/a" : "" + width;
    }

    /**
     * Setter for property width.
     * @param width new int value of width
     */
    public void setWidth(int width) {
        this.width = width;
    }

}

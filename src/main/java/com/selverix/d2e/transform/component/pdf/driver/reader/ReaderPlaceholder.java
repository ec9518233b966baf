/*
 * Declares an empty public class with no members or behaviour.
 */
package com.selverix.d2e.transform.component.pdf.driver.reader;

public class ReaderPlaceholder {
}

package com.selverix.d2e.transform.component.pdf.common;

import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * The Pdf date object is used for a string representing a date in the standard form.
 * The value is set automatically from java.util.date, including the local time zone.

 */
public class PdfDate extends PdfString {

    private static final DebugContext debugContext = Debug.getDC("com.selverix.d2e.transform.component.pdf.common.i");

    /**
     * The quoted D: is printed literally; the constructor appends the time zone part to this
     * pattern.
     */
    private static final String DATE_PATTERN = "'D:'yyyyMMddHHmmss";
    private static final int MILLIS_PER_HOUR = 3600000;
    private static final int MILLIS_PER_MINUTE = 60000;

    GregorianCalendar calendar;

    /**
     * Construct a PDF date object initialized with the current date.
     */
    public PdfDate() 
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(DATE_PATTERN);
        calendar = new GregorianCalendar();
        // The raw offset plus any daylight saving amount, as in the local time printed below.
        int offsetFromGMT = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        if (offsetFromGMT == 0) 
            buffer.append("'Z'");
        else {
            if (offsetFromGMT < 0) {
                buffer.append("-");
                // Made positive so the hour and minute digits below carry no sign.
                offsetFromGMT = -offsetFromGMT;
            }
            else {
                buffer.append("+");
            }
        }
        DecimalFormat format = new DecimalFormat("00");
        // Two apostrophes in a SimpleDateFormat pattern print one. Example: an offset of 19800000
        // ms gives hours 5 and minutes 1800000 / 60000 = 30, so the text ends in +05'30'.
        buffer.append(format.format(offsetFromGMT / MILLIS_PER_HOUR));
        buffer.append("''");
        buffer.append(format.format((offsetFromGMT % MILLIS_PER_HOUR) / MILLIS_PER_MINUTE));
        buffer.append("''");
        // PdfString escapes the text when it writes it (writeAndEncrypt).
        setText(new SimpleDateFormat(buffer.toString()).format(new Date()));
    }

    public String formatIso8601() 
    {
        NumberFormat.getInstance();
        StringBuffer buffer = new StringBuffer();
        buffer.append(calendar.get(Calendar.YEAR));
        DecimalFormat format = new DecimalFormat("00");
        buffer.append('-');
        // Calendar.MONTH is zero-based, hence the + 1; the year is not padded.
        buffer.append(format.format(calendar.get(Calendar.MONTH)+1));
        buffer.append('-');
        buffer.append(format.format(calendar.get(Calendar.DATE)));
        buffer.append('T');
        buffer.append(format.format(calendar.get(Calendar.HOUR_OF_DAY)));
        buffer.append(':');
        buffer.append(format.format(calendar.get(Calendar.MINUTE)));
        buffer.append(':');
        buffer.append(format.format(calendar.get(Calendar.SECOND)));
        int offsetFromGMT = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
        if (offsetFromGMT == 0) 
            return buffer.append('Z').toString();
        else {
            if (offsetFromGMT < 0) {
                buffer.append("-");
                offsetFromGMT = -offsetFromGMT;
            }
            else
                buffer.append("+");
        }
        // Same offset arithmetic as the constructor, with ':' as separator, e.g. +05:30.
        buffer.append(format.format(offsetFromGMT / MILLIS_PER_HOUR));
        buffer.append(':');
        buffer.append(format.format((offsetFromGMT % MILLIS_PER_HOUR) / MILLIS_PER_MINUTE));
        return buffer.toString();
    }
}

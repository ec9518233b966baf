/*
 * Collects token bytes one at a time into an array that doubles when full, then reads the filled
 * part back in several forms: a Latin-1 string, a copied array, a decimal, octal or floating
 * number, a big-endian long, or an interned content operator. The keyword checks compare both the
 * exact size and each byte. reset() only sets the size to zero and leaves the array as it is, so
 * one instance can be refilled for token after token.
 */
package com.selverix.d2e.transform.component.pdf.driver.reader;

import com.selverix.d2e.transform.component.pdf.common.ContentOperator;
import com.selverix.d2e.util.debug.Debug;
import com.selverix.d2e.util.debug.DebugContext;

// Growable byte buffer for lexer tokens, with helpers to read the
// bytes as numbers or to match keywords.

public class DynamicByteArray
{
	private static final DebugContext LOG = Debug.getDC("com.selverix.d2e.transform.component.pdf.parser.DynamicByteArray"); 
  // grows whenever an append finds no more room.
  private byte[] buffer;

  // used for creating the string out of the bytes.
  private char charBuffer[]; 

  /**
   * Count of filled bytes; anything in the array past this index is left over from earlier tokens
   * and is never read.
   */
  private int size = 0;

  /**
   * One key object that every parseObject call refills, instead of building a new key for each
   * lookup.
   */
  private ContentOperator.OperatorKey scratch = new ContentOperator.OperatorKey();

  public DynamicByteArray(int initialSize) {
    // A zero length would stay zero when doubled (0 << 1 == 0), and append would then index past
    // the end, so four is used instead.
    if (initialSize <= 0) initialSize = 4;
    buffer = new byte[initialSize];
  }

  public void append(byte b) {
    // If there is no more room in the buffer, we need to expand
    // the buffer (double it's capacity).
    if (size >= buffer.length) {
      byte[] old = buffer;
      // Doubling keeps appends cheap as the buffer grows: capacity goes 4, 8, 16, 32, and so on.
      buffer = new byte[old.length << 1];
      System.arraycopy(old, 0, buffer, 0, size);
    }

    // add the byte to the buffer
    buffer[size++] = b;
  }

  public byte byteAt(int index) {
    return buffer[index];
  }

  public int getSize() {
    return size;
  }

  /**
   * Growing here allocates the requested size plus 100 but copies only the old filled bytes, so a
   * length-16 array set to size 20 becomes 120 long, with zeros after the old data.
   */
  public void setSize(int size) {
    // we want to use the current buffer as much as possible.
    if (size >= buffer.length) {
      byte[] old = buffer;
      buffer = new byte[size + 100];
      System.arraycopy(old, 0, buffer, 0, this.size);
    }

    this.size = size;
  }

  public void reset() {
    size = 0;
  }

  public String toString() {
    // The char array is reused across calls and replaced only when too short, with 20 spare chars.
    if (charBuffer == null || charBuffer.length < size) {
      charBuffer = new char[size + 20];
    }

    for (int i=0;i<size;i++) {
      // Masking with 0xFF turns negative bytes into 128..255, so byte 0xE9 becomes char U+00E9
      // rather than a negative value.
      charBuffer[i] = (char)(buffer[i] & 0xFF);        
    }
    return new String(charBuffer, 0, size);
  }

  public byte[] toByteArray() {
    byte[] array = new byte[size];    
    System.arraycopy(buffer, 0, array, 0, size);
    return array;
  }


  // Looks up the operator for the current bytes; null when empty.
  public ContentOperator parseObject()
  {
      ContentOperator object = null;
      if (size == 0)
      {
          // An empty token has no operator, and returning here leaves scratch untouched.
          return object;
      }
      // Passing size limits the key to the filled bytes, not the whole array.
      scratch.setBytes(buffer, size);
      return ContentOperator.intern(scratch);
  }

  public long toLong()
  {
      // Reads the bytes as binary big-endian, not as decimal digits.
      return bytesToLong(buffer, size);
  }

  public boolean isDigits() {
    byte b;
    for (int i = 0; i < size; i++) {
      b = buffer[i];
      // 0x30..0x39 are ASCII '0'..'9'; an empty buffer passes the loop and counts as digits.
      if (b < 0x30 || b > 0x39) return false;
    }
    return true;
  }

  public int toInt()
  {
      int intValue = 0;
      for (int i = 0; i < size; i++)
      {
          // Each step shifts the total one decimal place: "123" gives 1, then 12, then 123.
          intValue = intValue * 10 + buffer[i] - 48;
      }
      return intValue;
  }

  public int toOctalInt()
  {
      int returnValue = 0;
      for (int i = 0; i < size; i++)
      {
          // Shifting left by 3 multiplies by 8, so "17" gives 1, then 8 + 7 = 15.
          returnValue = (returnValue << 3) + buffer[i] - '0';
      }
      return returnValue;
  }
  public boolean isDecimal() {
    byte b;
    for (int i = 0; i < size; i++) {
      b = buffer[i];
      // Digits and dots are accepted in any mix.
      if ((b < 0x30 || b > 0x39) && b != '.') return false;
    }
    return true;
  }

  public double toDouble()
  {
      float decimalDigits = 0;
      double value = 0;
      for (int i = 0; i < size; i++)
      {
          if (buffer[i] == (byte)'.')
          {
              // After the dot each digit is divided by a growing power of ten: "3.25" gives 3,
              // then 3 + 2/10, then 3.2 + 5/100 = 3.25.
              decimalDigits = 10;
          }
          else if (decimalDigits > 0)
          {
              value += 1.0D * ((int)buffer[i] - 48) / decimalDigits;
              decimalDigits *= 10;
          }
          else
          {
              value = value * 10 + buffer[i] - 0x30;
          }
      }

      return value;
  }

  public static long bytesToLong(byte[] data)
  {
      // Only the first eight bytes fit in a long, and the first byte ends up most significant:
      // {0x01, 0x02} gives 0x0102 = 258.
      long result = 0;
      int length = data.length;
      if(length > 8)
      {
          length = 8;
      }
      for (int i = 0; i < length; i++)
      {
          result <<= 8;
          result |= data[i] & 0xFF;
      }
      return result;
  }

  /**
   * Takes an explicit length, so a partly filled buffer such as this class's array can be read
   * without copying it.
   */
  public static long bytesToLong(byte[] data, int length)
  {
      long result = 0;
      if(length > 8)
      {
          length = 8;
      }
      for (int i = 0; i < length; i++)
      {
          result <<= 8;
          result |= data[i] & 0xFF;
      }
      return result;
  }
  public boolean isStreamKeyword() {
    // Checking size first makes a longer token such as "streams" fail even though its first six
    // bytes match.
    if (size == 6
            && buffer[0] == 's'
            && buffer[1] == 't'
            && buffer[2] == 'r'
            && buffer[3] == 'e'
            && buffer[4] == 'a'
            && buffer[5] == 'm') {
      return true;
    }

    return false;
  }

  public boolean isRefMarker() {
    if (size == 1
            && buffer[0] == 'R') {
      return true;
    }

    return false;
  }

  public boolean isIdKeyword() {
    if (size == 2
            && buffer[0] == 'I'
            && buffer[1] == 'D') {
      return true;
    }

    return false;
  }

  public boolean isTrueKeyword() {
    if (size == 4
            && buffer[0] == 't'
            && buffer[1] == 'r'
            && buffer[2] == 'u'
            && buffer[3] == 'e') {
      return true;
    }

    return false;
  }

  public boolean isNullKeyword() {
    if (size == 4
            && buffer[0] == 'n'
            && buffer[1] == 'u'
            && buffer[2] == 'l'
            && buffer[3] == 'l') {
      return true;
    }

    return false;
  }

  public boolean isFalseKeyword() {
    if (size == 5
            && buffer[0] == 'f'
            && buffer[1] == 'a'
            && buffer[2] == 'l'
            && buffer[3] == 's'
            && buffer[4] == 'e') {
      return true;
    }

    return false;
  }}

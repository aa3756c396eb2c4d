/*
 * Static helpers that copy a byte range and turn bracketed, comma-separated text such as "[1, 2]"
 * into string or byte arrays; parseByteList builds on parseList, which calls parseBracketedList
 * without trimming.
 */
package com.torvazo.common;

public class ArrayParser {
  public static byte[] sliceBytes(byte[] src, int start, int end) {
    int length = end - start;
    if (length < 0) throw new IllegalArgumentException(start + " > " + end);
    byte[] ret = new byte[length];
    // Past the end of src the copy stops and the tail stays zero: a 4-byte src with start 2 and
    // end 6 gives 4 bytes, the last two zero.
    System.arraycopy(src, start, ret, 0, Math.min(src.length - start, length));
    return ret;
  }


  public static String[] parseBracketedList(String value, boolean trim) {
    String[] strings = null;
    if (!AppUtils.isBlank(value)) {
      value = value.trim();
      // Blank or unbracketed input returns null; "[]" yields one empty string.
      if (value.matches("\\[.*\\]")) {
        value = value.substring(1, value.length() - 1);
        strings = value.split(",");
        if (trim) {
          for (int i = 0; i < strings.length; i++) {
            strings[i] = strings[i].trim();
          }
        }
      }
    }
    return strings;
  }

  public static String[] parseList(String value) {
    return parseBracketedList(value, /* trim = */false);
  }

  public static byte[] parseByteList(String value, byte defaultValue) {
    byte[] l = null;
    String[] parts = parseList(value);
    if (parts != null) {
      l = new byte[parts.length];
      for (int i = 0; i < parts.length; i++) {
        try {
          // Entries that do not parse, including empty ones, become defaultValue.
          l[i] = Byte.parseByte(parts[i].trim());
        } catch (NumberFormatException e) {
          l[i] = defaultValue;
        }
      }
    }
    return l;
  }
}

/*
 * Escapes three characters in a key part so it can serve as a directory name, replacing each with
 * a three-character code; DB applies it to every name part it turns into a path.
 */
package com.zalnoren.util.db;

/**
 * This class is used to escape the characters '*', ':' and '/' in node names.
 */
public class Encoder {

  /**
   * Encodes a name to a valid directory name instead of a key (e.g. '/' encodes to %%3)
   * Table of our supported symbols for encoding.
   * <pre>
   * +--------------+-------------+
   * | Raw Value    | Encoded As  |
   * +--------------+-------------+
   * |      *       |    %%1      |
   * +--------------+-------------+
   * |      :       |    %%2      |
   * +--------------+-------------+
   * |      /       |    %%3      |
   * +--------------+-------------+
   * </pre>
   *
   * @param name The name to encode
   * @return The encoded name
   */
  public static String encode(String name) {
    // Null gives null; DB skips null parts before calling this.
    if (null == name) {
      return null;
    }
    // After a replacement the loop moves on to the inserted '%', and since '%' and digits are not
    // escaped the code passes through unchanged; "a/b*" becomes "a%%3b%%1".
    StringBuffer encodedName = new StringBuffer(name);
    for (int i = 0; i < encodedName.length(); i++) {
      switch (encodedName.charAt(i)) {
      case '*':
        encodedName.replace(i, i + 1, "%%1");
        break;
      case ':':
        encodedName.replace(i, i + 1, "%%2");
        break;
      case '/':
        encodedName.replace(i, i + 1, "%%3");
        break;
      }
    }
    return encodedName.toString();
  }

  /**
   * Decodes a field name
   *
   * !!! NOT IMPLEMENTED NOTE.
   */
  public static String decode(String name) {
    throw new UnsupportedOperationException();
  }

}

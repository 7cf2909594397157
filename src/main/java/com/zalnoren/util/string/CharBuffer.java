/*
 * A growable, unsynchronized character buffer, reused through ObjectPool by NLS.fmt.
 */
package com.zalnoren.util.string;

public class CharBuffer {

  private char[] value;
  private int count;

  public CharBuffer() {
    value = new char[64];
  }

  private void ensure(int min) {
    if (min > value.length) {
      char[] n = new char[Math.max(min, value.length * 2)];
      System.arraycopy(value, 0, n, 0, count);
      value = n;
    }
  }

  public CharBuffer append(char c) {
    ensure(count + 1);
    value[count++] = c;
    return this;
  }

  public CharBuffer append(String s) {
    if (s == null) {
      s = "null";
    }
    int len = s.length();
    ensure(count + len);
    s.getChars(0, len, value, count);
    count += len;
    return this;
  }

  /**
   * Cuts the buffer to the given length (or pads it with '\0').
   */
  public void setLength(int len) {
    ensure(len);
    for (int i = count; i < len; i++) {
      value[i] = 0;
    }
    count = len;
  }

  public String toString() {
    return new String(value, 0, count);
  }
}

/*
 * An object that writes its own state to a stream and reads it back; DBNode keeps such values as
 * the raw bytes of a node's value file.
 */
package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

public interface Externalizable {

  /**
   * Writes the object's state to the stream.
   */
  public void writeObject(OutputStream os) throws Exception;

  /**
   * Reads the object's state from the stream, as writeObject wrote it.
   */
  public void readObject(InputStream is) throws Exception;
}

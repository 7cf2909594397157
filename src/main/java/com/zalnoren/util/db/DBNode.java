/*
 * Wraps one directory of the database tree and reads or writes the single value file kept inside
 * it, named value.<type code> and holding the value as text. Child nodes are the subdirectories;
 * firstChild and next walk them in File.list order, and parent stops at the root of the DB that
 * made the node. setValue first
 * removes every file in the directory and then writes a new value file, so getValueFile can take
 * the first dotted file it finds and getType can read the type from its suffix. getValue reads
 * that text back and converts it by the type code, with %%null marking a stored null.
 */
package com.zalnoren.util.db;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.io.Externalizable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Represents a single node from the DB.
 * This can be: a db_table, a db_row or a db_field
 *
 */
public class DBNode {

  /**
   * The dir representing the node
   */
  private File dir;

  /**
   * The root dir of the DB the node belongs to; parent stops there
   */
  private File rootDir;

  /**
   * Constructs a new DBNode object with the given path
   * @param file The file (directory) that represents this node
   */
  public DBNode(File file) {
    // Nothing is checked here; isValid tells whether the directory exists.
    dir = file;
  }

  /**
   * Constructs a new DBNode object with the given path in the DB with the given root
   * @param file The file (directory) that represents this node
   * @param root The root directory of the DB
   */
  DBNode(File file, File root) {
    this(file);
    rootDir = root;
  }

  /**
   * Deletes the node : deletes the dir for it
   */
  public void delete() throws IOException {
    if (dir.exists()) {
      // Recursive; it stops at the first entry that cannot be deleted, which is reported here.
      if (!deleteDir(dir)) {
        throw new IOException("Cannot delete " + dir);
      }
    }
  }

  /**
   * Deletes all nodes in the node earlier than that
   */
  public void deleteAllBefore() throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the node with the specified name if it is found
   *
   * @param name The name of the node which should be returned
   * @return The first node with the name specified or <code>null</code> if
   * no such node is found
   */
  public DBNode find(String name) throws IOException {
    if (!isValid()) {
      return null;
    }
    // Only direct subdirectories are matched, and the name is compared with the on-disk name as
    // given, without encoding.
    String[] dirFiles = dir.list();
    // search for a child with that name
    for (int i = 0; i < dirFiles.length; i++) {
      File curFile = new File(dir, dirFiles[i]);
      if (curFile.isDirectory() && curFile.getName().equals(name)) {
        return new DBNode(curFile, rootDir);
      }
    }

    // no luck, no such dir found
    return null;
  }

  /**
   * Returns the first child node if any
   *
   * @return The first child if any, or <code>null</code> if there is no such
   */
  public DBNode firstChild() throws IOException {
    // The directory must exist, since File.list gives null for a missing one; plain files such as
    // the value file are skipped.
    String[] sChildren = dir.list();
    for (int i = 0; i < sChildren.length; i++) {
      File curChild = new File(dir, sChildren[i]);
      if (curChild.isDirectory()) {
        return new DBNode(curChild, rootDir);
      }
    }

    return null;
  }

  /**
   * Retuns the double value of the node
   *
   * @return The double value
   */
  public double getDoubleValue() throws IOException {
    // Goes through the text form of getValue, so any stored type whose text parses as a double
    // works; a missing or null value gives NullPointerException.
    return Double.parseDouble(getValue().toString());
  }

  /**
   * Retuns the int value of the node
   * @return The int value
   */
  public int getIntValue() throws IOException {
    return Integer.parseInt(getValue().toString());
  }

  /**
   * Retuns the long value of the node
   *
   * @return The long value
   */
  public long getLongValue() throws IOException {
    return Long.parseLong(getValue().toString());
  }

  /**
   * Retuns the name of the node.
   *
   * @return The name of the node
   */
  public String getName() {
    return dir.getName();
  }

  /**
   * Retuns the type of the node. Search for the file with a name containing a
   * "." and looks after the value followed by the ".". This should be the type
   * of the node.
   *
   * @return The type of the node
   */
  public byte getType() {
    // No value file means EMPTY, 0.
    File valueFile = getValueFile();
    if (null == valueFile) {
      return DB.EMPTY;
    }
    String valueFilename = valueFile.getName();

    // seek for the last "." as it may contain anything if we
    // write it manually (as in something custom ...)
    int iSeparator = valueFilename.lastIndexOf(".");
    // For value.4 the suffix after the last dot is "4", giving INT; a suffix that is not a byte
    // number throws NumberFormatException.
    return Byte.parseByte(valueFilename.substring(iSeparator + 1));
  }

  /**
   * Retuns the value of the node as an object. If the value can be cast to an
   * object of the type of the value, it is returned. If the value is of a type
   * that is not supported, <code>null</code> will be returned.
   *
   * @return The value
   * @throws IOException If the value file cannot be read
   */
  public Object getValue() throws IOException {
    File valueFile = getValueFile();
    if (null == valueFile) {
      return null;
    }

    // EMPTY marks a deleted value, so the file's contents are not read.
    if (DB.EMPTY == getType()) {
      return null;
    }

    // check for the %%null
    String sValue = readContents(valueFile);
    // Marker written by setValue when the value is null.
    if ("%%null".equals(sValue)) {
      return null;
    }

    // SHORT, CHARACTER, FLOAT, EXTERN, DAMAGED and unknown codes have no case and give null;
    // malformed text makes the numeric valueOf calls throw NumberFormatException.
    switch (getType()) {
      case DB.STRING:
        return sValue;
      case DB.BOOLEAN:
        return Boolean.valueOf(sValue);
      case DB.INT:
        return Integer.valueOf(sValue);
      case DB.LONG:
        return Long.valueOf(sValue);
      case DB.BYTE:
        return Byte.valueOf(sValue);
      case DB.DOUBLE:
        return Double.valueOf(sValue);
    }
    return null;
  }

  /**
   * Loads an externalizable from the value file of the node.
   * In case of an exception, it will log it.
   *
   * @param obj The object to load the state into
   */
  public void getValue(Externalizable obj) throws IOException {
    File valueFile = getValueFile();
    if (null == valueFile) {
      return;
    }
    // Any exception from reading is logged and not passed to the caller; the stream is always
    // closed.
    FileInputStream is = null;
    try {
      is = new FileInputStream(valueFile);
      obj.readObject(is);
    } catch (Exception e) {
      UtilActivator.log.error("Exception occurred during deserialization of object state!", e);
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (Exception e) {
      }
    }
  }

  /**
   * Load an array of value in the offset specified by the offset.Returns the
   * number of the bytes written to the buffer.The caller should check that type
   * of the data is EXTERN
   *
   * !!! NOT IMPLEMENTED NOTE.
   */
  public int getValue(byte[] bytes, int offset, int length) throws IOException {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns true if the node is correcly opened an in case it is open,
   * represents a valid node.
   *
   * @return true if the node is in a valid state
   */
  public boolean isValid() {
    return dir != null && dir.exists() && dir.isDirectory();
  }

  /**
   * Returns the next neighbour of the node with the same parent.
   *
   * @return The next neighbour of the node
   */
  public DBNode next() throws IOException {
    // Finds this node's position in the parent's listing, then returns the first directory after
    // it; the scan expects File.list to give the same order as in firstChild.
    String[] siblings = dir.getParentFile().list();
    for (int i = 0; i < siblings.length; i++) {
      File curSibling = new File(dir.getParentFile(), siblings[i]);
      // When this node is last, or no later entry is a directory, the search ends and null is
      // returned.
      if (dir.equals(curSibling) && i < siblings.length - 1) {
        // we have a next neighbour
        for (int j = i + 1; j < siblings.length; j++) {
          File curNextFile = new File(dir.getParentFile(), siblings[j]);
          if (curNextFile.isDirectory()) {
            return new DBNode(curNextFile, rootDir);
          }
        }
        // Stops once this node has been found, since later entries have already been checked.
        break;
      }
    }

    // we haven't found any
    return null;
  }

  /**
   * Returns the parent node of the current node. If the node is the root, it
   * will return null.
   *
   * @return The parent node of the node
   */
  public DBNode parent() throws IOException {
    // File.equals compares abstract paths, so the root is recognized only when its path matches
    // the root of the node's DB.
    if (dir.equals(rootDir)) {
      return null;
    }

    return new DBNode(dir.getParentFile(), rootDir);
  }

  /**
   * Sets a value for the node.
   * Could be used for example like that: node.setValue(new Integer(1), DB.INT)
   *
   * @param value The value of the node
   * @param type The type of the node: null,string,boolean etc
   */
  public void setValue(Object value, int type) throws IOException {
    // delete the value if any is present
    deleteValue();

    // The type code becomes the file suffix, so type 4 gives value.4, which getType parses back.
    File valueFile = new File(dir, "value." + type);
    valueFile.createNewFile();
    // if we've got externalizable, we serialize it and are done,
    // otherwise we write the value.
    if (value instanceof Externalizable) {
      // The object writes its own bytes, and no text is saved for it.
      Externalizable obj = (Externalizable)value;

      // errors while writing are passed to the caller; the stream is always closed
      OutputStream os = null;
      try {
        os = new FileOutputStream(valueFile);
        obj.writeObject(os);
      } catch (Exception e) {
        throw new IOException("Exception occurred during serialization of object state!", e);
      } finally {
        try {
          if (os != null) {
            os.close();
          }
        } catch (Exception e) {
        }
      }
      // Returns here so the text branch below does not overwrite those bytes.
      return;
    }

    String savedValue;
    if (value == null) {
      // getValue turns this marker back into null.
      savedValue = "%%null";
    } else {
      savedValue = value.toString();
    }
    saveContents(savedValue, valueFile);
  }

  /**
   * Set the node value to integer one
   *
   * @param value The integer value of the node
   */
  public void setValue(int value) throws IOException {
    setValue(new Integer(value), DB.INT);
  }

  /**
   * Set the node value to long one
   *
   * @param value The long value of the node
   */
  public void setValue(long value) throws IOException {
    setValue(new Long(value), DB.LONG);
  }

  /**
   * Set the node value to double one
   *
   * @param value The double value of the node
   */
  public void setValue(double value) throws IOException {
    setValue(new Double(value), DB.DOUBLE);
  }

  //////////////////////////////////////////////////////////////////////////////
  /// Helper methods
  //////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the value file of the node (if any)
   *
   * @return The value File of the node (if any) or <code>null</code>
   */
  private File getValueFile() {
    if (!isValid()) {
      // that's all as there is no such dir
      return null;
    }

    // The first plain file with a dot in its name is taken; setValue removes all files before
    // writing, so it leaves just one such file.
    String[] dirFiles = dir.list();
    // search for a value file
    for (int i = 0; i < dirFiles.length; i++) {
      File curFile = new File(dir, dirFiles[i]);
      if (!curFile.isDirectory() && -1 != curFile.getName().indexOf(".")) {
        // we got what we want exactly
        return curFile;
      }
    }

    return null;
  }

  /**
   * Deletes the value of the node if any.
   */
  private void deleteValue() {
    // listFiles gives null when the directory does not exist, in which case there is nothing to
    // remove.
    File[] contents = dir.listFiles();
    if (contents == null) {
      return;
    }

    // no recursion; non-empty subdirectories are left in place
    for (int i = 0; i < contents.length; i++) {
      // Empty child directories are removed along with the value file.
      contents[i].delete();
    }
  }

  /**
   * Deletes all files and subdirectories under dir. Returns true if all
   * deletions were successful. If a deletion fails, the method stops attempting
   * to delete and returns false.
   */
  public static boolean deleteDir(File dir) {
    // Children are deleted depth first so that each directory is empty when its own delete runs; a
    // plain file skips the loop and is deleted directly.
    if (dir.isDirectory()) {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++) {
        boolean success = deleteDir(new File(dir, children[i]));
        if (!success) {
          return false;
        }
      }
    }

    // The directory is now empty so delete it
    return dir.delete();
  }

  /**
   * Reads the contens of the file and returns its value as string.
   *
   * @param file The file to read the contents from
   * @return The string value of the file
   * @throws IOException If the file cannot be read
   */
  public static String readContents(File file) throws IOException {
    FileReader reader = new FileReader(file);
    // The buffer gets one char per byte of file length, enough for any encoding; multi-byte
    // chars decode to fewer chars, so only those read are kept.
    char[] fileChars = new char[(int)file.length()];
    int n = 0, r;
    while (n < fileChars.length && (r = reader.read(fileChars, n, fileChars.length - n)) > 0) {
      n += r;
    }
    reader.close();
    return new String(fileChars, 0, n);
  }

  /**
   * Saves the string specified in the file specified.
   * Errors are logged and thrown.
   *
   * @param sContents The contents to save in the file
   * @param file The file to save in
   * @throws IOException If the file cannot be written
   */
  public static void saveContents(String sContents, File file) throws IOException {
    try {
      if (!file.exists()) {
        file.createNewFile();
      }

      // FileWriter truncates any earlier contents before writing.
      FileWriter writer = new FileWriter(file);
      writer.write(sContents);
      writer.close();
    } catch (Exception e) {
      UtilActivator.log.error("Exception occurred while saving contents!", e);
      throw e;
    }
  }
}

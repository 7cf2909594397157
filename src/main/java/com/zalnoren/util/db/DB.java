/*
 * Maps a tree of named keys onto directories under a root directory, so a table, record or column
 * is a directory reached by joining the encoded parts of a name array. Every lookup goes through
 * getNode, which builds a DBNode for the path from getPath, and reads, type queries and deletes
 * are passed to that node. setValue first creates any missing directory level and then lets the
 * node write its value file. Each DB keeps its own root, and the nodes it makes carry it, so
 * DBNode.parent stops there.
 */
package com.zalnoren.util.db;

import com.zalnoren.util.io.Externalizable;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Embedded Data Base. Every child node of that is the name of table.
 * Every table node has subnodes which are the records.
 * Every record has one subnode per column.
 * Every column has its own name, data type and value.
 */
public class DB {

	/**
	 * Base dir of the database
	 */
	protected File rootDir;
	
	/**
	 * Data type constants.
	 * 
	 * <ul>
	 *       0 - EMPTY (deleted)
	 *       2 - STRING
	 *       4 - INT
	 *       6 - SHORT
	 *       8 - LONG
	 *      10 - BOOLEAN
	 *      12 - BYTE
	 *      14 - CHARACTER
	 *      16 - FLOAT
	 *      18 - DOUBLE
	 *      20 - EXTERN
	 *      32 - DAMAGED
	 * </ul>
	 */
	public static final byte EMPTY      = 0x00;
	/**
	 * These codes are stored as the decimal suffix of a node's value file name, so INT gives
	 * value.4; DBNode.getValue turns only STRING, BOOLEAN, INT, LONG, BYTE and DOUBLE back into
	 * objects.
	 */
	public static final byte STRING 	= 0x02;
	public static final byte INT 	    = 0x04;
	public static final byte SHORT  	= 0x06;
	public static final byte LONG   	= 0x08;
	public static final byte BOOLEAN    = 0x0A;
	public static final byte BYTE   	= 0x0C;
	public static final byte CHARACTER  = 0x0E;
	public static final byte FLOAT  	= 0x10;
	public static final byte DOUBLE	    = 0x12;
	public static final byte EXTERN     = 0x14;
	public static final byte DAMAGED    = 0x20;

	/**
	 * List of what is listed in <i>list</i> method
	 */
	public static final byte NODE = 0;
	/**
	 * Used by list: NODE keeps children that have a subdirectory of their own, KEY keeps children
	 * without one, and ALL keeps every child.
	 */
	public static final byte KEY  = 1;
	public static final byte ALL  = 2;

	/**
	 * Creates an empty database in the specified directory
	 * 
	 * @param root_dir The root directory of the DB
	 */
	public DB(File root_dir) {
		// mkdir makes only the last level of this path, and its result is not checked.
		rootDir = root_dir;
		if (!rootDir.exists()) {
			rootDir.mkdir();
		}
	}

	/**
	 * Backs up the db file
	 * 
	 * !!! NOT IMPLEMENTED NOTE.
	 */
	public void backup() {
	  throw new UnsupportedOperationException();
	}

	/**
	 * Removes the value for the key ( the table, the data record or the table record column).
	 * 
	 * @param name The name array of the key which value to delete
	 */
	public void delete(String[] name) throws IOException {
	  // Removes the node's whole directory tree, including child nodes and the value file; a
	  // missing node is left as it is.
	  getNode(name).delete();
	}

	/**
	 * Retrieves the double value for the key if its datatype is DOUBLE.
	 * 
	 * @param name The name array of the key
	 * @return The double value for the key
	 */
	public double getDoubleValue(String[] name) throws IOException {
	  // The stored text is parsed, so an INT value "5" reads as 5.0; a node without a value makes
	  // the parse throw NullPointerException.
	  return getNode(name).getDoubleValue();
	}

	/**
	 * Retrieves the int value for the key if its datatype is INT.
	 * 
	 * @param name The name array of the key
	 * @return The int value for the key
	 */
	public int getIntValue(String[] name) throws IOException {
	  // Parsing goes through the stored text, so a DOUBLE value such as "2.5" raises
	  // NumberFormatException here.
	  return getNode(name).getIntValue();
	}

	/**
	 * Retrieves the long value for the key if its datatype is LONG.
	 * 
	 * @param name The name array of the key
	 * @return The long value for the key
	 */
	public long getLongValue(String[] name) throws IOException {
	  // An INT value such as "7" also parses here, since only the text is used.
	  return getNode(name).getLongValue();
	}

	/**
	 * Retrieves a DBNode from the database
	 * 
	 * @param name The name array of the node
	 * @return The DBNode which name is specified
	 */
	public DBNode getNode(String[] name) throws IOException {
	  // No file system access happens here; the node may point at a directory that does not exist,
	  // which isPresent checks.
	  return new DBNode(new File(rootDir, getPath(name)), rootDir);
	}
	
	/**
	 * Joins the encoded parts with '/' and skips null entries, so {"t", null, "a:b"} becomes
	 * "t/a%%2b/"; java.io.File drops the trailing slash when it normalizes the path.
	 */
	private String getPath(String[] name) {
	  String sJoinedPath = ""; 
    for (int i = 0; i < name.length; i++) {
      if (name[i] != null) {
          sJoinedPath += Encoder.encode(name[i]) + "/";
      }
    }
    return sJoinedPath;
	}
	

	/**
	 * Retrieves the type of the key's value
	 * 
	 * @param name The name array of the key
	 * @return The type of the key's value. 0 if no one is present
	 */
	public byte getType(String[] name) throws IOException {
	  // Returns EMPTY (0) when the node or its value file is missing.
	  return getNode(name).getType();
	}

	/**
	 * Retrieves the value for the key of any type
	 * 
	 * @param name The name array of the key
	 * @return The value for the key as an Object
	 */
	public Object getValue(String[] name) throws IOException {
    // Null covers a missing node, a stored null and any type without a conversion in
    // DBNode.getValue.
    return getNode(name).getValue();
	}

	/**
	 * Retrieves the extern value for the key if its datatype is EXTERN
	 * 
	 * !!! NOT IMPLEMENTED NOTE.
	 * @param name The name array of the key
	 * @param value The output value
	 */
	public void getValue(String[] name, Externalizable value) throws IOException, IllegalArgumentException {
	  throw new UnsupportedOperationException();
	}

	/**
	 * Retrieves the extern value for the key if its datatype is EXTERN
	 * 
	 * !!! NOT IMPLEMENTED NOTE.
	 * @param name The name array of the key
	 * @param byteArray The output array
	 * @param off The offset
	 * @param length The length
	 * @return The number of the wanted bytes
	 */
	public int getValue(String[] name, byte[] byteArray, int off, int length) throws IOException {
    throw new UnsupportedOperationException();
	}

	/**
	 * Retuns true if an array is present as a value of the key
	 * 
	 * !!! NOT IMPLEMENTED NOTE.
	 * @param name The name array of the key
	 * @return true if an array is present as a value of the key
	 */
	public boolean isArray(String[] name) throws IOException {
    throw new UnsupportedOperationException();
	}

	/**
	 * Check if the db is closed (thus saved and unlocked)
	 * 
	 * !!! NOT IMPLEMENTED NOTE.
	 * @return true if it is closed.
	 */
	public boolean isClosed() {
    throw new UnsupportedOperationException();
	}

	/**
	 * Check if the db is in critical state
	 * 
	 * !!! NOT IMPLEMENTED NOTE.
	 * @return true if it is in critical state
	 */
	public boolean isCritical() {
    throw new UnsupportedOperationException();
	}

	/**
	 * Returns true if the node exists.
	 * @param name The name array of the node
	 * @return true if the node exists.
	 */
	public boolean isPresent(String[] name) throws IOException {
	  // Checks only that the path is an existing directory, whether or not it holds a value file.
	  return getNode(name).isValid();
	}

	/**
	 * Lists the nodes of all or of specified type. 
	 * @param name The name array of the parent node
	 * @param listWhat NODE, KEY, ALL
	 * @return The names of the matching children, or <code>null</code> if the node is not present
	 */
	public String[] list(String[] name, byte listWhat) throws IOException {
	  // Checked first because firstChild lists the directory and needs it to exist.
	  if (!isPresent(name)) {
	    return null;
	  }
	  Vector vFilteredChildren = new Vector();
	  // Children are walked in the order File.list returns, through firstChild and then next.
	  DBNode curChildNode = getNode(name).firstChild();
	  while (null != curChildNode) {
	    // Each test calls firstChild on the child, so NODE and KEY depend on whether the child has
	    // a subdirectory, not on whether it has a value file.
	    if (listWhat == ALL
	        || (listWhat == NODE && curChildNode.firstChild() != null)
	        || (listWhat == KEY && curChildNode.firstChild() == null)) {
	          // The on-disk name is added, so encoded text such as %%3 is returned as it is.
	          vFilteredChildren.add(curChildNode.getName());
	        }
	    curChildNode = curChildNode.next();
	  }
	  String[] sFilteredChildren = new String[vFilteredChildren.size()];
	  vFilteredChildren.copyInto(sFilteredChildren);
	  return sFilteredChildren;
	}

	/**
	 * Lock the database.
	 * 
	 * !!! NOT IMPLEMENTED NOTE. Does nothing.
	 */
	public void lock() {
	}

	/**
	 * Move a node in a place
	 * 
	 * !!! NOT IMPLEMENTED NOTE.
	 * @param name The name array of the source node (the node)
	 * @param newParent The name array of the destination node
	 */
	public void move(String[] name, String[] newParent) throws IOException {
	  throw new UnsupportedOperationException();
	}

	/**
	 * Save the changes in the DB.
	 * 
	 * !!! NOT IMPLEMENTED NOTE.
	 */
	public void save() {
	  throw new UnsupportedOperationException();
	}

	/**
	 * Set a value of any supported type for the node.
	 * @param name The name array of the node
	 * @param val The value of the node
	 * @param type The type of the value
	 */
	public void setValue(String[] name, Object val, byte type) throws IOException {
	  // mkdir creates one level at a time, so each part is made in order from the root down; null
	  // parts are skipped, as in getPath.
	  if (!isPresent(name)) {
	    File curDir = rootDir;
	    for (int i = 0; i < name.length; i++) {
	      if ( null != name[i] ) {
	        curDir = new File(curDir, Encoder.encode(name[i]));
	        if (!curDir.exists()) {
	          curDir.mkdir();
	        }
	      }
	    }
	  }
	  // The node then clears its old files and writes value.<type>, for example value.4 for an
	  // int.
	  getNode(name).setValue(val, type);
	}
	
	/**
	 * Set the value of the node of INT
	 * @param name The name array of the node
	 * @param value The integer value
	 */
	public void setValue(String[] name, int value) throws IOException {
	  // Boxed and stored as INT, so the value file holds the decimal text of the number.
	  setValue(name, new Integer(value), INT);
	}
	
	/**
	 * Set the value of the node of LONG
	 * @param name The name array of the node
	 * @param value The long value
	 */
	public void setValue(String[] name, long value) throws IOException {
    setValue(name, new Long(value), LONG);
	}

	/**
	 * Set the value of the node of DOUBLE
	 * 
	 * @param name The name array of the node
	 * @param value The double value
	 */
	public void setValue(String[] name, double value) throws IOException {
    setValue(name, new Double(value), DOUBLE);
	}

	/**
	 * Unlock the database
	 * 
	 * !!! NOT IMPLEMENTED NOTE. Does nothing.
	 */
	public void unlock() {
	}

}

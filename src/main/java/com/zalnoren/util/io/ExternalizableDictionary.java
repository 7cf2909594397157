/*
 * The Dictionary that services hand out: property and resource tables (SystemService,
 * ResourceManager) of keys and values.
 */
package com.zalnoren.util.io;

import java.util.Hashtable;

public class ExternalizableDictionary extends Hashtable {

  public ExternalizableDictionary(int initialCapacity, float loadFactor) {
    super(initialCapacity, loadFactor);
  }
}

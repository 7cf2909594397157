/*
 * Properties whose load assigns each key to the message field of the same name instead of
 * keeping it. A field already assigned from a more specific locale file keeps its value, and the
 * key is marked NLS.ASSIGNED in the field map that NLS.load checks afterwards. Keys without a
 * public static non-final field are ignored.
 */
package com.zalnoren.util.propertiesfile;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;

class NLSProperties extends Properties {

  private Map fields;
  private String name;
  private boolean isAccessible;

  /**
   * @param fields field name to Field map of the message class
   * @param name the properties file name, for error messages
   * @param isAccessible whether the message class is public
   */
  NLSProperties(Map fields, String name, boolean isAccessible) {
    this.fields = fields;
    this.name = name;
    this.isAccessible = isAccessible;
  }

  public synchronized Object put(Object key, Object value) {
    Object field = fields.get(key);
    if (!(field instanceof Field)) {
      // no such field, or already assigned
      return null;
    }
    Field f = (Field) field;
    if ((f.getModifiers() & NLS.MOD_MASK) != NLS.MOD_EXPECTED) {
      return null;
    }
    try {
      if (!isAccessible) {
        f.setAccessible(true);
      }
      f.set(null, value);
      fields.put(key, NLS.ASSIGNED);
    } catch (Exception e) {
      throw new RuntimeException("NLS cannot set '" + key + "' from " + name + ": " + e);
    }
    return null;
  }
}

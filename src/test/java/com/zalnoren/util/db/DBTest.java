/*
 * The file-tree DB: values of each kind stored, read back after reopening, listed and deleted;
 * Externalizable values; missing nodes, unparsable values, failing serialization and deserialization.
 */
package com.zalnoren.util.db;

import static org.junit.Assert.*;

import com.zalnoren.util.UtilActivator;
import com.zalnoren.util.io.Externalizable;
import com.zalnoren.util.ref.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class DBTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  static class Point implements Externalizable {
    int x, y;
    /**
     * The stream passed to readObject is kept so the test can check afterwards that the DB closed
     * it.
     */
    InputStream in;
    public void writeObject(OutputStream os) throws Exception {
      // A negative x makes serialization fail on purpose; errorPaths expects the exception to
      // reach the caller wrapped in an IOException.
      if (x < 0) {
        throw new IllegalArgumentException("x < 0");
      }
      // OutputStream.write keeps only the low 8 bits, so x=3, y=7 are stored as the two bytes 3
      // and 7, and values above 255 would not survive.
      os.write(x);
      os.write(y);
    }
    public void readObject(InputStream is) throws Exception {
      in = is;
      x = is.read();
      y = is.read();
      // read returns -1 at end of stream, so a value shorter than two bytes ends in EOFException,
      // possibly after x was already filled.
      if (y < 0) {
        throw new java.io.EOFException();
      }
    }
  }

  /**
   * Builds a three-part path; tests pass null for the trailing parts to address a node, or a value
   * only two levels deep.
   */
  static String[] n(String a, String b, String c) {
    return new String[] {a, b, c};
  }

  @Test
  public void storesReadsAfterReopenAndDeletes() throws Exception {
    File root = new File(tmp.getRoot(), "db");
    DB db = new DB(root);
    // The text has non-ASCII letters and a slash, checking that both come back unchanged.
    db.setValue(n("users", "r1", "name"), "Grüße a/b", DB.STRING);
    db.setValue(n("users", "r1", "age"), 42);
    db.setValue(n("users", "r1", "id"), 1234567890123L);
    db.setValue(n("users", "r1", "score"), 2.5);
    db.setValue(n("users", "r1", "ok"), Boolean.TRUE, DB.BOOLEAN);
    db.setValue(n("users", "r1", "nothing"), null, DB.STRING);
    // A path element containing a slash; it is expected to be listed later in the escaped form
    // "a%%3b".
    db.setValue(n("users", "a/b", null), "slash", DB.STRING);
    Point p = new Point();
    p.x = 3;
    p.y = 7;
    db.setValue(n("users", "r1", "pos"), p, DB.EXTERN);

    // A fresh DB on the same root makes every read below come from disk, not from the instance
    // that wrote the values.
    db = new DB(root);
    // a second database elsewhere leaves the first one in its own directory
    new DB(new File(tmp.getRoot(), "other"));
    assertEquals("Grüße a/b", db.getValue(n("users", "r1", "name")));
    assertEquals(42, db.getIntValue(n("users", "r1", "age")));
    assertEquals(1234567890123L, db.getLongValue(n("users", "r1", "id")));
    assertEquals(2.5, db.getDoubleValue(n("users", "r1", "score")), 0);
    assertEquals(Boolean.TRUE, db.getValue(n("users", "r1", "ok")));
    assertEquals(DB.BOOLEAN, db.getType(n("users", "r1", "ok")));
    assertNull(db.getValue(n("users", "r1", "nothing")));
    assertEquals("slash", db.getValue(n("users", "a/b", null)));
    assertEquals(DB.EXTERN, db.getType(n("users", "r1", "pos")));
    Point q = new Point();
    // getValue with a target fills the given Externalizable from the stored bytes.
    db.getNode(n("users", "r1", "pos")).getValue(q);
    assertEquals(3, q.x);
    assertEquals(7, q.y);
    // The read is expected to throw IOException, showing that getValue closed the value's stream
    // before returning.
    try {
      q.in.read();
      fail("value stream left open");
    } catch (IOException e) {
    }

    // The listing order is not fixed, hence the sort before comparing.
    String[] all = db.list(n("users", "r1", null), DB.ALL);
    Arrays.sort(all);
    assertEquals(Arrays.asList(new String[] {"age", "id", "name", "nothing", "ok", "pos", "score"}), Arrays.asList(all));
    // NODE and KEY split the children of users: r1 has children of its own, while a/b holds a
    // value and shows only among keys.
    String[] nodes = db.list(n("users", null, null), DB.NODE);
    assertEquals(Arrays.asList(new String[] {"r1"}), Arrays.asList(nodes));
    String[] keys = db.list(n("users", null, null), DB.KEY);
    assertEquals(Arrays.asList(new String[] {"a%%3b"}), Arrays.asList(keys));

    // Overwriting age with a string replaces its type as well as its value.
    db.setValue(n("users", "r1", "age"), "older", DB.STRING);
    assertEquals(DB.STRING, db.getType(n("users", "r1", "age")));
    db.delete(n("users", "r1", "age"));
    assertFalse(db.isPresent(n("users", "r1", "age")));
    // Deleting the node r1 removes the values under it but leaves the parent users in place.
    db.delete(n("users", "r1", null));
    assertFalse(db.isPresent(n("users", "r1", "name")));
    assertTrue(db.isPresent(n("users", null, null)));
  }

  @Test
  public void errorPaths() throws Exception {
    // A missing path is expected to give null from getValue, EMPTY from getType and a null list,
    // and delete on it does nothing.
    DB db = new DB(tmp.getRoot());
    String[] missing = n("no", "such", null);
    assertNull(db.getValue(missing));
    assertEquals(DB.EMPTY, db.getType(missing));
    assertNull(db.list(missing, DB.ALL));
    db.delete(missing);
    // Unlike getValue, the double getter on a missing path is expected to throw
    // NullPointerException.
    try {
      db.getDoubleValue(missing);
      fail();
    } catch (NullPointerException e) {
    }
    db.setValue(n("t", "d", null), 2.5);
    // Reading the stored 2.5 through the int getter is expected to throw NumberFormatException
    // rather than truncate to 2.
    try {
      db.getIntValue(n("t", "d", null));
      fail();
    } catch (NumberFormatException e) {
    }
    Point bad = new Point();
    bad.x = -1;
    try {
      db.setValue(n("t", "f", null), bad, DB.EXTERN);
      fail();
    } catch (IOException e) {
      assertTrue(e.getCause() instanceof IllegalArgumentException);
    }
    // a value too short for Point: the failure is logged, not thrown
    db.setValue(n("t", "e", null), "x", DB.EXTERN);
    // getValue without a target object is expected to return null for this EXTERN value.
    assertNull(db.getValue(n("t", "e", null)));
    // The read failure goes to UtilActivator.log, so it is swapped for a Log on a stub context and
    // restored in finally for the other tests.
    Log saved = UtilActivator.log;
    UtilActivator.log = new Log(context(), false);
    try {
      Point q = new Point();
      db.getNode(n("t", "e", null)).getValue(q);
      // readObject read 'x' into x before hitting the end of the stream, and getValue is expected
      // to swallow the EOFException.
      assertEquals('x', q.x);
    } finally {
      UtilActivator.log = saved;
    }
  }

  /**
   * The stub context returns the stub Bundle from getBundle, and null or 0 from every other call.
   */
  static BundleContext context() {
    final Bundle bundle = (Bundle) proxy(Bundle.class, null);
    return (BundleContext) proxy(BundleContext.class, bundle);
  }

  static Object proxy(Class c, final Object bundle) {
    return Proxy.newProxyInstance(DBTest.class.getClassLoader(), new Class[] {c}, new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        if ("getBundle".equals(m.getName())) {
          return bundle;
        }
        // Methods returning long get 0, because a proxy handler returning null for a primitive
        // return type makes the call throw NullPointerException.
        return m.getReturnType() == long.class ? new Long(0) : null;
      }
    });
  }
}

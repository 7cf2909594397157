/*
 * NLS.fmt (parameters, escapes, braces without a parameter) and message classes loaded from
 * msg*.properties with locale variants; ResourceBundle chains over the same files, and a cached
 * lookup of a file that a bundle lacks.
 */
package com.zalnoren.util.propertiesfile;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;

import com.zalnoren.util.EquinoxRun;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.PackageAdmin;

public class NLSTest {

  static final String BASE = "com.zalnoren.util.propertiesfile.msg";

  /**
   * initializeMessages fills its public static String fields from the keys of the same names.
   */
  static class Messages extends NLS {
    public static String a;
    public static String b;
    public static String c;
  }

  /**
   * The field missing has no key in the files, so initializeMessages must fail on it.
   */
  static class MissingMessages extends NLS {
    public static String a;
    public static String missing;
  }

  /**
   * JUnit makes a new instance for each test, so this field holds the default locale found before
   * that test, and the After method puts it back.
   */
  Locale saved = Locale.getDefault();

  @After
  public void restoreLocale() {
    Locale.setDefault(saved);
  }

  @Test
  public void fmtSubstitutesParams() {
    // A null argument prints as null, and each index picks its own argument.
    assertEquals("x=1, y=2, z=null, w=4", NLS.fmt("x={0}, y={1}, z={2}, w={3}", "1", "2", null, "4"));
    assertEquals("b a b", NLS.fmt("{1} {0} {1}", new Object[] {"a", "b"}));
  }

  @Test
  public void fmtInBundleMeasureLines() throws Exception {
    String out = EquinoxRun.run(null, false, "mbs.measurements.full=true", "mbs.putil.console=true");
    assertTrue(out, out.matches("(?s).*\\[Putil Activator\\] Init Log took: \\d+\\s.*"));
  }

  @Test
  public void fmtEscapes() {
    // The Java literal is \{0} is {0}\\\ . A backslash keeps the next brace literal, a doubled one
    // gives a single backslash, and the last lone one is dropped.
    assertEquals("{0} is v\\", NLS.fmt("\\{0} is {0}\\\\\\", "v"));
  }

  @Test
  public void fmtLeavesBracesWithoutParamAsText() {
    // Only {0} has an argument here. {1}, {x}, {00}, the unclosed {0 and a trailing brace are
    // copied as text, and a null argument array leaves {0} as it is.
    assertEquals("a {1} {x} {00} {0", NLS.fmt("{0} {1} {x} {00} {0", "a"));
    assertEquals("{0}", NLS.fmt("{0}", (Object[]) null));
    assertEquals("end {", NLS.fmt("end {", "a"));
  }

  @Test
  public void loadsMessagesWithLocaleVariants() {
    // With de_DE, each key falls back on its own: a comes from the base file, b from the de file
    // and c from the de_DE file.
    Locale.setDefault(new Locale("de", "DE"));
    NLS.initializeMessages(BASE, Messages.class);
    assertEquals("base a", Messages.a);
    assertEquals("de b", Messages.b);
    assertEquals("de_DE c", Messages.c);
  }

  @Test
  public void reportsMissingKey() {
    Locale.setDefault(Locale.FRANCE);
    try {
      NLS.initializeMessages(BASE, MissingMessages.class);
      fail();
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("missing key 'missing'") != -1);
    }
  }

  @Test
  public void resourceBundleServesChain() {
    Bundle bundle = (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Bundle.class},
      new InvocationHandler() {
        public Object invoke(Object proxy, Method m, Object[] args) {
          // The proxy serves getResource from the test class path and returns null from every
          // other method.
          return "getResource".equals(m.getName()) ? getClass().getClassLoader().getResource((String) args[0]) : null;
        }
      });
    ResourceBundle rb = ResourceBundle.getBundle(BASE, "de_DE", bundle);
    assertEquals("de_DE", rb.getLocale());
    assertEquals("base a", rb.getObject("a"));
    assertEquals("de b", rb.getObject("b"));
    assertEquals("de_DE c", rb.getObject("c"));
    try {
      rb.getObject("nokey");
      fail();
    } catch (MissingResourceException e) {
      assertEquals("nokey", e.getKey());
    }
    // An unknown base name gives null instead of throwing.
    assertNull(ResourceBundle.getBundle("no.such", "de_DE", bundle));
  }

  @Test
  public void cachedLookupOfMissingFileGivesNull() throws Exception {
    InvocationHandler nothing = new InvocationHandler() {
      public Object invoke(Object proxy, Method m, Object[] args) {
        // Both proxies answer 7 for methods returning long, 0 for int and null otherwise, so the
        // bundle offers no resources.
        return m.getReturnType() == long.class ? (Object) new Long(7)
            : m.getReturnType() == int.class ? (Object) new Integer(0) : null;
      }
    };
    ClassLoader cl = getClass().getClassLoader();
    Bundle bundle = (Bundle) Proxy.newProxyInstance(cl, new Class[] {Bundle.class}, nothing);
    PackageAdmin pa = (PackageAdmin) Proxy.newProxyInstance(cl, new Class[] {PackageAdmin.class}, nothing);
    // The static cache fields are set by reflection to take the cached path, and restored in
    // finally so that later tests see the old state.
    Field hasCache = ResourceBundle.class.getDeclaredField("hasCache");
    Field cache = ResourceBundle.class.getDeclaredField("cache");
    hasCache.setAccessible(true);
    cache.setAccessible(true);
    boolean savedFlag = hasCache.getBoolean(null);
    Object savedCache = cache.get(null);
    hasCache.setBoolean(null, true);
    cache.set(null, new Hashtable());
    try {
      assertNull(ResourceBundle.getBundle("no.such", "de_DE", bundle, pa));
    } finally {
      hasCache.setBoolean(null, savedFlag);
      cache.set(null, savedCache);
    }
  }
}

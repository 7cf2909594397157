/*
 * Builds chains of properties-backed resource bundles for an OSGi bundle and locale. Each file
 * found for a more specific locale variant gets the less specific one as its parent, and getObject
 * walks that chain. getBundle derives file names from NLS.makeLocaleVariants and loads them from
 * the base name upward. When the mbs.resourcebundle.cache flag is on, it also stores each level in
 * a static Hashtable keyed by bundle id, variant and base path. getLocales lists the locale
 * suffixes present next to a base file, and the removeFromCache methods drop cached entries for
 * one base name or a whole bundle.
 */
package com.zalnoren.util.propertiesfile;

import com.zalnoren.util.security.SecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * ResourceBundle represents a collection of resources for a given key in
 * a Properties file for particular locale and parent bundles for the
 * corresponding key - if any.
 *
 * The ResourceBundle is hierarchical. That is ResourceBundles could have parent 
 * ResourceBundles which in turn could have parent ResourceBundles and so on. And
 * so if some key is picked up in one of the parent bundles of the calling
 * ResourceBundle then that key could be obtained by calling the getObject method.
 */
public class ResourceBundle {
  /**
   * Separates bundle id, locale and base path in cache keys, e.g. 12^de_DE^res/msg;
   * removeFromCache(Bundle) parses the id before the first one.
   */
  private final static char CACHE_KEY_DELIMITER = '^';
  /**
   * Read once at class load; when it is false the cache stays null, and every cache access below
   * is guarded by this flag.
   */
  private static boolean hasCache = new SecurityUtil(false).getBooleanProperty("mbs.resourcebundle.cache");
  private static Dictionary cache;
  private String locale;
  private ResourceBundle parent;
  /**
   * Properties file name, reported as the class name in MissingResourceException.
   */
  private String name;
  /**
   * Entries of this level only; null is treated as empty and lookup goes straight to the parent.
   */
  protected Hashtable resources;
  static {

    // initialize static fields
    if (hasCache) {
      cache = new Hashtable(10);
    }
  }

  /**
   * Constructor
   * @param name
   *        String key of the ResourceBundle in the Properties file
   * @param resources
   *        Hashtable content of the Properties file
   */
  protected ResourceBundle(String name, Hashtable resources) {
    this.name = name;
    this.resources = resources;
    // Starts as the default locale; getBundle overwrites it with the exact variant the file was
    // loaded for.
    locale = Locale.getDefault().toString();
  }

  /**
   * Gets the locale
   * @return String
   *         locale
   */
  public String getLocale() {
    return locale;
  }

  /**
   * Gets the object with the "key" key value
   * @param key
   *        String
   * @return Object
   */
  public Object getObject(String key) throws MissingResourceException{
    // Checks this level first and then recurses into the parents, so a more specific file
    // overrides less specific ones; the exception is thrown only when no level has the key.
    Object obj = null;
    if (resources != null) {
      obj = resources.get(key);
    }
    if (obj == null && parent != null) {
      obj = parent.getObject(key);
    }
    if (obj == null) {
      throw new MissingResourceException("No such key", name, key);
    }
    return obj;
  }

  /**
   * Sets the locale
   * @param locale
   *        String
   */
  protected void setLocale(String locale) {
    this.locale = locale;
  }

  /**
   * Sets the parent ResourceBundle
   * @param parent
   */
  protected void setParent(ResourceBundle parent) {
    this.parent = parent;
  }

  /**
   * Gets a ResourceBundle for the given baseName and locale using
   * the provided Bundle to load it resource.
   *
   * Implementation note: loads available resource files and make
   * parent bundles links between all them along the path of the 
   * filenames derived from the baseName.
   *
   * Note: if given locale is null then default system locale is used.
   *
   * @param baseName
   *        String path to the file without locale info, without extension.
   * @param locale
   *        String
   * @param loader
   *        Bundle
   * @return ResourceBundle
   */
  public static ResourceBundle getBundle(String baseName, String locale,
      Bundle loader) {
    ResourceBundle bundle = null;
    if (locale == null) {
      locale = Locale.getDefault().toString();
    }
    //
    // Converting from java notation do path
    //
    if (baseName.indexOf('.') != -1) {
      baseName = baseName.replace('.', '/');
    }
    //
    // Getting the formated ResourceBundle names
    //
    Vector locales = NLS.makeLocaleVariants(locale);
    // size is the index of the trailing empty variant, so the loop starts with the base file and
    // ends with the most specific one, each load taking the previous result as parent. Example:
    // res/msg with de_DE reads res/msg.properties, then res/msg_de.properties, then
    // res/msg_de_DE.properties.
    int size = locales.size() - 1;
    String key = null;
    for (int i = size; i >= 0; i--) {
      String currentLocale = (String) locales.elementAt(i);
      if (hasCache) {
        //
        // If the cache is to be used then check for the bundle in the cache
        //
        key = String.valueOf(loader.getBundleId()) + CACHE_KEY_DELIMITER +
            currentLocale + CACHE_KEY_DELIMITER + baseName;
        // A cache hit already carries its own parents, so it replaces the chain built so far.
        ResourceBundle cachedBundle = (ResourceBundle) cache.get(key);
        if (cachedBundle != null) {
          bundle = cachedBundle;
          continue;
        }
      }
      String currentName = baseName + (i != size? "_": "") +
          currentLocale + ".properties";
      //
      // Loading the current ResourceBundle
      //
      try {
        // getResource searches through the bundle's class loading; a missing file is skipped
        // without caching, and the next variant keeps the current chain as parent.
        URL url = loader.getResource(currentName);
        if (url == null) {
          continue;
        }
        InputStream is = url.openStream();
        Properties props = new Properties();
        props.load(is);
        ResourceBundle loadedBundle = new ResourceBundle(currentName, props);
        loadedBundle.setLocale(currentLocale);
        loadedBundle.setParent(bundle);
        bundle = loadedBundle;
        is.close();
      } catch (IOException ioe) {
        // A file that fails to read is skipped like a missing one and is not cached.
        continue;
      }
      // Caches the chain head loaded for this variant under its key.
      if (hasCache) {
        //
        // If the cache is to be used then add current ResourceBundle to it
        //
        cache.put(key, bundle);
      }
    }
    // Null when no variant file was found and nothing was cached.
    return bundle;
  }

  /**
   * Gets a ResourceBundle for the given baseName and locale using
   * the provided Bundle to load it resource.
   *
   * Implementation note: loads available resource files and make
   * parent bundles links between all them along the path of the
   * filenames derived from the baseName.
   *
   * @param baseName
   *        String path to the file without locale info, without extension.
   * @param locale
   *        String sufixe informing locale of the desired resourceBundle.
   * @param loader
   *        Bundle the calling bundle
   * @param pa PackageAdmin This argument is used for supporting bundle fragments:
   * a fragment loader is replaced by its host and the host's fragments are searched
   * for entries missing in the host.
   * @return ResourceBundle
   */
  public static ResourceBundle getBundle(String baseName, String locale,
      Bundle loader, PackageAdmin pa) {
    ResourceBundle bundle = null;
    if (locale == null) {
      locale = Locale.getDefault().toString();
    }
    //
    // Converting from java notation do path
    //
    if (baseName.indexOf('.') != -1) {
      baseName = baseName.replace('.', '/');
    }
    //
    // Getting the formated ResourceBundle names
    //
    Vector locales = NLS.makeLocaleVariants(locale);
    int size = locales.size() - 1;
    String key = null;
    for (int i = size; i >= 0; i--) {
      String currentLocale = (String) locales.elementAt(i);
      if (hasCache) {
        //
        // If the cache is to be used then check for the bundle in the cache
        //
        key = String.valueOf(loader.getBundleId()) + CACHE_KEY_DELIMITER +
            currentLocale + CACHE_KEY_DELIMITER + baseName;
        ResourceBundle cachedBundle = (ResourceBundle) cache.get(key);
        if (cachedBundle != null) {
          bundle = cachedBundle;
          continue;
        }
      }
      String currentName = baseName + (i != size? "_": "") +
          currentLocale + ".properties";
      //
      // Loading the current ResourceBundle
      //
      try {
        // Type 1 is PackageAdmin.BUNDLE_TYPE_FRAGMENT: a fragment is replaced by its first host,
        // and loader stays that host for the remaining variants.
        if (pa.getBundleType(loader) == PackageAdmin.BUNDLE_TYPE_FRAGMENT) {
          Bundle[] host = pa.getHosts(loader);
          if (host != null) {
            loader = host[0];
          }
        }
        // getEntry looks only inside the bundle's own content; when the host lacks the file, its
        // fragments are tried in the order getFragments returns, and the first match wins.
        URL url = loader.getEntry(currentName);
        if (url == null) {
          // support localized fragments
          Bundle[] fragments = pa.getFragments(loader);
          if (fragments != null) {
            for (int f = 0; f < fragments.length; f++) {
              url = fragments[f].getEntry(currentName);
              if (url != null) {
                break;
              }
            }
          }
        }
        // A variant found in neither host nor fragments loads nothing and leaves bundle unchanged.
        InputStream is = url == null? null: url.openStream();
        if (is != null) {
          Properties props = new Properties();
          props.load(is);
          ResourceBundle loadedBundle = new ResourceBundle(currentName, props);
          loadedBundle.setLocale(currentLocale);
          loadedBundle.setParent(bundle);
          bundle = loadedBundle;
          is.close();
        }
      } catch (IOException ioe) {
        continue;
      }
      if (hasCache && bundle != null) {
        //
        // If the cache is to be used then add current ResourceBundle to it
        //
        cache.put(key, bundle);
      }
    }
    return bundle;
  }

  /**
   * Gets the available locales for the given baseName
   * @param baseName
   *        String
   * @param loader
   *        Bundle
   * @return String[]
   */
  public static String[] getLocales(String baseName, Bundle loader) {
    //
    // Converting from java notation do path
    //
    if (baseName.indexOf('.') != -1) {
      baseName = baseName.replace('.', '/');
    }
    // Entries are listed for the directory of the base name, or for the bundle root when it has no
    // slash.
    int index = baseName.lastIndexOf('/');
    Enumeration enumEntryPaths = loader.getEntryPaths(index == -1?
        "": baseName.substring(0, index));
    if (enumEntryPaths != null) {
      //
      // Loading the formated ResourceBundle names of the filles
      //
      Vector locales = new Vector(4);
      while (enumEntryPaths.hasMoreElements()) {
        String file = (String) enumEntryPaths.nextElement();
        if (file.endsWith(".properties")) {
          int lastIndex = baseName.length();
          // 11 is the length of .properties; a file no longer than the base name plus that suffix,
          // such as the base file itself, carries no locale.
          if (file.length() - 11 <= lastIndex) {
            continue;
          }
          int i = index + 1;
          // Compares the file name after the directory with the base name char by char, and only
          // names continuing with an underscore count. Example: base res/msg and entry
          // res/msg_de_DE.properties give de_DE.
          while(i < lastIndex && file.charAt(i) == baseName.charAt(i)) {
            ++i;
          }
          if (i == lastIndex && file.charAt(i) == '_') {
            ++i;
            locales.addElement(file.substring(i, file.length() - 11));
          }
        }
      }
      if (locales.size() > 0) {
        //
        // If there are some locales return them
        //
        String[] result = new String[locales.size()];
        locales.copyInto(result);
        return result;
      }
    }
    //
    // If there are not locales for that base name return null
    //
    return null;
  }

  /**
   * Remove a ResourceBundle for the given baseName and locale from the cache.
   * @param baseName
   *        String path to the file without locale info, without extension.
   * @param locale
   *        String
   * @param loader
   *        Bundle
   */
  public static void removeFromCache(String baseName, String locale,
      Bundle loader) {
    // Rebuilds the same keys getBundle uses for every variant of the locale and removes each one.
    if (!hasCache) {
      //
      // Remover was called but the cache is not to be used
      //
      return;
    }
    if (locale == null) {
      locale = Locale.getDefault().toString();
    }
    //
    // Converting from java notation do path
    //
    if (baseName.indexOf('.') != -1) {
      baseName = baseName.replace('.', '/');
    }
    //
    // Getting the formated ResourceBundle names
    //
    Vector locales = NLS.makeLocaleVariants(locale);
    int size = locales.size() - 1;
    for (int i = size; i >= 0; i--) {
      String currentLocale = (String) locales.elementAt(i);
      String key = String.valueOf(loader.getBundleId()) + CACHE_KEY_DELIMITER +
          currentLocale + CACHE_KEY_DELIMITER + baseName;
      cache.remove(key);
    }
  }

  /**
   * Remove all ResourceBundles loaded by the given loader from the cache.
   * @param loader
   *        Bundle
   */
  public static void removeFromCache(Bundle loader) {
    if (!hasCache) {
      //
      // Remover was called but the cache is not to be used
      //
      return;
    }
    long bid = loader.getBundleId();
    //
    // Scan all cache keys and drop those whose bundle id prefix matches
    //
    Enumeration enumCache = cache.keys();
    while (enumCache.hasMoreElements()) {
      String key = (String) enumCache.nextElement();
      try {
        // Removes each key whose text before the first delimiter parses to this bundle id; a key
        // that fails to parse is kept because the exception is swallowed.
        if (bid == Long.parseLong(key.substring(0, key.indexOf(CACHE_KEY_DELIMITER)))) {
          cache.remove(key);
        }
      } catch (Exception ex) {}
    }
  }
}

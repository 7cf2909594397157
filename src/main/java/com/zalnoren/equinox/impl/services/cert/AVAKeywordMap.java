/*
 * Keeps a two-way registry between distinguished-name attribute keywords and their dotted OID
 * strings, filled once by the static initializer. Each constructor call registers the new entry in
 * both tables. getOID accepts keywords in any case, or a raw OID. getKeyword returns the keyword
 * only for entries marked compliant and otherwise returns the OID itself.
 */
package com.zalnoren.equinox.impl.services.cert;

import com.zalnoren.util.propertiesfile.NLS;

import java.util.Hashtable;

// Maps AVA keywords to OIDs and back

class AVAKeywordMap {

  AVAKeywordMap(String keyword, String oid, boolean compliant) {
    this.keyword = keyword;
    this.oid = oid;
    this.compliant = compliant;
    register(this);
  }

  private static void register(AVAKeywordMap ak) {
    oidMap.put(ak.oid, ak);
    keywordMap.put(ak.keyword, ak);
  }

  private boolean isCompliant() {
    return compliant;
  }

  static String getOID(String keyword) throws IllegalArgumentException {
    keyword = keyword.trim().toUpperCase();
    AVAKeywordMap ak = (AVAKeywordMap) keywordMap.get(keyword);
    if (ak == null) {
      boolean number = false;
      // An unknown keyword is passed through only when it starts with a digit, so 1.2.3 returns
      // 1.2.3. A value like XY, or an empty one, throws.
      if (keyword.length() != 0) {
        char ch = keyword.charAt(0);
        if (ch >= '0' && ch <= '9')
          number = true;
      }
      if (!number)
        throw new IllegalArgumentException(NLS.fmt(
          "Invalid keyword \"{0}\"",  //$NON-NLS-1$
          keyword));
      return keyword;
    }
    return ak.oid;
  }

  static String getKeyword(String oid) {
    AVAKeywordMap ak = (AVAKeywordMap) oidMap.get(oid);
    return (ak == null || !ak.isCompliant()) ? oid : ak.keyword;
  }

  private static void initKeywords() {
    new AVAKeywordMap("CN", "2.5.4.3", true);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("C", "2.5.4.6", true);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("L", "2.5.4.7", true);  //$NON-NLS-1$ //$NON-NLS-2$
      // "S" is a non-compliant alias of "ST" (State or Province Name)
    new AVAKeywordMap("S", "2.5.4.8", false);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("ST", "2.5.4.8", true);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("O", "2.5.4.10", true);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("OU", "2.5.4.11", true);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("T", "2.5.4.12", false);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("IP", "1.3.6.1.4.1.42.2.11.2.1", false); //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("STREET", "2.5.4.9", true);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("DC", "0.9.2342.19200300.100.1.25", true);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("DNQUALIFIER", "2.5.4.46", false);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("DNQ", "2.5.4.46", false);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("SURNAME", "2.5.4.4", false);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("GIVENNAME", "2.5.4.42", false);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("INITIALS", "2.5.4.43", false);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("GENERATION", "2.5.4.44", false);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("EMAILADDRESS", "1.2.840.113549.1.9.1", false);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("UID", "0.9.2342.19200300.100.1.1", true);  //$NON-NLS-1$ //$NON-NLS-2$
    new AVAKeywordMap("SERIALNUMBER", "2.5.4.5", false);  //$NON-NLS-1$ //$NON-NLS-2$
  }



  private String keyword;
  private String oid;
  private boolean compliant;
  private static Hashtable oidMap = new Hashtable();
  private static Hashtable keywordMap = new Hashtable();

  static {
    // The Hashtables above must already be initialised, so this block has to stay after their
    // declarations in textual order.
    initKeywords();
  }
}

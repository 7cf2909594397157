/*
 * Makes the parameter arrays NLS.fmt borrows from its pool; four slots, as the four-parameter
 * fmt fills.
 */
package com.zalnoren.util.propertiesfile;

import com.zalnoren.util.pool.ObjectCreator;

class NLSParamsCreator implements ObjectCreator {

  public Object getInstance() {
    return new Object[4];
  }
}

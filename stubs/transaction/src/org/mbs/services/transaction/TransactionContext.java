/*
 * Stub: stands in for the outside interface org.mbs.services.transaction.TransactionContext, which
 * no registry serves. A view of one transaction as listed by the manager; its toString tells the
 * id, state and timeout. The constants are the states a transaction can be in.
 */
package org.mbs.services.transaction;

public interface TransactionContext {

  public static final int ACTIVE = 0;
  public static final int COMMITTED = 1;
  public static final int ROLLED_BACK = 2;
  public static final int TIMED_OUT = 3;
}

/*
 * Stub: stands in for the outside interface org.mbs.services.transaction.Transaction, which no
 * registry serves. Only the members the utility bundle calls.
 */
package org.mbs.services.transaction;

public interface Transaction extends TransactionContext {

  /**
   * Sets how many seconds from now the transaction may stay active; 0 means no timeout.
   */
  public void setTransactionTimeout(int seconds);

  /**
   * Fails if the transaction is no longer active (committed, rolled back or timed out).
   */
  public void commit() throws TransactionException;

  /**
   * Rolls back an active transaction; does nothing to one already ended.
   */
  public void rollback();
}

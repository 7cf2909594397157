/*
 * Stub: stands in for the outside service interface org.mbs.services.transaction.TransactionManager,
 * which no registry serves. Only the members the utility bundle calls.
 */
package org.mbs.services.transaction;

public interface TransactionManager {

  /**
   * Starts a new active transaction.
   */
  public Transaction begin();

  /**
   * Lists the transactions the manager holds; a null states array lists all of them, otherwise
   * only those whose state is one of the given Transaction states.
   */
  public TransactionContext[] listTransactions(int[] states);
}

/*
 * Stub: stands in for the outside implementation of org.mbs.services.transaction.Transaction. An
 * in-memory transaction with an id, a state and a timeout; it times out once its deadline passes
 * while it is still active.
 */
package stubs.transaction;

import org.mbs.services.transaction.Transaction;
import org.mbs.services.transaction.TransactionException;

public class TransactionImpl implements Transaction {

  private static final String[] STATE_NAMES = { "active", "committed", "rolled back", "timed out" };

  private final int id;
  private int state = ACTIVE;
  private int timeout = 0;
  /** Time in ms when an active transaction times out; 0 for none. */
  private long deadline = 0;

  TransactionImpl(int id) {
    this.id = id;
  }

  public synchronized void setTransactionTimeout(int seconds) {
    timeout = seconds;
    deadline = seconds > 0 ? System.currentTimeMillis() + seconds * 1000L : 0;
  }

  public synchronized void commit() throws TransactionException {
    if (getState() != ACTIVE) {
      throw new TransactionException("Transaction " + id + " cannot be committed: it is " + STATE_NAMES[state]);
    }
    state = COMMITTED;
  }

  public synchronized void rollback() {
    if (getState() == ACTIVE) {
      state = ROLLED_BACK;
    }
  }

  /** The state, after marking an active transaction past its deadline as timed out. */
  synchronized int getState() {
    if (state == ACTIVE && deadline != 0 && System.currentTimeMillis() >= deadline) {
      state = TIMED_OUT;
    }
    return state;
  }

  public synchronized String toString() {
    return "Transaction " + id + " [" + STATE_NAMES[getState()] + ", timeout " + timeout + " s]";
  }
}

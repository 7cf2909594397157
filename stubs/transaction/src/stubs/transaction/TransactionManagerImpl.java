/*
 * Stub: stands in for the outside implementation of org.mbs.services.transaction.TransactionManager.
 * Keeps every transaction it began in memory, in the order begun.
 */
package stubs.transaction;

import java.util.ArrayList;

import org.mbs.services.transaction.Transaction;
import org.mbs.services.transaction.TransactionContext;
import org.mbs.services.transaction.TransactionManager;

public class TransactionManagerImpl implements TransactionManager {

  private final ArrayList transactions = new ArrayList();
  private int lastId = 0;

  public synchronized Transaction begin() {
    TransactionImpl t = new TransactionImpl(++lastId);
    transactions.add(t);
    return t;
  }

  public synchronized TransactionContext[] listTransactions(int[] states) {
    ArrayList result = new ArrayList();
    for (int i = 0; i < transactions.size(); i++) {
      TransactionImpl t = (TransactionImpl) transactions.get(i);
      int state = t.getState();
      boolean match = states == null;
      for (int j = 0; !match && j < states.length; j++) {
        match = states[j] == state;
      }
      if (match) {
        result.add(t);
      }
    }
    return (TransactionContext[]) result.toArray(new TransactionContext[result.size()]);
  }
}

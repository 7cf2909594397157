/*
 * Stub: stands in for the outside class org.mbs.services.transaction.TransactionException, which
 * no registry serves.
 */
package org.mbs.services.transaction;

public class TransactionException extends Exception {

  public TransactionException(String message) {
    super(message);
  }
}

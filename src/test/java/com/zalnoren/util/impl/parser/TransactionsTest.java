/*
 * Checks the transaction console commands three ways: through the startup string of a full Equinox
 * run, in a run where the API bundle is installed but not started, and directly on a
 * TransactionsPluggable over a stub manager with its output caught in a buffer. Most checks match
 * text in sequence through assertInOrder.
 */
package com.zalnoren.util.impl.parser;

import static org.junit.Assert.assertTrue;

import com.zalnoren.util.EquinoxRun;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.mbs.services.transaction.Transaction;
import org.mbs.services.transaction.TransactionManager;

import stubs.transaction.TransactionManagerImpl;

/**
 * The "tm" group: added when a TransactionManager service is there at start, absent when the stub
 * bundle that exports the API is installed but not started. The startup string runs once the
 * framework has started, as start adds "tm" after an inline script.
 */
public class TransactionsTest {

  private static final String ON_START = "mbs.parser.startup.onfwstart=true";
  private static final String EMPTY = "mbs.storage.empty=true";

  /**
   * Each part is searched for from just past the end of the previous match. Parts must therefore
   * occur in the given order without overlap, and a string listed twice must appear twice; text
   * between them is ignored.
   */
  private static void assertInOrder(String out, String[] parts) {
    int at = 0;
    for (int i = 0; i < parts.length; i++) {
      int found = out.indexOf(parts[i], at);
      assertTrue(parts[i] + " in order in:\n" + out, found >= 0);
      at = found + parts[i].length();
    }
  }

  @Test
  public void tmCommandsRunFromStartupString() throws Exception {
    // The commands pair with the expected lines: commit before begin finds none, c and b act as
    // commit and begin, ls and list print every transaction with its state, and i after the
    // rollback finds none.
    String out = EquinoxRun.runAfterStart("tm commit; tm begin; tm info; tm c; tm b; tm ls; tm rollback; tm i; tm list");
    assertInOrder(out, new String[] {
        "No transaction! Start a transaction using the 'begin' command.",
        "Transaction 1 [active, timeout 600 s]",
        "Transaction 1 [active, timeout 600 s]",
        "Transaction 1 [committed, timeout 600 s]",
        "Transaction 2 [active, timeout 600 s]",
        "Transaction 1 [committed, timeout 600 s]",
        "Transaction 2 [active, timeout 600 s]",
        "Transaction 2 [rolled back, timeout 600 s]",
        "No transaction!",
        "Transaction 1 [committed, timeout 600 s]",
        "Transaction 2 [rolled back, timeout 600 s]"});
  }

  @Test
  public void withTransactionStubNotStartedTmIsAbsentAndBundleStarts() throws Exception {
    String bundles = "osgi.bundles=reference:file:" + EquinoxRun.jar("transaction-stub").getAbsolutePath()
        + "@2,reference:file:" + EquinoxRun.jar(null).getAbsolutePath() + "@3:start";
    String out = EquinoxRun.run("help tm; info os", false, ON_START, EMPTY, bundles);
    assertTrue(out, out.contains("No such group: tm"));
    assertTrue(out, out.contains("OS Name"));
  }

  @Test
  public void commitOfTransactionRolledBackElsewhereReportsError() throws Exception {
    TransactionManager tm = new TransactionManagerImpl();
    TransactionsPluggable tp = new TransactionsPluggable(tm);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    PrintStream out = new PrintStream(buf, true);
    tp.executeCommand("begin", new String[0], out);
    ((Transaction) tm.listTransactions(null)[0]).rollback();
    // The transaction was rolled back behind the pluggable, so this commit fails with the
    // TransactionException and the next one finds no current transaction.
    tp.executeCommand("commit", new String[0], out);
    tp.executeCommand("commit", new String[0], out);
    assertInOrder(buf.toString(), new String[] {
        "Error committing transaction:",
        "TransactionException: Transaction 1 cannot be committed: it is rolled back",
        "No transaction!"});
  }
}

/*
 * Exposes a "tm" command group that starts, commits, rolls back, inspects and lists transactions
 * through the TransactionManager passed to the constructor. executeCommand matches the command
 * word against each command's full name or short alias. It keeps one current transaction in a
 * field between calls. list and begin work at any time, while commit, rollback and info act on the
 * transaction held from the last begin.
 */
package com.zalnoren.util.impl.parser;

import com.zalnoren.util.pcommands.CommandInfo;
import com.zalnoren.util.pcommands.PluggableCommands;

import java.io.PrintStream;

import org.mbs.services.transaction.Transaction;
import org.mbs.services.transaction.TransactionContext;
import org.mbs.services.transaction.TransactionException;
import org.mbs.services.transaction.TransactionManager;

public class TransactionsPluggable implements PluggableCommands {

    private static final String GROUP_NAME = "tm";
    private static final String GROUP_HELP = "Provides basic commands for dealing with transactions";
    private static final String[] BEGIN = { "begin", "b" };
    private static final String[] COMMIT = { "commit", "c" };
    private static final String[] ROLLBACK = { "rollback", "r" };
    private static final String[] LIST = { "list", "ls" };
    private static final String[] INFO = { "info", "i" };
    /**
     * Each entry pairs a name array, full name first, with its help text; executeCommand compares
     * against index 0 and 1 of these same arrays.
     */
    private static final CommandInfo[] COMMANDS = {
        new CommandInfo(BEGIN, "Starts a transaction", null),
        new CommandInfo(COMMIT, "Commits a transaction", null),
        new CommandInfo(ROLLBACK, "Rolls-back a transaction", null),
        new CommandInfo(LIST, "Lists all running transactions", null),
        new CommandInfo(INFO, "Prints information about the current transaction", null)
    };

    private TransactionManager transactionManager;
    /**
     * Set by begin and cleared after commit or rollback, so each instance tracks at most one
     * transaction.
     */
    private Transaction transaction;

    public TransactionsPluggable(Object txManager) {
        // An argument that is not a TransactionManager fails here with ClassCastException.
        transactionManager = (TransactionManager) txManager;
    }

    public void executeCommand(String command, String[] params,
                               PrintStream writer) {
        if (LIST[0].equals(command) || LIST[1].equals(command)) {
            list(writer);
            return;
        }
        if (BEGIN[0].equals(command) || BEGIN[1].equals(command)) {
            transaction = transactionManager.begin();
            // time out the transaction if it is left open
            transaction.setTransactionTimeout(600);
            writer.println(transaction);
            return;
        }
        // Reached only by commit, rollback, info and unknown words, so an unknown word also gets
        // this hint when no transaction is held.
        if (transaction == null) {
            writer.println("No transaction! Start a transaction using the 'begin' command.");
            return;
        }
        if (COMMIT[0].equals(command) || COMMIT[1].equals(command)) {
            try {
                transaction.commit();
                writer.println(transaction);
            } catch (TransactionException e) {
                writer.println("Error committing transaction:");
                e.printStackTrace(writer);
            }
            // Cleared whether the commit succeeded or threw, so a failed commit is not retried
            // through this field.
            transaction = null;
        } else if (ROLLBACK[0].equals(command) || ROLLBACK[1].equals(command)) {
            transaction.rollback();
            writer.println(transaction);
            transaction = null;
        } else if (INFO[0].equals(command) || INFO[1].equals(command)) {
            writer.println(transaction);
        } else {
            writer.println("Unknown command!");
        }
    }

    public final CommandInfo[] getCommandsInfo() {
        return COMMANDS;
    }

    public final String getGroupHelpMessage() {
        return GROUP_HELP;
    }

    public final String getGroupName() {
        return GROUP_NAME;
    }

    private void list(PrintStream writer) {
        // A null result prints nothing, because the loop checks for null before reading the
        // length.
        TransactionContext[] transactions = transactionManager.listTransactions(null);
        for (int i=0; transactions != null && i<transactions.length; i++) {
            writer.println(transactions[i]);
        }
    }
}

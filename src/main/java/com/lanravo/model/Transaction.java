/*
 * Builds a withdrawal request through the one factory. The fields are private and have no getters,
 * so nothing here reads a transaction back.
 */
package com.lanravo.model;

/**
 * A payment transaction of the user, such as a withdrawal; sent and answered as JSON.
 */
public class Transaction {

    public static final String TYPE_WITHDRAWAL = "WITHDRAWAL";

    private String id;
    private String type;
    private double amount;
    private String code;

    /**
     * The request body for withdrawing amount; code is the optional withdrawal code (null or empty
     * means none, and is left out).
     */
    public static Transaction createWithdrawalTransaction(double amount, String code) {
        Transaction transaction = new Transaction();
        transaction.type = TYPE_WITHDRAWAL;
        transaction.amount = amount;
        // Example: code "" becomes null, while code "ABC" is kept as it is.
        transaction.code = code == null || code.isEmpty() ? null : code;
        return transaction;
    }
}

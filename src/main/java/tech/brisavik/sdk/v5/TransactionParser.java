package tech.brisavik.sdk.v5;

/**
 * Parser of transaction data in a concrete format.
 */

interface TransactionParser {
    /**
     * The JSON implementation returns null, not an exception, for empty or unparsable input.
     */
    PCTransaction parseTransaction(String importSource);
}

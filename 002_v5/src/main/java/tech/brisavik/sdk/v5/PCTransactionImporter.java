/*
 * Common contract for turning a string payload into a PCTransaction.
 */
package tech.brisavik.sdk.v5;

interface PCTransactionImporter extends Logger {
    PCTransaction getTransactionData(String str);
}

/*
 * Base for action outcomes, holding the transaction the action concerns and an error that is set
 * when the action failed.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tech.brisavik.sdk.v5.utils.PCAbstractError;

public abstract class PCActionResult {

    protected PCTransaction transaction;
    /**
     * Left null on success; callers check getError before using the transaction.
     */
    protected PCAbstractError error;

    protected PCActionResult() {
    }

    @NonNull
    public PCTransaction getTransaction() {
        return transaction;
    }

    public void setTransaction(PCTransaction transaction) {
        this.transaction = transaction;
    }

    @Nullable
    public PCAbstractError getError() {
        return error;
    }

    public void setError(PCAbstractError error) {
        this.error = error;
    }

}

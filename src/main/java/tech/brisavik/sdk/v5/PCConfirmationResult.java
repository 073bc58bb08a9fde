/*
 * Action result that carries a confirmation, which stays null until setConfirmation is called, so
 * callers must check for null.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.Nullable;

public final class PCConfirmationResult extends PCActionResult {
    protected PCConfirmation confirmation;

    /**
     * @return confirmation, may be null
     */
    @Nullable
    public PCConfirmation getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(PCConfirmation confirmation) {
        this.confirmation = confirmation;
    }
}

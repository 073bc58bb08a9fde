package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import tech.brisavik.sdk.v5.utils.PCRenderType;

/**
 * This object contains transactions, that should be processed as a whole.
 */
public class PCOperation {
    /**
     * The fields are package-private and filled inside the SDK. Together with the package-private
     * constructor, this means apps get instances only from the SDK.
     */
    String systemId;
    String userId;
    String operationId;
    boolean extendedCheck;
    String description;
    PCRenderType descriptionRenderType;
    /**
     * This is a raw List. getTransactions returns it as List<PCTransaction> without any check, so
     * every element must be a PCTransaction.
     */
    List<PCTransaction> transactions;
    String appExtra;

    PCOperation() {
    }

    /**
     * Returns an ID of the user, that the transactions were created for.
     *
     * @return ID of the user
     */
    @NonNull
    public String getUserId() {
        return userId;
    }

    /**
     * Returns an ID of the system, that the operation was created for.
     *
     * @return ID of the system
     */
    @NonNull
    public String getSystemId() {
        return systemId;
    }

    /**
     * Returns an ID of the operation.
     *
     * @return ID of the operation
     */
    @NonNull
    public String getOperationId() {
        return operationId;
    }

    /**
     * Returns whether the operation requires an extended check.
     *
     * @return extended check flag
     */
    public boolean isExtendedCheck() {
        return extendedCheck;
    }

    /**
     * Returns description of the operation. Transactions, that form it, can have their own descriptions.
     *
     * @return description of the operation
     */
    @Nullable
    public String getDescription() {
        return description;
    }

    /**
     * Returns render type of the description.
     *
     * @return render type of the description
     */
    @Nullable
    public PCRenderType getDescriptionRenderType() {
        return descriptionRenderType;
    }

    /**
     * Returns internal transactions of the operation.
     *
     * @return internal transactions of the operation
     */
    @NonNull
    public List<PCTransaction> getTransactions() {
        // The stored list itself is returned, not a copy, so changes made by the caller affect
        // this operation.
        return transactions;
    }

    /**
     * Returns the mobile app extra data.
     *
     * @return app extra string
     */
    @Nullable
    public String getAppExtra() {
        return appExtra;
    }

    @Override
    @NonNull
    public String toString() {
        // Only the id and the transaction count are shown; the description and the app extra are
        // left out.
        return "PCOperation { id = " + operationId + "; number of transactions = " + transactions.size() + " }";
    }
}

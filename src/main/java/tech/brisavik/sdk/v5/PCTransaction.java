package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import tech.brisavik.sdk.v5.utils.PCRenderType;

/**
 * A class which represents the transaction.
 */
public class PCTransaction implements Serializable{
    /**
     * Serial versionUID for deserializing the saved PCTransaction instance.
     */
    private static final long serialVersionUID = 7654569059987611L;

    /**
     * Id of the transaction
     */
     String transactionId;

    /**
     * Type of transaction: offline - means that it was created by application or on-line that
     * it was downloaded from the backend
     */
     PCTypeConfirmation typeConfirmation;

    /**
     * Transaction data type: Text transaction, binary transaction or combined
     */
    TransactionDataType dataType;

    /**
     * Render type of the transaction text
     */
    PCRenderType textRenderType;

    /**
     * Text to render the transaction dialog (question, checking text and etc.)
     */
    String transactionText;

    /**
     * A snippet of transaction data - a limited amount of bytes used to display
     * a small portion of transaction data
     */
    String snippet;

    /**
     * Render type of snippet - can be as plaintext, html or markdown
     */
    PCRenderType snippetRenderType;

    /**
     * <p>
     * Type of transaction.
     *
     *
     * This type is related to server processing
     *
     */
    @NonNull
    TransactionType type = TransactionType.UNDEFINED;

    /**
     * Length of additional confirmation code.
     */
     int confirmationCodeLength;

    /**
     * If true - then user should confirm the transaction totally: without possibilities to confirm it
     * by fast confirmation codes
     */
     boolean extendedCheck;

    /**
     * File which holds binary data for the transaction - like an image. It can be null.
     */
    File storedBinaryData;

    /**
     * <p>
     * Unique Id of server, on which the transaction was received
     *
     *
     * This field is available only if the transaction was fetched from the backend
     *
     */
     String systemId;

    /**
     * <p>
     * Unique Id of user, for fetching the transaction
     *
     *
     * This field is available only if the transaction was fetched from the backend
     *
     */
     String userId;

    /**
     * Version of transaction, if provided by the server (may be null)
     */
     String transactionVersion;

    /**
     * App extra of this transaction
     */
     String appExtra;

    /**
     * Parameter defines whether the transaction is signed by autoconfirmation mechanism
     */
     boolean autosignEnabled;

    /**
     * <p>
     * Authenticated attributes for CMS transactions (optional)
     *
     * <p>
     * Used only if type = TransactionType.CMS or TransactionType.PDF
     */
    @Nullable
    byte[] cmsAuthenticatedAttributes;

    /**
     * Binary data of the transaction received as text (may be null)
     */
    String binaryDataUrl;

    /**
     * Represents the type of transaction confirmation
     */
    public enum PCTypeConfirmation {
        /**
         * Defines an offline transaction
         */
        Offline,
        /**
         * Defines an online transaction
         */
        Online
    }

    /**
     * Represents a type of data in transaction
     */
    public enum TransactionDataType {
        /**
         * A transaction which holds only text
         */
        Text,
        /**
         * A transaction which holds only binary data
         */
        Binary,
        /**
         * A transaction which holds both text and binary data
         */
        Combined
    }

    /**
     * Represents a type of transaction as it's defined on a server-side.
     */
    public enum TransactionType {
        /**
         * Undefined type of transaction
         */
        UNDEFINED,
        /**
         * Defines a login transaction
         */
        LOGIN,
        /**
         * Defines a payment transaction
         */
        PAYMENT,
        /**
         * Defines a document signing transaction
         */
        SIGN_DOCUMENT,
        /**
         * Defines a base operation type
         */
        OPERATION,
        /**
         * Defines data for a certificate signing request
         */
        CSR,
        /**
         * Defines data for a CMS object
         */
        CMS,
        /**
         * Defines data for a PDF signing
         */
        PDF,
        /**
         * Defines a backend check object
         */
        WITH_BACKEND_CHECK
    }

    /**
     * Whether the transaction needs extended check
     *
     * @return true if transaction needs extended check
     */
    public boolean isExtendedCheck() {
        return extendedCheck;
    }

    /**
     * Returns the length of confirmation code available in transaction
     *
     * @return an integer value of digits used in confirmation code (0 if no confirmation code provided)
     */
    public int getConfirmationCodeLength() {
        return confirmationCodeLength;
    }

    /**
     * Returns transaction system-id
     *
     * @return the identifier of the system on which the transaction was created
     *             returns null if this is not available
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * Returns transaction user-id
     *
     * @return the identifier of the user for which the transaction was created
     *             returns null if this is not available
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Gets the ID of transaction
     *
     * @return ID of transaction
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Gets the type of transaction confirmation
     *
     * @return a PCTypeConfirmation which represents the type of transaction confirmation
     */
    public PCTypeConfirmation getTypeConfirmation() {
        // A null confirmation type is read as Offline and stored, so later reads and serialized
        // copies see Offline as well.
        if(typeConfirmation == null)
            typeConfirmation = PCTypeConfirmation.Offline;
        return typeConfirmation;
    }

    /**
     * Gets the type of data in the transaction
     *
     * @return a TransactionDataType which represents the type of data
     */
    public TransactionDataType getDataType() {
        return dataType;
    }

    /**
     * A type of text render (whether it's formatted data or just a plain text)
     *
     * @return a PCRenderType for the transaction's text
     */
    public PCRenderType getTextRenderType() {
        return textRenderType;
    }

    /**
     * Gets the transaction's text
     *
     * @return plain text for the transaction
     */
    public String getTransactionText() {
        return transactionText;
    }

    /**
     * Gets a snippet of transaction data - a limited amount of bytes used to display
     * a small portion of transaction data.
     *
     * @return A snippet of transaction data
     */
    public String getSnippet() {
        return snippet;
    }

    /**
     * Gets a render type of the snippet - can be as plaintext, html or markdown
     *
     * @return a PCRenderType for the snippet
     */
    public PCRenderType getSnippetRenderType() {
        return snippetRenderType;
    }

    /**
     * Gets the type of transaction.
     *
     * <p>
     * This type is related to server processing
     *
     * @return a TransactionType which represents the transaction type
     */
    @NonNull
    public TransactionType getType() {
        return type;
    }

    /**
     * Gets the CMS authenticated attributes for CMS transactions (optional)
     * <p>
     * Used only if type = TransactionType.CMS or TransactionType.PDF
     *
     * @return AA for CMS-like transactions
     */
    @Nullable
    public byte[] getCmsAuthenticatedAttributes() {
        return cmsAuthenticatedAttributes;
    }

    /**
     * Gets a transaction data as a wrapper for confirmation process. It allows
     * getting the bytes of transaction data.
     *
     * @return an instance of TransactionDataProvider which allows getting the transaction data
     */
    protected TransactionDataProvider getDataForConfirmation() {
        // The binary size is 0 both when no file is set and when the file is missing, since
        // File.length() returns 0 for a missing file.
        Logger.logInfo("Transaction", "getDataForConfirmation: " + transactionText + ", snippet: " + snippet + ", binary: " + (storedBinaryData == null ? 0 : storedBinaryData.length()) + " bytes");
        TransactionDataProvider provider = new TransactionDataProvider();
        // The provider holds a reference to this transaction, not a copy of its fields, so later
        // changes to the transaction show through it.
        provider.transaction = this;
        return provider;
    }

    /**
     * Gets snippet bytes
     *
     * @return snippet bytes or null if there is no snippet
     */
    protected byte[] getSnippetBytes() {
        byte[] bytes;
        // An empty snippet gives null, not an empty array, so callers see "" and null alike.
        if (snippet != null && !snippet.isEmpty()) {
            try {
                bytes = snippet.getBytes(StandardCharsets.UTF_8);
            } catch (Exception ignored) {
                bytes = snippet.getBytes();
            }
        } else {
            bytes = null;
        }
        return bytes;
    }

    /**
     * Creates a data provider for the declined transaction
     *
     * @param message - message why it was declined
     * @return    an instance of TransactionDataProvider which holds the decline reason
     */
    protected TransactionDataProvider createDeclineDataProvider(String declineReason) {
        // Same provider as for confirmation, with only the decline reason added.
        TransactionDataProvider provider = getDataForConfirmation();
        provider.declineReason = declineReason;
        return provider;
    }

    /**
     * Gets the transaction's binary data
     *
     * @return bytes which represent a binary data stored in transaction or null if no data available
     */
    @Deprecated
    public byte[] getDownloadedBinaryData() {
        // Returns null when no file is set, when the file is missing and when reading fails;
        // callers cannot tell these cases apart. The whole file is loaded into memory.
        byte[] result = null;
        try {
            if (storedBinaryData != null && storedBinaryData.exists()) {
                InputStream file = new FileInputStream(storedBinaryData);
                result = new byte[(int)storedBinaryData.length()];
                Logger.logDebug("PCTransaction", "Read " + file.read(result) + " bytes from file");
                file.close();
            }
            else
                Logger.logWarning("PCTransaction", "No binary data available. Was it downloaded from server?");
        }
        catch (Exception e) {
            Logger.logErrorWithThrowable("PCTransaction", "Cannot access transaction binary data", e);
            result = null;
        }
        return result;
    }

    public File getStoredBinaryData() {
        return storedBinaryData;
    }

    /**
     * Gets the note whether the transaction signed by autoconfirmation mechanism
     *
     * @return boolean value in case the transaction was confirmed by SDK using AS
     */
    public boolean isAutosignEnabled() {
        return autosignEnabled;
    }

    /**
     * Checks whether the transaction has binary data
     *
     * @return true if a non-empty binary data file or binary data text is available
     */
    public boolean hasBinaryData() {
        // True if either source holds data. A file that is set but missing has length 0, so on its
        // own it does not count.
        return (storedBinaryData != null && storedBinaryData.length() > 0) || (binaryDataUrl != null && !binaryDataUrl.isEmpty());
    }

    /**
     * Get transaction version, if provided by the server
     *
     * @return may be null
     */
    public String getTransactionVersion() {
        return transactionVersion;
    }

    /**
     * Get transaction app extra property
     *
     * @return may be null
     */
    public String getAppExtra() {
        return appExtra;
    }


    /**
     * Appends bytes to binary data. If the file does not exist yet, it is created
     * in the cache directory
     *
     * @param data - chunk of bytes to write
     */
    protected void appendBinaryData(byte[] data) {
        FileOutputStream output = null;
        try {
            // first, check whether the File object exists
            if (storedBinaryData == null) {
                Logger.logDebug("PCTransaction", "File with binary data does not exist yet, creating one...");
                // PCSDK must already hold a context here. The file goes into the app cache
                // directory, which the system may clear.
                File cacheDir = PCSDK.getContext().getCacheDir();

                // The name is the transaction id plus ".tbd", e.g. "abc" becomes "abc.tbd";
                // without an id a random UUID keeps names apart. Two transactions with the same id
                // share one path.
                storedBinaryData = new File(cacheDir, (transactionId == null ? UUID.randomUUID().toString() : transactionId) + ".tbd");

                // A leftover file with the same name is deleted first, so new chunks are not
                // appended to stale bytes.
                if (storedBinaryData.exists()) {
                    Logger.logDebug("PCTransaction", "Some previous file exists, deleting: " + storedBinaryData.delete());
                }
                // createNewFile returns false if the file already exists, so here that means the
                // delete above did not remove it.
                if(!storedBinaryData.createNewFile()) {
                    throw new Exception("Cannot write to " + storedBinaryData.getAbsolutePath());
                }
            }

            Logger.logDebug("PCTransaction", "Size of " + storedBinaryData.getAbsolutePath() + " before appending data: " + storedBinaryData.length());

            // Opened in append mode, so each call adds its chunk after the earlier ones and chunks
            // must be passed in order.
            output = new FileOutputStream(storedBinaryData, true);
            output.write(data);
            output.close();

            Logger.logDebug("PCTransaction", "Size of " + storedBinaryData.getAbsolutePath() + " after appending data: " + storedBinaryData.length());
        }
        catch (Exception e) {
            // Failures are only logged; the caller is not told, and storedBinaryData may already
            // point to a file holding partial data.
            Logger.logErrorWithThrowable("PCTransaction", "An exception occurred while appending binary data", e);
        }
    }

    /**
     * An operation which deletes a file stored for binary data
     */
    protected void deleteBinaryData() {
        // The field is not cleared, so hasBinaryData then sees length 0, and a later append reuses
        // the same path because FileOutputStream creates the file again.
        if(storedBinaryData != null) {
            Logger.logDebug("PCTransaction", "File with binary data deleted: " + storedBinaryData.delete());
        }
    }

    /**
     * Creates a signature data provider for the transaction based on its type
     *
     * @param user - user that signs the transaction
     * @param timestamp - signature plain timestamp
     * @return a data provider
     */
    public PCDataProvider toDataProvider(@NonNull PCUser user, long timestamp) {

        PCDataProvider provider;
        // CMS and PDF sign the authenticated attributes and CSR signs the downloaded binary data.
        // Only the default branch attaches the user and timestamp.
        switch (type) {
            case CMS:
            case PDF:
                if (cmsAuthenticatedAttributes != null)
                    cmsAuthenticatedAttributes[0] = '1';
                provider = new PCPlainDataProvider(cmsAuthenticatedAttributes);
                break;

            case CSR:
                // getDownloadedBinaryData returns null when the file is missing or unreadable, and
                // that null is passed into the provider.
                provider = new PCPlainDataProvider(getDownloadedBinaryData());
                break;
            default:
                provider = getDataForConfirmation();
                ((TransactionDataProvider) provider).user = user;
                ((TransactionDataProvider) provider).timestamp = timestamp;
                break;
        }

        return provider;
    }


    @Override
    @NonNull
    public String toString() {
        // Only the id and the two types are printed; text, snippet and binary data are left out.
        return "PCTransaction{ id = " + transactionId + "; type = " + type + "; data type = " + dataType + "}";
    }
}

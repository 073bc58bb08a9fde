/*
 * Holds one transaction; other SDK code in this package fills the package-private fields, and the
 * getters expose them. appendBinaryData collects a binary part into a .tbd file in the app cache
 * directory, getDownloadedBinaryData reads it back, and deleteBinaryData or PCSDK.clearCaches
 * removes it. toDataProvider chooses what is signed based on the transaction type: the CMS
 * attributes, the binary file contents, or a TransactionData wrapper, which
 * createDataForConfirmation and createDataForDecline also build.
 */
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
 * PCTransaction represents transaction data.
 */
public class PCTransaction implements Serializable {

    /**
     * Transaction data type
     */
    public enum TransactionDataType {
        /**
         * Text transaction
         */
        Text,

        /**
         * Binary data transaction
         */
        Binary,

        /**
         * Combined transaction with both text and binary parts
         */
        Combined
    }

    /**
     * Type of signed payload
     */
    public enum TransactionType {
        /**
         * Undefined type
         */
        UNDEFINED,

        /**
         * Login
         */
        LOGIN,

        /**
         * Sign payment details
         */
        PAYMENT,

        /**
         * Sign document
         */
        SIGN_DOCUMENT,

        /**
         * Sign initivation of some operation
         */
        OPERATION,

        /**
         * CSR generation
         */
        CSR,

        /**
         * CMS authentication
         */
        CMS,

        /**
         * Sign PDF document
         */
        PDF,

        /**
         * The mode allows to run a confirmation with backend check
         */
        WITH_BACKEND_CHECK
    }

    /**
     * Transaction confirmation type
     */
    public enum PCTypeConfirmation {
        /**
         * Offline confirmation
         */
        Offline,

        /**
         * Online confirmation
         */
        Online
    }

    /**
     * Defaults to UNDEFINED so that getType, marked NonNull, has a value even when no type was
     * set; UNDEFINED takes the TransactionData branch in toDataProvider.
     */
    TransactionType type = TransactionType.UNDEFINED;

    String userId;
    String systemId;
    String transactionId;

    TransactionDataType dataType;

    PCRenderType textRenderType;

    String transactionText;

    String snippet;

    PCRenderType snippetRenderType;

    /**
     * Created on first use by appendBinaryData; deleteBinaryData removes the file but leaves this
     * field set.
     */
    File storedBinaryFile;

    /**
     * Used by toDataProvider for CMS and PDF transactions, which overwrite its first byte.
     */
    byte[] cmsAuthenticatedAttributes;

    String transactionVersion;

    boolean extendedCheck;

    int confirmationCodeLength;

    boolean autosignEnabled;

    /**
     * Null until it is set; getTypeConfirmation replaces null with Offline.
     */
    PCTypeConfirmation typeConfirmation;

    String appExtra;

    /**
     * A non-empty value makes hasBinaryData true even when no file was stored.
     */
    String binaryPayload;

    public boolean isExtendedCheck() {
        return extendedCheck;
    }

    public int getConfirmationCodeLength() {
        return confirmationCodeLength;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getUserId() {
        return userId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public PCTypeConfirmation getTypeConfirmation() {
        // A missing confirmation type defaults to Offline, and the default is written back into
        // the field.
        if (typeConfirmation == null) {
            typeConfirmation = PCTypeConfirmation.Offline;
        }

        return typeConfirmation;
    }

    public TransactionDataType getDataType() {
        return dataType;
    }

    public PCRenderType getTextRenderType() {
        return textRenderType;
    }

    public String getTransactionText() {
        return transactionText;
    }

    public String getSnippet() {
        return snippet;
    }

    public PCRenderType getSnippetRenderType() {
        return snippetRenderType;
    }

    @NonNull
    public TransactionType getType() {
        return type;
    }

    @Nullable
    public byte[] getCmsAuthenticatedAttributes() {
        return cmsAuthenticatedAttributes;
    }

    /**
     * TransactionData keeps a reference to this object, so later changes to the transaction are
     * visible through it; the log reports 0 bytes when no binary file exists.
     */
    protected TransactionData createDataForConfirmation() {
        Logger.info("Transaction", "getDataForConfirmation: "+ transactionText +
                ", snippet: "+ snippet + ", binary: " +
                (this.storedBinaryFile == null ? 0 : this.storedBinaryFile.length()) + " bytes");

        TransactionData txnData = new TransactionData();
        txnData.transaction = this;

        return txnData;
    }

    protected byte[] getSnippetBytes() {
        // Returns null for both a null and an empty snippet, otherwise the UTF-8 bytes; for
        // example, "ab" gives 2 bytes.
        if (snippet != null && !snippet.isEmpty()) {
            byte[] snippetData;
            try {
                snippetData = snippet.getBytes(StandardCharsets.UTF_8);
            } catch (Exception ex) {
                snippetData = snippet.getBytes();
            }

            return snippetData;
        }
        return null;
    }

    /**
     * Builds the same wrapper as for confirmation and adds the reason, which may be null.
     */
    protected TransactionData createDataForDecline(String declineReason) {
        TransactionData txn = createDataForConfirmation();
        txn.declineReason = declineReason;
        return txn;
    }

    /**
     * @return Content of the stored binary data file as array of bytes.
     * Returns null if file cannot be accessed or data is not available
     */
    @Deprecated
    public byte[] getDownloadedBinaryData() {
        try {
            // Returns null both when nothing was stored and on any read error, so callers cannot
            // tell the two cases apart.
            if (this.storedBinaryFile == null || !this.storedBinaryFile.exists()) {
                Logger.error("PCTransaction", "No binary data available. Was it downloaded from server?");
                return null;
            }

            InputStream is = new FileInputStream(this.storedBinaryFile);
            byte[] buf = new byte[(int) this.storedBinaryFile.length()];
            int bytesReaded = is.read(buf);
            Logger.debug("PCTransaction", "Read " + bytesReaded + " bytes from file");
            is.close();
            return buf;
        } catch (Exception e) {
            Logger.exception("PCTransaction", "Cannot access transaction binary data", e);
            return null;
        }
    }

    /**
     * @return File with stored binary data
     */
    public File getStoredBinaryData() {
        return this.storedBinaryFile;
    }

    /**
     * @return true if autosignature is enabled, false otherwise
     */
    public boolean isAutosignEnabled() {
        return autosignEnabled;
    }

    /**
     * @return true if transaction has binary data part
     */
    public boolean hasBinaryData() {
        // File.length returns 0 for a missing file, so after deleteBinaryData the result depends
        // only on binaryPayload.
        return (this.storedBinaryFile != null && this.storedBinaryFile.length() > 0) ||
                (this.binaryPayload != null && !this.binaryPayload.isEmpty());
    }

    /**
     * @return transaction structure version as string
     */
    public String getTransactionVersion() {
        return transactionVersion;
    }

    /**
     * @return application extra data string
     */
    public String getAppExtra() {
        return appExtra;
    }

    protected void appendBinaryData(byte[] data) {
        try {
            // The first call creates the file, named after transactionId or a random UUID when
            // there is none, with the .tbd suffix that PCSDK.clearCaches removes. A leftover file
            // with the same name is deleted first so that new data is not added to old data.
            if (this.storedBinaryFile == null) {
                Logger.debug("PCTransaction", "File with binary data does not exist yet, creating one...");
                File tbdDir = PCSDK.getContext().getCacheDir();
                String fileName = this.transactionId != null ? this.transactionId : UUID.randomUUID().toString();
                this.storedBinaryFile = new File(tbdDir, fileName + ".tbd");
                if (this.storedBinaryFile.exists()) {
                    Logger.debug("PCTransaction", "Some previous file exists, deleting: " + this.storedBinaryFile.delete());
                }

                boolean fileCreated = this.storedBinaryFile.createNewFile();

                if (!fileCreated) {
                    throw new Exception("Cannot write to " + this.storedBinaryFile.getAbsolutePath());
                }
            }

            Logger.debug("PCTransaction", "Size of " + this.storedBinaryFile.getAbsolutePath() + " before appending data: " + this.storedBinaryFile.length());

            // The stream opens in append mode, so successive calls concatenate; for example,
            // chunks of 100 and 50 bytes give a 150-byte file.
            FileOutputStream fos = new FileOutputStream(this.storedBinaryFile, true);
            fos.write(data);
            fos.close();

            Logger.debug("PCTransaction", "Size of " + this.storedBinaryFile.getAbsolutePath() + " after appending data: " + this.storedBinaryFile.length());
        } catch (Exception e) {
            // Failures are only logged, so the caller gets no signal and the file may hold partial
            // data.
            Logger.exception("PCTransaction", "An exception occurred while appending binary data", e);
        }
    }

    protected void deleteBinaryData() {
        // The field stays set, so a later appendBinaryData reuses the same path, and opening the
        // stream in append mode creates the missing file again.
        if (this.storedBinaryFile != null) {
            boolean result = this.storedBinaryFile.delete();
            Logger.debug("PCTransaction", "File with binary data deleted: " + result);
        }
    }

    /**
     * Converts the transaction instance to {@link PCDataProvider} according to current transaction type.
     *
     * @param user {@link PCUser} instance for the data provider
     * @param time time value passed to the data provider
     * @return {@link PCDataProvider} for user's signing
     */
    public PCDataProvider toDataProvider(@NonNull PCUser user, long time) {
        // CMS and PDF transactions sign the stored authenticated attributes after their first byte
        // is changed in place, CSR signs the binary file contents, and every other type, including
        // UNDEFINED, signs a TransactionData that carries the user and the time.
        switch (type) {
            case CMS:
            case PDF:
                cmsAuthenticatedAttributes[0] = 0x31;
                return new PCPlainDataProvider(cmsAuthenticatedAttributes);
            case CSR:
                return new PCPlainDataProvider(getDownloadedBinaryData());
            default:
                TransactionData data = createDataForConfirmation();
                data.user = user;
                data.time = time;
                return data;
        }
    }

    @Override
    @NonNull
    public String toString() {
        // Includes only the id, type and data type; the text, snippet and binary data are left
        // out.
        return "PCTransaction{ id = " + transactionId + "; type = " + type +
                "; data type = " + dataType + "}";
    }

}

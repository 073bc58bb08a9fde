package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCAutoSignerCallback;
import tech.brisavik.sdk.v5.utils.PCDeclineCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleConfirmationCallback;
import tech.brisavik.sdk.v5.utils.PCMultipleDeclinationCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCSetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCSignCallback;

/**
 * Helper class to work with PCTransaction data
 */
public class PCTransactionsManager {
    protected enum SIGN_TYPE {
        REGULAR, AUTOSIGN
    }

    enum SourceType {
        qrValue,
        qrValueV3,
        v3Answer,
        v1Answer,;

        public TransactionParser createParser() {
            switch (this) {
                case qrValue:
                    return new QrTransactionParser();
                case qrValueV3:
                    return new QrValueV3Parser();
                case v3Answer:
                    return new ApiV3TransactionParser();
                case v1Answer:
                    return new V1AnswerParser();
            }

            return null;
        }
    }

    /**
     * Get list of transactions requiring confirmation with given user
     *
     * @param user     PCUser instance
     * @param callback Instance of PCListTransactionsCallback
     */
    public static void getTransactionList(PCUser user, PCListTransactionsCallback callback) {
        Logger.debug("PCTransactionsManager", "   --- getTransactionList");

        PCSDK.getInstance().eventSender.getTransactionList(user, callback);
    }

    /**
     * Get list of automatically signed transactions for given user
     *
     * @param user     PCUser instance
     * @param callback Instance of PCListTransactionsCallback
     */
    public static void getAutoSignTransactionList(PCUser user, PCListTransactionsCallback callback) {
        Logger.debug("PCTransactionsManager", "   --- getAutoSignTransactionList");

        PCSDK.getInstance().eventSender.getAutoSignTransactionList(user, callback);
    }

    /**
     * Get a transaction to confirm by its ID and current user
     *
     * @param user        PCUser instance
     * @param transactionId Transaction Id string
     * @param callback    Instance of PCGetTransactionCallback to handle the result
     */
    public static void getTransaction(PCUser user, String transactionId, PCGetTransactionCallback callback) {
        Logger.debug("PCTransactionsManager", "   --- getTransaction::transactionId = " + String.valueOf(transactionId));

        PCSDK.getInstance().eventSender.getTransactionData(user, transactionId, callback);
    }

    /**
     * Get transaction's binary data
     *
     * @param user        PCUser instance
     * @param transaction Transaction to get the data
     * @param callback    Instance of PCGetTransactionBinaryDataCallback class
     */
    public static void getTransactionBinaryData(PCUser user,
                                                PCTransaction transaction,
                                                PCGetTransactionBinaryDataCallback callback) {
        PCSDK.getInstance().eventSender.getTransactionBinaryData(user, transaction, callback);
    }

    public static void setTransactionBinaryData(@NonNull final PCTransaction transaction,
                                                @NonNull final InputStream data,
                                                @NonNull final PCSetTransactionBinaryDataCallback callback) {
        // time consuming ops should be performed asynchronously
        new Thread(() -> {
            final File file = new File(PCSDK.getContext().getCacheDir(),
                    transaction.transactionId + ".tbd");

            try {
                if (!file.exists() && !file.createNewFile()) {
                    Logger.error("PCTransactionsManager", "Cannot access " + file.getAbsolutePath());
                    PCSDK.runOnCallbackThread(() -> callback.error(new PCError(31)));
                    return;
                }

                int read;
                byte[] buf = new byte[512];

                try (FileOutputStream fos = new FileOutputStream(file, false)) {
                    while ((read = data.read(buf)) > 0) {
                        fos.write(buf, 0, read);
                    }
                }

                Logger.info("PCTransactionsManager", "Successfully saved " + file.length() + " " +
                        "bytes of transaction binary data to " + file.getAbsolutePath());
                transaction.storedBinaryFile = file;
                PCSDK.runOnCallbackThread(callback::success);
            } catch (Exception e) {
                Logger.error("PCTransactionsManager", "Caught exception while setting binary data " +
                        "for transaction " + transaction.transactionId);
                if (file.exists()) {
                    Logger.error("PCTransactionsManager", "Error occurred while setting transaction " +
                            "data but file was created (" + file.getAbsolutePath() + ") - deleting " +
                            "it: " + file.delete());
                }
                PCSDK.runOnCallbackThread(() -> callback.error(new PCError(31)));
            } finally {
                try {
                    data.close();
                } catch (IOException e) {
                    Logger.exception("PCTransactionsManager", "Failed to close input stream", e);
                }
            }
        }).start();
    }

    /**
     * Sign individual transaction
     *
     * @param user        PCUser instance
     * @param transaction Transaction data instance of PCTransaction type to be signed and confirmed
     * @param callback    Instance of PCSignCallback type to handle network and internal errors
     */
    public static void sign(PCUser user, PCTransaction transaction, PCSignCallback callback) {
        sign(user, transaction, null, callback);
    }

    protected static void autoSign(PCUser user, PCTransaction transaction,
                                   String gibSid,
                                   PCAutoSignerCallback callback)
    {
        Logger.debug("PCTransactionsManager", "   --- autoSign");
        Logger.verbose("PCTransactionsManager", "autosign encrypted key: " + ByteConverter.byteToHex(user.encryptedKey));

        int validationResult = SdkCore.validateKeysForType(user, SIGN_TYPE.AUTOSIGN);
        if (validationResult != 0) {
            Logger.error("PCTransactionsManager", "Autosign key validation failed (" + validationResult + ")");
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(validationResult), null));
            return;
        }

        if (transaction.transactionText == null && transaction.storedBinaryFile == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(19), null));
            return;
        }

        if (transaction.hasBinaryData() && (transaction.storedBinaryFile == null))
        {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCError(32), null));
            return;
        }


        if (transaction.userId == null || transaction.userId.isEmpty()) {
            transaction.userId = user.userId;
        }

        if (transaction.systemId == null || transaction.systemId.isEmpty()) {
            transaction.systemId = user.systemId;
        }

        // force requesting confirmation code and signature
        final CryptoHelper.CryptographyOperationResult signResult = user.signTransaction(transaction, SdkCore.timeSource.getTime());
        if (signResult.error != null) {
            PCSDK.runOnCallbackThread(() -> callback.error(signResult.error, null));
            return;
        }

        String sigHex = ByteConverter.byteToHex(signResult.result);
        Logger.debug("PCTransactionsManager", "   signature = " + sigHex);

        Logger.debug("PCTransactionsManager", "   sending confirmTransaction request to server...");

        PCSDK.getInstance().eventSender.autoConfirmTransaction(user, transaction.getTransactionId(), gibSid, sigHex, new PCGeneralCallback() {
            @Override
            public void success() {
                transaction.deleteBinaryData();
                PCSDK.runOnCallbackThread(callback::success);
            }

            @Override
            public void error(final PCError error, final PCNetError networkError) {
                PCSDK.runOnCallbackThread(() -> callback.error(error, networkError));
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Sign individual transaction
     *
     * @param user        PCUser instance
     * @param transaction Transaction data instance of PCTransaction type to be signed and confirmed
     * @param extAuth     Extended authentication information required for some types of Sign actions
     * @param callback    Instance of PCSignCallback type to handle network and internal errors
     */
    public static void sign(@NonNull PCUser user,
                            @NonNull PCTransaction transaction,
                            @Nullable PCExtendedAuth extAuth,
                            @NonNull PCSignCallback callback) {
        sign(user, Collections.singletonList(transaction), PCRegularKeysProcessor.getInstance(), null, extAuth,
                new PCMultipleConfirmationCallback() {
                    @Override
                    public void onNextResult(PCConfirmationResult result) {
                        if (result.error == null) {
                            callback.success();
                        } else {
                            if (result.error instanceof PCError) {
                                callback.error((PCError) result.error, null, result.confirmation);
                            } else if (result.error instanceof PCNetError) {
                                callback.error(null, (PCNetError) result.error, result.confirmation);
                            } else { // at least try to do something
                                callback.error(new PCError(37), null, result.confirmation);
                            }
                        }
                    }

                    @Override
                    public void error(PCAbstractError abstractError) {
                        if (abstractError instanceof PCError) {
                            callback.error((PCError) abstractError, null, null);
                        } else {
                            callback.error(new PCError(37), null, null);
                        }
                    }
                });
    }

    /**
     * Sign and confirm multiple transactions at once with user and keys processor provider
     *
     * @param user          PCUser instance to confirm transactions with
     * @param transactions  List of PCTransactions to confirm
     * @param keysProcessor Object implementing private keys access logic
     * @param callback      Instance of PCMultipleConfirmationCallback type to get the result
     */
    public static void sign(@NonNull PCUser user,
                            @NonNull List<PCTransaction> transactions,
                            @NonNull PCKeysProcessor keysProcessor,
                            @NonNull PCMultipleConfirmationCallback callback) {
        sign(user, transactions, keysProcessor, null, null, callback);
    }

    /**
     * Sign and confirm multiple transactions with optional scoring settings and extended authentication
     *
     * @param user            PCUser instance used to confirm transactions
     * @param transactions    List of transactions to confirm
     * @param keysProcessor   Object implementing keys access logic
     * @param scoringSettings Optional scoring settings
     * @param extAuth         Optional extended authentication instance
     * @param callback        Instance of PCMultipleConfirmationCallback
     */
    public static void sign(@NonNull PCUser user,
                            @NonNull List<PCTransaction> transactions,
                            @NonNull PCKeysProcessor keysProcessor,
                            @Nullable ScoringSettings scoringSettings,
                            @Nullable PCExtendedAuth extAuth,
                            @NonNull PCMultipleConfirmationCallback callback) {
        Logger.debug("PCTransactionsManager", "   --- sign " + transactions.size() + " transactions (with extended authentication: " + (extAuth != null) + ")");

        if (extAuth != null && extAuth.data == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCError(18)));
            return;
        }

        new Thread(() -> keysProcessor.process(user, transactions, null,
                new ConfirmationCallback(callback, extAuth, user, scoringSettings))).start();
    }

    /**
     * Declines transaction on API server
     *
     * @param user        PCUser instance to decline the transaction with
     * @param transaction Transaction to be declined
     * @param callback    Instance of PCDeclineCallback type to handle network and internal errors
     */
    public static void decline(PCUser user, PCTransaction transaction, PCDeclineCallback callback) {
        decline(user, Collections.singletonList(transaction), PCRegularKeysProcessor.getInstance(),
                new PCMultipleDeclinationCallback() {
                    @Override
                    public void onNextResult(PCDeclinationResult result) {
                        if (result.error == null) {
                            callback.success();
                        } else {
                            if (result.error instanceof PCError) {
                                callback.error((PCError) result.error, null, result.declination);
                            } else if (result.error instanceof PCNetError) {
                                callback.error(null, (PCNetError) result.error, result.declination);
                            } else { // at least try to do something
                                callback.error(new PCError(37), null, result.declination);
                            }
                        }
                    }

                    @Override
                    public void error(PCAbstractError error) {
                        if (error instanceof PCError) {
                            callback.error((PCError) error, null, null);
                        } else if (error instanceof PCNetError) {
                            callback.error(null, (PCNetError) error, null);
                        } else {
                            callback.error(new PCError(37), null, null);
                        }
                    }
                });
    }

    /**
     * Decline multiple transactions at once with user and keys processor provider
     *
     * @param user          PCUser instance to decline transactions with
     * @param transactions  List of PCTransactions to decline
     * @param keysProcessor Object implementing private keys access logic
     * @param callback      Instance of PCMultipleDeclinationCallback type to get the result
     */
    public static void decline(@NonNull PCUser user,
                               @NonNull List<PCTransaction> transactions,
                               @NonNull PCKeysProcessor keysProcessor,
                               @NonNull PCMultipleDeclinationCallback callback) {
        Logger.debug("PCTransactionsManager", "   --- decline");

        new Thread(() -> keysProcessor.process(user, null, transactions,
                new DeclinationCallback(callback, user))).start();
    }

    /**
     * Calculates confirmation code and its hex-encoded full form offline
     *
     * @param user        PCUser instance to sign the code
     * @param transaction Transaction to be signed
     * @return PCConfirmation instance or null if the calculation failed
     */
    public static PCConfirmation signOffline(PCUser user, PCTransaction transaction) {
        int validationResult = SdkCore.validateKeys(user);
        if (validationResult != 0) {
            Logger.debug("PCTransactionsManager", "Key validation failed: " + new PCError(validationResult));
            return null;
        }

        PCConfirmationResult calculationResult =
                buildConfirmation(user, transaction, SdkCore.timeSource.getTime(), null);
        if (calculationResult.error != null) {
            Logger.error("PCTransactionsManager", "Failed to calculate confirmation code: " +
                    calculationResult.error.getMessage());
            return null;
        }

        return calculationResult.confirmation;
    }

    private static PCConfirmationResult buildConfirmation(PCUser user,
                                                          PCTransaction transaction,
                                                          long timeStamp,
                                                          byte[] kHMAC) {
        Logger.debug("PCTransactionsManager", "   --- signOffline");

        PCConfirmationResult result = new PCConfirmationResult();
        result.transaction = transaction;

        if (transaction.transactionText == null && transaction.storedBinaryFile == null) {
            Logger.warning("PCTransactionsManager", "   transaction data is not set. NULL will be returned");
            result.error = new PCError(19);
            return result;
        }

        if (transaction.hasBinaryData() && (transaction.storedBinaryFile == null)) {
            Logger.warning("PCTransactionsManager", "Transaction has binary data but it " +
                    "wasn't downloaded. NULL will be returned");
            result.error = new PCError(32);
            return result;
        }

        if (transaction.userId == null || transaction.userId.isEmpty()) {
            transaction.userId = user.userId;
        }

        if (transaction.systemId == null || transaction.systemId.isEmpty()) {
            transaction.systemId = user.systemId;
        }

        final CryptoHelper.CryptographyOperationResult signResult =
                PCUsersManager.signRenewTransaction(user, transaction, timeStamp, kHMAC);

        if (signResult.error != null) {
            result.error = signResult.error;
            return result;
        }

        String fconf = ByteConverter.byteToHex(signResult.result);
        String conf = CryptoHelper.truncate(signResult.result,
                transaction.getConfirmationCodeLength() < 0 ? SdkCore.defaultConfirmationCodeLength
                        : transaction.getConfirmationCodeLength());

        Logger.debug("PCTransactionsManager", "   confirm decimalConfirmCode = " + conf + ", fullConfirmCode = " + fconf);

        result.confirmation = new PCConfirmation(null, fconf, conf, timeStamp);
        return result;
    }

    /**
     * Calculates declination code and signature offline
     *
     * @param user        PCUser instance to sign the decline information
     * @param transaction Transaction to be declined
     * @return PCDeclination instance, which contains decimal decline code and digital signature in hex-encoded format
     */
    public static PCDeclination declineOffline(PCUser user, PCTransaction transaction) {
        Logger.debug("PCTransactionsManager", "   --- declineOffline");

        if (SdkCore.validateKeys(user) != 0) {
            return null;
        }

        if (transaction.transactionText == null && transaction.storedBinaryFile == null) {
            Logger.debug("PCTransactionsManager", "   transaction data is not set. NULL will be returned");
            return null;
        }

        if (transaction.hasBinaryData() && (transaction.storedBinaryFile == null)) {
            Logger.debug("PCTransactionsManager", "Transaction has binary data but " +
                    "it wasn't downloaded. NULL will be returned");
            return null;
        }

        if (transaction.userId == null || transaction.userId.isEmpty()) {
            transaction.userId = user.userId;
        }

        if (transaction.systemId == null || transaction.systemId.isEmpty()) {
            transaction.systemId = user.systemId;
        }

        PCDeclinationResult result = buildDeclination(user, transaction, null);
        if (result.error != null) {
            Logger.error("PCTransactionsManager", "Failed to calculate declination code: " +
                    result.error.getMessage());
            return null;
        }

        return result.declination;
    }

    private static PCDeclinationResult buildDeclination(PCUser user,
                                                        PCTransaction transaction,
                                                        byte[] kHMAC) {
        PCDeclinationResult result = new PCDeclinationResult();
        result.transaction = transaction;

        long T = SdkCore.timeSource.getTime();
        String reason = "not authorized";
        Logger.debug("PCTransactionsManager", "   decline_reason set to \"" + reason + "\"");

        final CryptoHelper.CryptographyOperationResult signResult =
                PCUsersManager.signDeclinedTransaction(user, transaction, reason, T, kHMAC);
        if (signResult.error != null) {
            Logger.error("PCTransactionsManager", "Failed to calculate confirmation code");
            result.error = signResult.error;
            return result;
        }

        final String fconf = ByteConverter.byteToHex(signResult.result);
        final String conf = CryptoHelper.truncate(signResult.result,
                transaction.getConfirmationCodeLength() < 0 ? SdkCore.defaultConfirmationCodeLength : transaction.getConfirmationCodeLength());

        Logger.debug("PCTransactionsManager", "   decline decimalDeclineCode = " +
                conf + ", fullDeclineCode = " + fconf + ", T = " + T);

        result.declination = new PCDeclination(fconf, conf, reason, T);
        return result;
    }

    //region Import transaction

    protected static SourceType detectSourceType(String source) {
        SourceType type = null;

        if (source == null || source.isEmpty()) {
            return type;
        }

        if (source.startsWith("{") && source.endsWith("}")) {
            if (source.contains("answer")) {
                type = SourceType.v3Answer;
            } else if (source.contains("transaction_id")) {
                type = SourceType.qrValueV3;
            } else {
                type = SourceType.v1Answer;
            }
        } else {
            // try qr data of v1-v2
            String[] payloads = source.replaceAll("\r\n", "\n").split("\n", 7);
            if (payloads.length > 0 && payloads[0].length() == 3) {
                type = SourceType.qrValue;
            }
        }

        return type;
    }

    public static PCTransaction importTransaction(String source) {
        SourceType type = detectSourceType(source);

        Logger.debug("PCTransactionsManager", "SourceType is " + type + " for " + source);

        if (type == null) {
            return null;
        }

        TransactionParser parser = type.createParser();
        return parser == null ? null : parser.parse(source);
    }

    //endregion

    static PCConfirmationResult signConfirmation(PCUser user,
                                                 PCTransaction transaction,
                                                 byte[] kHMAC,
                                                 byte[] privateKey,
                                                 boolean isEncrypted) {
        final PCConfirmationResult result = new PCConfirmationResult();
        result.transaction = transaction;

        if (transaction.transactionText == null && transaction.storedBinaryFile == null) {
            result.error = new PCError(19);
            return result;
        }

        if (transaction.hasBinaryData() && (transaction.storedBinaryFile == null)) {
            result.error = new PCError(32);
            return result;
        }

        if (transaction.type == PCTransaction.TransactionType.CMS || transaction.type == PCTransaction.TransactionType.PDF) {
            if (transaction.cmsAuthenticatedAttributes == null || transaction.cmsAuthenticatedAttributes.length == 0) {
                result.error = new PCError(38);
                return result;
            }
        }

        PCError error;
        PCConfirmationResult confirmation;
        CryptoHelper.CryptographyOperationResult signResult;
        if (transaction.userId == null || transaction.userId.isEmpty()) {
            transaction.userId = user.userId;
        }

        if (transaction.systemId == null || transaction.systemId.isEmpty()) {
            transaction.systemId = user.systemId;
        }

        long T = SdkCore.timeSource.getTime();

        try {
            confirmation = buildConfirmation(user, transaction, T, kHMAC);
            if (confirmation.error != null) {
                return confirmation;
            }

            signResult = user.signTransactionWithKey(transaction, T, privateKey, isEncrypted);
            error = signResult.error;
            if (error != null) {
                confirmation.error = error;
                return confirmation;
            }

            confirmation.confirmation.signature = ByteConverter.byteToHex(signResult.result);
            Logger.debug("PCTransactionsManager", "   signature = " + confirmation.confirmation.signature);

            return confirmation;
        } catch (Exception e) {
            Logger.exception("PCTransactionsManager", "Exception caught while calculating confirmation code and signature", e);
            result.error = new PCError(7, e);
            return result;
        }
    }

    static PCDeclinationResult prepareDeclination(PCUser user, PCTransaction transaction, byte[] kHMAC) {
        PCDeclinationResult result = new PCDeclinationResult();
        result.transaction = transaction;

        if (transaction.transactionText == null && transaction.storedBinaryFile == null) {
            result.error = new PCError(19);
            return result;
        }

        if (transaction.hasBinaryData() && (transaction.storedBinaryFile == null)) {
            result.error = new PCError(32);
            return result;
        }

        if (transaction.userId == null || transaction.userId.isEmpty()) {
            transaction.userId = user.userId;
        }

        if (transaction.systemId == null || transaction.systemId.isEmpty()) {
            transaction.systemId = user.systemId;
        }

        return buildDeclination(user, transaction, kHMAC);
    }
}

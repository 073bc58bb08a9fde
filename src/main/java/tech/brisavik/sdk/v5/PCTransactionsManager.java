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
 * Class provides methods to manage operations with transactions including their signing or declining.
 *
 */
public class PCTransactionsManager {

    private static final String TAG = "PCTransactionsManager";

    /**
     * Gets list of transactions from the authentication server for confirmation or declination.
     * @param user Instance of {@link PCUser} the request is made for
     * @param callback Callback object that will be invoked when operation is completed successfully
     *                 or with error
     */
    public static void getTransactionList(PCUser user, final PCListTransactionsCallback callback) {
        Logger.logInfo(TAG, "   --- getTransactionList");

        PCSDK.getInstance().interactionManager.getTransactionList(user, callback);
    }

    /**
     * Gets list of transactions for auto signing from the authentication server.
     * @param user Instance of {@link PCUser} the request is made for
     * @param callback Callback object that will be invoked when operation is completed successfully
     *                 or with error
     */
    public static void getAutoSignTransactionList(PCUser user, final PCListTransactionsCallback callback) {
        Logger.logInfo(TAG, "   --- getAutoSignTransactionList");

        PCSDK.getInstance().interactionManager.getAutoSignTransactionList(user, callback);
    }

    /**
     * Gets information about single transaction from the authentication server.
     * @param user       Instance of {@link PCUser} the request is made for
     * @param transactionId Unique id of transaction to get information about.
     * @param callback   Callback object that will be invoked when operation is completed
     *                   successfully or with error
     */
    public static void getTransaction(PCUser user, String transactionId, final PCGetTransactionCallback callback) {
        Logger.logInfo(TAG, "   --- getTransaction::transactionId = " + transactionId);

        PCSDK.getInstance().interactionManager.getTransaction(user, transactionId, callback);
    }

    /**
     * Requests binary data associated with a transaction. Use this method only if {@link PCTransaction#hasBinaryData()}
     * is true.
     *
     * @param user - instance of {@link PCUser} the request is made for
     * @param transaction which binary data should be downloaded
     * @param callback Callback object that will be invoked with the result
     */
    public static void getTransactionBinaryData(PCUser user, PCTransaction transaction, final PCGetTransactionBinaryDataCallback callback) {
        PCSDK.getInstance().interactionManager.getTransactionBinaryData(user, transaction, callback);
    }

    /**
     * Sets transaction binary data by saving it to a file in the cache directory.
     *
     * @param transaction - transaction for which there should be set binary data
     * @param data - readable stream which will be written to the filesystem. After calling,
     *             the stream is closed automatically, thus it should be considered invalid
     * @param callback Callback object that will be invoked when operation is completed
     */
    public static void setTransactionBinaryData(@NonNull PCTransaction transaction, @NonNull InputStream data, @NonNull final PCSetTransactionBinaryDataCallback callback) {
        new Thread(() -> {
            File result = new File(PCSDK.getContext().getCacheDir(), transaction.transactionId + ".tbd");
            try {
                if (result.exists() || result.createNewFile()) {
                    byte[] buffer = new byte[512];
                    try (FileOutputStream ostream = new FileOutputStream(result, false)) {
                        for (int read = data.read(buffer); read > 0; read = data.read(buffer)) {
                            ostream.write(buffer, 0, read);
                        }
                        ostream.close();
                        Logger.logDebug(TAG, "Successfully saved " + result.length() + " bytes of transaction binary data to " + result.getAbsolutePath());

                        transaction.storedBinaryData = result;

                        PCSDK.runCallback(callback::success);
                    }
                } else {
                    Logger.logError(TAG, "Cannot access " + result.getAbsolutePath());
                    PCSDK.runCallback(() -> callback.error(new PCError(31)));
                }
            } catch (Exception e) {
                Logger.logError(TAG, "Caught exception while setting binary data for transaction " + transaction.transactionId);
                if (result.exists()) {
                    Logger.logError(TAG, "Error occurred while setting transaction data but file was created (" + result.getAbsolutePath() + ") - deleting it: " + result.delete());
                }
                PCSDK.runCallback(() -> callback.error(new PCError(31)));
            } finally {
                try {
                    data.close();
                } catch (IOException e1) {
                    Logger.logErrorWithThrowable(TAG, "Failed to close input stream", e1);
                }
            }
        }).start();
    }

    /**
     * Creates transaction signature and posts confirmation to authorization server. The keys will be requested.
     * @param user instance of {@link PCUser} that is used to sign the transaction
     * @param transaction transaction information object {@link PCTransaction} that should be signed and verified
     * @param callback Callback object that will be invoked when operation is completed successfully
     *                 or with error.
     */
    public static void sign(PCUser user, PCTransaction transaction, final PCSignCallback callback) {
        sign(user, transaction, null, callback);
    }

    /**
     * Signs transaction with the auto sign key and posts confirmation to authorization server.
     * @param user instance of {@link PCUser} whose auto sign key is used
     * @param transaction transaction that should be signed
     * @param gibSid GIB session id sent along with the confirmation
     * @param callback Callback object that will be invoked when operation is completed successfully
     *                 or with error.
     */
    protected static void autoSign(PCUser user, PCTransaction transaction, String gibSid, final PCAutoSignerCallback callback) {
        Logger.logInfo(TAG, "   --- autoSign");
        Logger.logVerbose(TAG, "autosign encrypted key is " + (user.getEncryptedAutoSignPrivateKey() == null ? "not set" : "set"));

        int failReason = SdkHelper.validateUserForSignType(user, SIGN_TYPE.AUTOSIGN);

        if (failReason != 0) {
            Logger.logError(TAG, "Autosign key validation failed (" + failReason + ")");
            PCSDK.runCallback(() -> callback.error(new PCError(failReason), null));
            return;
        }

        if (transaction.transactionText == null && transaction.storedBinaryData == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(19), null));
            return;
        }

        if (transaction.hasBinaryData() && transaction.storedBinaryData == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(32), null));
            return;
        }

        if (transaction.userId == null || transaction.userId.isEmpty()) {
            transaction.userId = user.userId;
        }

        if (transaction.systemId == null || transaction.systemId.isEmpty()) {
            transaction.systemId = user.systemId;
        }

        CryptoHelper.CryptographyOperationResult signResult = user.signWithAutoSignKey(transaction, SdkHelper.totpClock.getMillisToSeconds());

        if (signResult.error != null) {
            PCSDK.runCallback(() -> callback.error(signResult.error, null));
            return;
        }

        String signature = ByteConverter.byteToHex(signResult.result);
        Logger.logInfo(TAG, "   signature = " + signature);
        Logger.logInfo(TAG, "   sending confirmTransaction request to server...");

        PCSDK.getInstance().interactionManager.autoconfirmTransaction(user, transaction.getTransactionId(), gibSid, signature, new PCGeneralCallback() {
            @Override
            public void success() {
                transaction.deleteBinaryData();
                PCSDK.runCallback(callback::success);
            }

            @Override
            public void error(PCError error, PCNetError netError) {
                PCSDK.runCallback(() -> callback.error(error, netError));
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        });
    }

    /**
     * Creates transaction signature and posts confirmation to authorization server. The keys will be requested.
     * @param user instance of {@link PCUser} that is used to sign the transaction
     * @param transaction transaction information object {@link PCTransaction} that should be signed and verified
     * @param extAuth extended authentication data
     * @param callback Callback object that will be invoked when operation is completed successfully
     *                 or with error.
     */
    public static void sign(@NonNull PCUser user, @NonNull PCTransaction transaction, @Nullable PCExtendedAuth extAuth,
                            @NonNull final PCSignCallback callback) {
        final List<PCTransaction> transactions = Collections.singletonList(transaction);

        sign(user, transactions, PCRegularKeysProcessor.getInstance(), null, extAuth, new PCMultipleConfirmationCallback() {
            @Override
            public void onNextResult(PCConfirmationResult result) {
                if (result.error == null) {
                        callback.success();
                } else if (result.error instanceof PCError) {
                        callback.error((PCError) result.error, null, result.confirmation);
                } else if (result.error instanceof PCNetError) {
                        callback.error(null, (PCNetError) result.error, result.confirmation);
                } else {
                        callback.error(new PCError(37), null, result.confirmation);
                }
            }

            @Override
            public void error(PCAbstractError error) {
                if (error instanceof PCError)
                    callback.error((PCError) error, null, null);
                else
                    callback.error(new PCError(37), null, null);
            }
        });
    }

    /**
     * Sequentially signs and posts confirmation messages to the authentication server. Will request
     * user keys using provided processor for each transaction to be qualified.
     *
     * @param user instance of {@link PCUser} that is used to sign the transactions
     * @param transactions list of {@link PCTransaction} objects that should be signed
     * @param processor processor for acquiring keys
     * @param callback callback which will be called for every processed transaction to report results for it
     */
    public static void sign(@NonNull final PCUser user, @NonNull final List<PCTransaction> transactions, @NonNull final PCKeysProcessor processor, @NonNull final PCMultipleConfirmationCallback callback) {
        sign(user, transactions, processor, null, null, callback);
    }

    /**
     * Sequentially signs and posts confirmation messages to the authentication server. Will request
     * user keys using provided processor for each transaction to be qualified.
     *
     * @param user instance of {@link PCUser} that is used to sign the transactions
     * @param transactions list of {@link PCTransaction} objects that should be signed
     * @param processor processor for acquiring keys
     * @param scoringSettings settings providing the GIB session id, may be null
     * @param extAuth extended authentication data, may be null
     * @param callback callback which will be called for every processed transaction to report results for it
     */
    public static void sign(@NonNull final PCUser user, @NonNull final List<PCTransaction> transactions, @NonNull final PCKeysProcessor processor, @Nullable ScoringSettings scoringSettings, @Nullable PCExtendedAuth extAuth, @NonNull final PCMultipleConfirmationCallback callback) {
        Logger.logInfo(TAG, "   --- sign " + transactions.size() + " transactions (with extended authentication: " + (extAuth != null) + ")");

        if (extAuth != null && extAuth.authData == null) {
            PCSDK.runCallback(() -> {
                callback.error(new PCError(18));
            });
            return;
        }

        new Thread(() -> processor.process(user, transactions, null, new ConfirmationProcessingCallback(callback, extAuth, user, scoringSettings))).start();
    }

    /**
     * Sends "decline" command to the authentication server.
     *
     * @param user instance of {@link PCUser} that is used to sign the declination
     * @param transaction to be cancelled
     * @param callback callback which will be called with the result of the declination
     */
    public static void decline(PCUser user, PCTransaction transaction, final PCDeclineCallback callback) {
        //step 1. Prepare the list of transactions
        final List<PCTransaction> transactions = Collections.singletonList(transaction);

        //step 2. Start the actual decline
        decline(user, transactions, PCRegularKeysProcessor.getInstance(), new PCMultipleDeclinationCallback() {
            @Override
            public void onNextResult(PCDeclinationResult result) {
                if (result.error == null) {
                    callback.success();
                } else if (result.error instanceof PCError) {
                    callback.error((PCError) result.error, null, result.declination);
                } else if (result.error instanceof PCNetError) {
                    callback.error(null, (PCNetError) result.error, result.declination);
                } else {
                    callback.error(new PCError(37), null, result.declination);
                }
            }

            @Override
            public void error(PCAbstractError error) {
                if (error instanceof PCError)
                    callback.error((PCError) error, null, null);
                else if (error instanceof PCNetError)
                    callback.error(null, (PCNetError) error, null);
                else
                    callback.error(new PCError(37), null, null);
            }

        });
    }

    /**
     * Sequentially declines transactions by sending {@link PCDeclination} messages to the authentication server.
     * Will request user keys using provided processor for each transaction to be declined.
     *
     * @param user instance of {@link PCUser} that is used to sign the declinations
     * @param transactions list of {@link PCTransaction} objects that should be declined
     * @param processor processor for acquiring keys
     * @param callback callback which will be called for every processed transaction to report results for it
     */
    public static void decline(@NonNull final PCUser user, @NonNull final List<PCTransaction> transactions, @NonNull final PCKeysProcessor processor, @NonNull final PCMultipleDeclinationCallback callback) {
        Logger.logInfo(TAG, "   --- decline");

        new Thread(() -> processor.process(user, null, transactions, new DeclinationProcessingCallback(callback, user))).start();
    }

    /**
     * Creates transaction signature for confirming it by server.
     *
     * @param user instance of {@link PCUser} that is used to calculate the confirmation
     * @param transaction transaction information object {@link PCTransaction} that should be confirmed
     * @return confirmation object {@link PCConfirmation} if signature was calculated successfully
     *         and {@code null} otherwise
     */
    public static PCConfirmation signOffline(PCUser user, PCTransaction transaction) {
        int failReason = SdkHelper.validateUserForSigning(user);

        if (failReason != 0) {
            Logger.logInfo(TAG, "Key validation failed: " + new PCError(failReason));
            return null;
        }

        long T = SdkHelper.totpClock.getMillisToSeconds();
        PCConfirmationResult result = buildConfirmation(user, transaction, T, null);

        if (result.error != null) {
            Logger.logError(TAG, "Failed to calculate confirmation code: " + result.error.getMessage());
            return null;
        } else {
            return result.confirmation;
        }
    }

    /**
     * Builds confirmation message for provided {@link PCTransaction}.
     *
     * @param user user instance that will be used to calculate the confirmation codes
     * @param transaction transaction for which the confirmation should be created
     * @param T is used by the TOTP algorithm when calculating decimal confirm code. This value should be rounded to seconds by dividing milliseconds to 1000
     * @param kHMAC is used for calculating decimal confirm code
     * @return resulting confirmation and corresponding transaction object
     */
    private static PCConfirmationResult buildConfirmation(PCUser user, PCTransaction transaction, long T, byte[] kHMAC) {
        Logger.logInfo(TAG, "   --- signOffline");

        PCConfirmationResult result = new PCConfirmationResult();
        result.transaction = transaction;

        if (transaction.transactionText == null && transaction.storedBinaryData == null) {
            Logger.logWarning(TAG, "   transaction data is not set. NULL will be returned");
            result.error = new PCError(19);
            return result;
        }

        if (transaction.hasBinaryData() && transaction.storedBinaryData == null) {
            Logger.logWarning(TAG, "Transaction has binary data but it wasn't downloaded. NULL will be returned");
            result.error = new PCError(32);
            return result;
        }

        if (transaction.userId == null || transaction.userId.isEmpty()) {
            transaction.userId = user.userId;
        }

        if (transaction.systemId == null || transaction.systemId.isEmpty()) {
            transaction.systemId = user.systemId;
        }

        CryptoHelper.CryptographyOperationResult confirmResult = PCUsersManager.signTransaction(user, transaction, T, kHMAC);

        if (confirmResult.error != null) {
            result.error = confirmResult.error;
            return result;
        }
        String fullConfirmCode = ByteConverter.byteToHex(confirmResult.result);
        String decimalConfirmCode = CryptoHelper.truncate(confirmResult.result, transaction.getConfirmationCodeLength() < 0 ? SdkHelper.defaultPinLength : transaction.getConfirmationCodeLength());

        Logger.logInfo(TAG, "   confirm decimalConfirmCode = " + decimalConfirmCode + ", fullConfirmCode = " + fullConfirmCode);

        result.confirmation = new PCConfirmation(null, fullConfirmCode, decimalConfirmCode, T);
        return result;
    }

    /**
     * Creates transaction decline message for sending to server. "Not authorized" text will be used for decline reason.
     *
     * @param user instance of {@link PCUser} that is used to calculate the declination
     * @param transaction transaction information object {@link PCTransaction} that should be declined
     * @return {@link PCDeclination} object if signature was calculated successfully
     *         and {@code null} otherwise
     */
    public static PCDeclination declineOffline(PCUser user, PCTransaction transaction) {
        Logger.logInfo(TAG, "   --- declineOffline");

        if (SdkHelper.validateUserForSigning(user) != 0) {
            return null;
        }

        if (transaction.transactionText == null && transaction.storedBinaryData == null) {
            Logger.logInfo(TAG, "   transaction data is not set. NULL will be returned");
            return null;
        }

        if (transaction.hasBinaryData() && transaction.storedBinaryData == null) {
            Logger.logInfo(TAG, "Transaction has binary data but it wasn't downloaded. NULL will be returned");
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
            Logger.logError(TAG, "Failed to calculate declination code: " + result.error.getMessage());
            return null;
        } else {
            return result.declination;
        }
    }

    /**
     * Calculates declination result for provided transaction
     *
     * @param user user instance that will be used to calculate the declination codes
     * @param transaction transaction that should be declined
     * @param kHMAC is used for calculating decimal decline code
     * @return result which will include declination data
     */
    private static PCDeclinationResult buildDeclination(PCUser user, PCTransaction transaction, byte[] kHMAC) {
        PCDeclinationResult result = new PCDeclinationResult();
        result.transaction = transaction;

        long T = SdkHelper.totpClock.getMillisToSeconds();
        String reason = "not authorized";
        Logger.logInfo(TAG, "   decline_reason set to \"" + reason + "\"");
        CryptoHelper.CryptographyOperationResult declineResult = PCUsersManager.signTransactionDecline(user, transaction, reason, T, kHMAC);

        if (declineResult.error != null) {
            Logger.logError(TAG, "Failed to calculate confirmation code");
            result.error = declineResult.error;
            return result;
        }

        String fullDeclineCode = ByteConverter.byteToHex(declineResult.result);
        String decimalDeclineCode = CryptoHelper.truncate(declineResult.result, transaction.getConfirmationCodeLength() < 0 ? SdkHelper.defaultPinLength : transaction.getConfirmationCodeLength());

        Logger.logInfo(TAG, "   decline decimalDeclineCode = " + decimalDeclineCode + ", fullDeclineCode = " + fullDeclineCode + ", T = " + T);

        PCDeclination declination = new PCDeclination(fullDeclineCode, decimalDeclineCode, reason, T);

        result.declination = declination;

        return result;
    }

    /**
     * Parses <code>{ infoString }</code> and returns corresponding transaction data (if any)
     * @param infoString info-string from a QR-code to parse
     * @return {@link PCTransaction} representing passed info-string or null if info-string is incorrect
     */
    public static PCTransaction importTransaction(String infoString) {
        SourceType sourceType = parseSourceType(infoString);
        Logger.logInfo(TAG, "SourceType is " + sourceType + " for " + infoString);
        if (sourceType == null) {
            return null;
        }
        TransactionParser parser = sourceType.getParser();
        if (parser == null) {
            return null;
        }
        return parser.parseTransaction(infoString);
    }

    protected static SourceType parseSourceType(String infoString) {
        if (infoString == null || infoString.isEmpty()) {
            return null;
        }

        // JSON formats
        if (infoString.startsWith("{") && infoString.endsWith("}")) {
            if (infoString.contains("answer")) {
                return SourceType.v3Answer;
            } else if (infoString.contains("transaction_id")) {
                return SourceType.qrValueV3;
            } else {
                return SourceType.v1Answer;
            }
        }

        final String[] strings = infoString.replaceAll("\r\n", "\n").split("\n", 7);
        if (strings.length > 0 && strings[0].length() == 3) {
            return SourceType.qrValue;
        }

        return null;
    }

    /**
     * Signs {@link PCTransaction} and builds confirmation with KHmac for it
     *
     * @param user user who will be used to create signature
     * @param transaction transaction to sign
     * @param kHMAC key that will be used to calculate HMAC
     * @param privateKey key that will be used to sign transaction
     * @param isEncrypted determines whether the private key is encrypted
     * @return confirmation and transaction data
     */
    static PCConfirmationResult buildSignedConfirmation(PCUser user, PCTransaction transaction, byte[] kHMAC, byte[] privateKey, boolean isEncrypted) {
        PCConfirmationResult result = new PCConfirmationResult();
        result.transaction = transaction;

        if (transaction.transactionText == null && transaction.storedBinaryData == null) {
            result.error = new PCError(19);
            return result;
        }

        if (transaction.hasBinaryData() && transaction.storedBinaryData == null) {
            result.error = new PCError(32);
            return result;
        }

        if (transaction.type == PCTransaction.TransactionType.CMS || transaction.type == PCTransaction.TransactionType.PDF) {
            if (
                    transaction.cmsAuthenticatedAttributes == null
                    || transaction.cmsAuthenticatedAttributes.length == 0
            ) {
                result.error = new PCError(38);
                return result;
            }
        }

        if (transaction.userId == null || transaction.userId.isEmpty()) {
            transaction.userId = user.userId;
        }

        if (transaction.systemId == null || transaction.systemId.isEmpty()) {
            transaction.systemId = user.systemId;
        }

        long T = SdkHelper.totpClock.getMillisToSeconds();
        try {
            //step 1. Calculate confirmation codes
            PCConfirmationResult confirmationResult = buildConfirmation(user, transaction, T, kHMAC);

            if (confirmationResult.error != null) return confirmationResult;

            //step 2. Calculate signature
            CryptoHelper.CryptographyOperationResult confirmResult = user.signTransaction(transaction, T, privateKey, isEncrypted);

            if (confirmResult.error != null) {
                confirmationResult.error = confirmResult.error;
                return confirmationResult;
            }
            confirmationResult.confirmation.signature = ByteConverter.byteToHex(confirmResult.result);

            Logger.logInfo(TAG, "   signature = " + confirmationResult.confirmation.signature);

            return confirmationResult;
        } catch (Exception e) {
            Logger.logErrorWithThrowable(TAG, "Exception caught while calculating confirmation code and signature", e);
            result.error = new PCError(7, e);
            return result;
        }
    }

    /**
     * Generates declination result for a transaction
     *
     * @param user user instance that will be used to calculate the declination codes
     * @param transaction transaction to process
     * @param kHMAC is used for calculating decimal decline code
     * @return resulting declination and transaction data
     */
    static PCDeclinationResult prepareDeclination(PCUser user, PCTransaction transaction, byte[] kHMAC) {
        PCDeclinationResult result = new PCDeclinationResult();
        result.transaction = transaction;

        if (transaction.transactionText == null && transaction.storedBinaryData == null) {
            result.error = new PCError(19);
            return result;
        }

        if (transaction.hasBinaryData() && transaction.storedBinaryData == null) {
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

    enum SourceType {
        qrValue,
        qrValueV3,
        v3Answer,
        v1Answer;

        public TransactionParser getParser() {
            switch (this) {
                case qrValue:
                    return new QrTransactionParser();
                case qrValueV3:
                    return new JsonTransactionParser();
                case v3Answer:
                    return new PCTransactionImportFromAPIv3Answer();
                case v1Answer:
                    return new ApiV1TransactionParser();
            }
            return null;
        }
    }

    protected enum SIGN_TYPE {
        REGULAR,
        AUTOSIGN
    }
}

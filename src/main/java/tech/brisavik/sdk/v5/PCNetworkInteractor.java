/*
 * Defines the calls the SDK makes to its server. The request methods take a user or login data,
 * plus a callback, and deliver their outcome through that callback rather than a return value.
 * getApiVersion names the server protocol, and getJsonRequestVersion only feeds getJsonUrl.
 * Registration, transaction listing, reading, confirming, declining, events and version detection
 * must be implemented. The defaults cover extended auth, restore, auto-sign, login, operations,
 * key renewal, credentials, certificates and licenses, and an implementing class overrides only
 * those its server protocol supports.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCGetCertificateInfoCallback;
import tech.brisavik.sdk.v5.utils.PCGetLicensesCallback;
import tech.brisavik.sdk.v5.utils.PCGetOperationCallback;
import tech.brisavik.sdk.v5.utils.PCGetScoringSettingsCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionBinaryDataCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionCallback;
import tech.brisavik.sdk.v5.utils.PCGetTransactionStatusCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCListOperationsCallback;
import tech.brisavik.sdk.v5.utils.PCListTransactionsCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCProcessOperationCallback;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;
import tech.brisavik.sdk.v5.utils.PCRestoreCallback;
import tech.brisavik.sdk.v5.utils.PCRestoreMethodsCallback;

/**
 * Server API calls used by the SDK. Only the abstract methods must be implemented. Every default
 * method reports PCNetError 7 through PCSDK.runCallback instead of throwing, so an implementation
 * that leaves a call out still answers its callback.
 */
interface PCNetworkInteractor {
    /**
     * The HTTP verb that goes with a request; PCNetworkInteractorV4 sends every call it overrides
     * as POST.
     */
    enum TYPE_REQUEST {GET, POST, PATCH}

    // Builds the versioned path for JSON requests.
    default String getJsonUrl() {
        // For example, a JSON request version of 3 gives "jsonrequest_v3".
        return "jsonrequest_v" + getJsonRequestVersion();
    }

    /**
     * This is kept separate from getApiVersion; it only selects the JSON request path.
     */
    int getJsonRequestVersion();

    /**
     * The two versions are independent: PCNetworkInteractorV4 returns 4 here but 3 from
     * getJsonRequestVersion, so getJsonUrl gives "jsonrequest_v3" for API version 4.
     */
    int getApiVersion();

    /**
     * The activation code, push service type and key processor are all handed to the
     * implementation; success or failure arrives only through the PCRegisterCallback.
     */
    void registerUser(PCUser user, String activationCode, PCPushServiceType pushServiceType, PCKeysProcessor keysProcessor,
                      PCRegisterCallback callback);

    void getTransactionList(PCUser user, PCListTransactionsCallback callback);

    void getTransactionData(PCUser user, String transactionId, PCGetTransactionCallback callback);

    /**
     * This is the plain confirmation. The overload that takes extended auth and gibSid falls back
     * to error 7 unless it is overridden.
     */
    void confirmTransaction(PCUser user, String transactionId, PCConfirmation confirmation,
                            String timeStamp, PCGeneralCallback callback);

    /**
     * Declining takes a PCDeclination instead of a confirmation and has no timestamp, unlike the
     * plain confirmTransaction.
     */
    void declineTransaction(PCUser user, String transactionId, PCDeclination declination,
                            PCGeneralCallback callback);

    void sendEvent(PCUser user, PCEvent event, PCGeneralCallback callback);

    // Detects the API version of the server.
    void detectAPIVersion(InteractionManager.ApiVersionCallback callback);

    /**
     * The default error calls follow each callback's signature. Single-argument callbacks get only
     * the PCNetError, and two-argument ones get null for the PCError.
     */
    default void registerExtAuthTemplate(@NonNull PCUser user, @NonNull PCExtendedAuth extAuth,
                                         @NonNull PCNetCallback callback) {
        // PCNetCallback takes only a PCNetError, so this default has no PCError slot to fill.
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    default void getUserRestoreMethods(@NonNull PCUser user, @NonNull PCRestoreMethodsCallback callback) {
        PCSDK.runCallback(() -> callback.error(null, new PCNetError(7)));
    }

    /**
     * This overload differs from the abstract confirmTransaction only by its parameters: an
     * extended auth and a nullable gibSid replace the timestamp, so a call with these arguments
     * fails unless an implementation overrides it.
     */
    default void confirmTransaction(@NonNull PCUser user, @NonNull String transactionId,
                                    @NonNull PCConfirmation confirmation, @NonNull PCExtendedAuth extAuth, @Nullable String gibSid,
                                    @NonNull PCGeneralCallback callback) {
        PCSDK.runCallback(() -> callback.error(null, new PCNetError(7)));
    }

    default void getTransactionBinaryData(@NonNull PCUser user, @NonNull PCTransaction transaction,
                                          @NonNull PCGetTransactionBinaryDataCallback callback) {
        PCSDK.runCallback(() -> callback.error(null, new PCNetError(7)));
    }

    default void getScoringSettings(@NonNull PCUser user, @NonNull PCGetScoringSettingsCallback callback) {
        PCSDK.runCallback(() -> callback.error(null, new PCNetError(7)));
    }

    /**
     * Registration of the auto-sign key takes no key argument here, only the user and callback.
     */
    default void registerAutoSignPublicKey(@NonNull PCUser user,
                                           @NonNull PCRegisterCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    default void getAutoSignTransactionList(@NonNull PCUser user,
                                            @NonNull PCListTransactionsCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    /**
     * gibSid and signature may both be null; the callback is a PCGeneralCallback, so its failure
     * uses the two-argument error form.
     */
    default void autoconfirm(@NonNull PCUser user, @NonNull String transactionId, @Nullable String gibSid,
                             @Nullable String signature, @NonNull PCGeneralCallback callback) {
        PCSDK.runCallback(() -> callback.error(null, new PCNetError(7)));
    }

    /**
     * PCLogin.requestLoginTransaction calls this. Without an override, the login request ends with
     * PCNetError 7 and a null PCError.
     */
    default void requestLoginTransactionId(@NonNull PCLogin loginData, @NonNull PCLogin.TransactionIdCallback callback) {
        PCSDK.runCallback(() -> callback.error(null, new PCNetError(7)));
    }

    /**
     * PCNetworkInteractorV4 overrides this and reports PCError 18, with no request sent, when the
     * extended auth gives no authorize data for the user's type.
     */
    default void restoreUser(@NonNull PCUser user, @NonNull PCExtendedAuth extAuth,
                             @NonNull PCRestoreCallback callback) {
        PCSDK.runCallback(() -> callback.error(null, new PCNetError(7)));
    }

    /**
     * In the PCNetworkInteractorV4 override, the list arrives as a String[] that is passed on
     * unchanged, and an error that is not a PCNetError becomes PCNetError 3.
     */
    default void getOperationsList(@NonNull PCUser user, @NonNull PCListOperationsCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    default void getOperationData(@NonNull PCUser user, @NonNull String operationId,
                                  @NonNull PCGetOperationCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    /**
     * The V4 override serializes both lists and attaches extendedAuth, if present, to each
     * confirmation. It removes succeeded transactions from operation and writes per-transaction
     * errors back into these result objects before calling result.
     */
    default void processOperation(@NonNull PCUser user, @NonNull PCOperation operation,
                                  @NonNull List<PCConfirmationResult> confirmations, @NonNull List<PCDeclinationResult> declinations,
                                  @Nullable PCExtendedAuth extendedAuth, @NonNull PCProcessOperationCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    default void getCertificateInfo(@NonNull PCUser user, @NonNull PCGetCertificateInfoCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    /**
     * renewChallenge, renewResponse and renewRegister are overridden together in
     * PCNetworkInteractorV4. They return AuthChallengeData, a PCUser and an empty success,
     * respectively.
     */
    default void renewChallenge(@NonNull PCUser user, @NonNull InteractionManager.DataCallback callback) {
        PCSDK.runCallback(() -> callback.error(null, new PCNetError(7)));
    }

    /**
     * salt, hmac and signature may be null here; the V4 override puts them into the request
     * unchanged.
     */
    default void renewResponse(@NonNull PCUser user, @Nullable String salt, @Nullable String hmac, @Nullable String signature, @NonNull InteractionManager.CredentialsDataCallback callback) {
        PCSDK.runCallback(() -> callback.error(null, new PCNetError(7)));
    }

    /**
     * Both key arguments are nullable; the V4 override sends them as public_key and
     * public_key_signature and forwards any failure as a PCAbstractError.
     */
    default void renewRegister(@NonNull PCUser user, @Nullable String newPublicKey, @Nullable String newPublicKeySignature, @NonNull PCRegisterCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    /**
     * activate and the four credential calls below share PCCredentialsCallback, whose default
     * failure carries only the PCNetError.
     */
    default void activate(@NonNull PCUser user, @NonNull String activationCode, @NonNull PCCredentialsCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    default void getCredentialsSalt(@NonNull PCUser user, @NonNull PCCredentialsCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    /**
     * getCredentials, setCredentials and checkCredentials take the same arguments, so only the
     * method chosen tells an implementation which action to perform with the password.
     */
    default void getCredentials(@NonNull PCUser user, @NonNull String password, @NonNull PCCredentialsCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    default void setCredentials(@NonNull PCUser user, @NonNull String password, @NonNull PCCredentialsCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    default void checkCredentials(@NonNull PCUser user, @NonNull String password, @NonNull PCCredentialsCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    /**
     * The transaction status is looked up by id alone, with no PCTransaction object, unlike
     * getTransactionBinaryData.
     */
    default void getTransactionStatus(@NonNull PCUser user, @NonNull String transactionId, @NonNull PCGetTransactionStatusCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }

    /**
     * Licenses need only the user; like every default here, the error is posted through
     * PCSDK.runCallback rather than called directly.
     */
    default void getLicenses(@NonNull PCUser user, @NonNull PCGetLicensesCallback callback) {
        PCSDK.runCallback(() -> callback.error(new PCNetError(7)));
    }
}

/*
 * Declares the server operations the SDK runs for a user, with each result delivered later through
 * a callback. Nine methods must be implemented: the two version getters, registration, listing,
 * fetching, confirming and declining transactions, sending events, and API version detection.
 * Every other operation has a default that does no network work and only posts PCNetError code 7
 * to its callback through PCSDK.runOnCallbackThread. An implementation therefore overrides only
 * the calls it offers, and callers of the others must handle that error.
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

interface PCNetworkInteractor {
    int getApiVersion();
    int getJsonRequestVersion();
    /**
     * Builds the endpoint path from the JSON request version, for example version 2 gives
     * "jsonrequest_v2". The digits do not depend on the default locale.
     */
    default String getJsonUrl(){
        return "jsonrequest_v" + getJsonRequestVersion();
    }

    void registerUser(PCUser user, String token, PCPushServiceType type, PCKeysProcessor keysProcessor, PCRegisterCallback callback);
    void getTransactionList(PCUser user, PCListTransactionsCallback callback);
    void getTransactionData(PCUser user, String transactionId,
                            PCGetTransactionCallback callback);
    void confirmTransaction(PCUser user, String transactionId,
                            PCConfirmation confirmation, String gibSid, PCGeneralCallback callback);
    void declineTransaction(PCUser user, String transactionId,
                            PCDeclination declination, PCGeneralCallback callback);
    void sendEvent(PCUser user, PCEvent event, PCGeneralCallback callback);
    void detectAPIVersion(InteractionManager.VersionCallback callback);

    /**
     * The defaults differ only in the shape of the callback's error. Callbacks whose error takes
     * two arguments get a null PCError first, and the others receive the PCNetError alone.
     */
    default void registerExtAuthTemplate(@NonNull PCUser user, @NonNull PCExtendedAuth extAuth, @NonNull PCNetCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    default void getUserRestoreMethods(@NonNull PCUser user, @NonNull PCRestoreMethodsCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(null, new PCNetError(7)));
    }
    /**
     * Overloads the abstract confirmTransaction with extended authentication. An interactor that
     * does not override it fails these confirmations with code 7, even though plain confirmation
     * works.
     */
    default void confirmTransaction(@NonNull PCUser user, @NonNull String transactionId, @NonNull PCConfirmation confirmation, @NonNull PCExtendedAuth extAuth, @Nullable String gibSid, @NonNull PCGeneralCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(null, new PCNetError(7)));
    }
    default void getTransactionBinaryData(@NonNull PCUser user, @NonNull PCTransaction transaction, @NonNull PCGetTransactionBinaryDataCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(null, new PCNetError(7)));
    }
    default void getScoringSettings(@NonNull PCUser user, @NonNull PCGetScoringSettingsCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(null, new PCNetError(7)));
    }
    /**
     * registerAutoSignPublicKey, getAutoSignTransactionList and autoconfirm are separate defaults.
     * autoconfirm takes a nullable gibSid and signature, and like the others its default ignores
     * every argument.
     */
    default void registerAutoSignPublicKey(@NonNull PCUser user, @NonNull PCRegisterCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    default void getAutoSignTransactionList(@NonNull PCUser user,@NonNull PCListTransactionsCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    default void autoconfirm(@NonNull PCUser user, @NonNull String transactionId, @Nullable String gibSid, @Nullable String signature, @NonNull PCGeneralCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(null, new PCNetError(7)));
    }
    /**
     * LoginTransactionRequest.onInteractor calls this. With the default, the handler it passes
     * receives a null PCError and net error 7, which it forwards to the caller of
     * requestLoginTransaction.
     */
    default void requestLoginTransactionId(@NonNull PCLogin loginData, @NonNull PCLogin.LoginTransactionIdCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(null, new PCNetError(7)));
    }
    default void restoreUser(@NonNull PCUser user, @NonNull PCExtendedAuth extAuth, @NonNull PCRestoreCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(null, new PCNetError(7)));
    }
    default void getOperationsList(@NonNull PCUser user, @NonNull PCListOperationsCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    default void getOperationData(@NonNull PCUser user, @NonNull String operationId, @NonNull PCGetOperationCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    /**
     * Takes both lists of confirmation and declination results plus optional extended
     * authentication; the default ignores all of them.
     */
    default void processOperation(@NonNull PCUser user, @NonNull PCOperation operation, @NonNull List<PCConfirmationResult> confirmations, @NonNull List<PCDeclinationResult> declinations, @Nullable PCExtendedAuth extendedAuth, @NonNull PCProcessOperationCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    default void getCertificateInfo(@NonNull PCUser user, @NonNull PCGetCertificateInfoCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    /**
     * The three renew calls default independently, so any one of them left without an override
     * still fails with code 7.
     */
    default void renewChallenge(@NonNull PCUser user, @NonNull InteractionManager.ChallengeCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(null, new PCNetError(7)));
    }
    default void renewResponse(@NonNull PCUser user, @Nullable String salt, @Nullable String hmac, @Nullable String signature, @NonNull InteractionManager.UserCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(null, new PCNetError(7)));
    }
    default void renewRegister(@NonNull PCUser user, @Nullable String newPublicKey, @Nullable String newPublicKeySignature, @NonNull PCRegisterCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    /**
     * activate and the four credential calls below share the PCCredentialsCallback type and the
     * same single-argument error default.
     */
    default void activate(@NonNull PCUser user, @NonNull String activationCode, @NonNull PCCredentialsCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    default void getCredentialsSalt(@NonNull PCUser user, @NonNull PCCredentialsCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    default void getCredentials(@NonNull PCUser user, @NonNull String password, @NonNull PCCredentialsCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    default void setCredentials(@NonNull PCUser user, @NonNull String password, @NonNull PCCredentialsCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    default void checkCredentials(@NonNull PCUser user, @NonNull String password, @NonNull PCCredentialsCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    default void getTransactionStatus(@NonNull PCUser user, @NonNull String transactionId, @NonNull PCGetTransactionStatusCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }
    default void getLicenses(@NonNull PCUser user, @NonNull PCGetLicensesCallback callback){
        PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(7)));
    }

    enum TYPE_REQUEST {
        GET,
        POST,
        PATCH
    }
}

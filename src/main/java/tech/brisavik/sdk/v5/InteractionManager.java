/*
 * Routes SDK requests for a user to a network interactor matching the server's API version and
 * gates them behind a license check. Most request methods first validate the user and external
 * URL, reporting failures through PCSDK.runCallback, and then hand detectInteractor an
 * InteractorCallback, usually a request object, that continues once an interactor exists.
 * detectInteractor takes the version from the user, then from an in-memory version table, and
 * otherwise probes the server downward from V3; saveInteractor records whatever was found.
 * checkLicenseAsync runs the license step on its own thread and, from API 7 on, downloads and
 * installs licenses before the LicenseCallback continues. checkTransactionStatus turns an
 * invalid-status server error into a more specific error based on the transaction's current
 * status.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCError;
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
import tech.brisavik.sdk.v5.utils.PCTaskCallback;

class InteractionManager {

    /**
     * Maps a key built from systemId and userId to the last detected API version. The map lives
     * only in this object's memory, and a missing key reads back as 0, which detectInteractor
     * treats as unknown.
     */
    private final HashMap interactorVersions = new HashMap();

    protected InteractionManager() {
    }

    /**
     * Probes the server with the interactor and steps down on failure. From version 3 or higher it
     * retries with V2, from 2 with V1, and from 1 it gives up with error 11. Starting at V3, the
     * order is 3, 2, 1.
     */
    private void detectApiVersion(final PCUser user, final InteractorCallback callback, final PCNetworkInteractor interactor) {
        // This check runs again on every recursive step-down, and its error reaches the callback
        // directly rather than through PCSDK.runCallback.
        if (!PCSDK.isInitialized()) {
            callback.error(new PCNetError(19));
            return;
        }

        final Context context = PCSDK.getContext();
        // The probe's own version sets the log text and, on failure, decides which interactor is
        // tried next.
        int startingVersion = interactor.getApiVersion();
        Logger.logInfo("PCInteractionManager","Checking for supporting API version " + startingVersion + (startingVersion > 2 ? "+" : ""));
        // On success, the version the server reports picks the interactor, not the probe's
        // version: a V3 probe that reports 7 ends with a PCNetworkInteractorV7.
        interactor.detectAPIVersion(new ApiVersionCallback() {
            @Override
            public void onVersion(int apiVersion) {
                saveInteractor(user, callback, apiVersion);
            }

            @Override
            public void error(PCNetError error) {
                // A lost connection is passed to the caller as is, ending detection. A null error
                // or any other error type falls through to the step-down.
                if (error != null && error.getType() == PCNetError.PCIS_ERROR_NO_CONNECTION) {
                    callback.error(error);
                } else {
                    // Any version other than 1 or 2, including 0, takes the default branch and
                    // retries with V2.
                    int apiVersion = interactor.getApiVersion();
                    switch (apiVersion) {
                        case 1: {
                            callback.error(new PCNetError(11));
                            break;
                        }
                        case 2: {
                            detectApiVersion(user, callback, new PCNetworkInteractorV1(user.pcExternalUrl, context));
                            break;
                        }
                        default: {
                            detectApiVersion(user, callback, new PCNetworkInteractorV2(user.pcExternalUrl, context));
                        }
                    }
                }
            }
        });
    }

    /**
     * Records the detected version on the user and in the version table, then hands the caller a
     * newly built interactor of that version.
     */
    private void saveInteractor(PCUser user, InteractorCallback callback, int apiVersion) {
        Logger.logInfo("PCInteractionManager", "saveInteractor::interactor version = " + apiVersion);
        // A reported 0 is stored on the user as 1, matching the default branch below, which builds
        // a V1 interactor.
        user.apiVersion = apiVersion != 0 ? apiVersion : 1;

        // The table receives the raw value, so a reported 0 is stored as 0, which
        // getStoredApiVersion returns the same as a missing entry.
        storeApiVersion(user, apiVersion);

        Context context = PCSDK.getContext();
        switch (apiVersion) {
            case 2:
                callback.onInteractor(new PCNetworkInteractorV2(user.pcExternalUrl, context));
                break;
            case 3:
                callback.onInteractor(new NetworkInteractorV3(user.pcExternalUrl, context));
                break;
            case 4:
                callback.onInteractor(new PCNetworkInteractorV4(user.pcExternalUrl, context));
                break;
            case 5:
                callback.onInteractor(new PCNetworkInteractorV5(user.pcExternalUrl, context));
                break;
            case 6:
                callback.onInteractor(new PCNetworkInteractorV6(user.pcExternalUrl, context));
                break;
            case 7:
                callback.onInteractor(new PCNetworkInteractorV7(user.pcExternalUrl, context));
                break;
            // Reached for 1, for 0, and for any value outside 2 to 7.
            default:
                callback.onInteractor(new PCNetworkInteractorV1(user.pcExternalUrl, context));
                break;
        }
    }

    /**
     * Receives the outcome of interactor resolution; the request objects handed to
     * detectInteractor are of this type.
     */
    interface InteractorCallback {
        void onInteractor(PCNetworkInteractor interactor);

        void error(PCNetError error);
    }

    /**
     * Receives the version a server probe found, or the error that made the probe fail.
     */
    interface ApiVersionCallback extends PCTaskCallback {
        void onVersion(int apiVersion);

        void error(PCNetError error);
    }

    /**
     * Starts a new thread per call and returns at once, so the caller is never blocked. When no
     * download is needed, onSuccess runs on that new thread.
     */
    void checkLicenseAsync(final PCNetworkInteractor interactor, final PCUser user, final LicenseCallback callback) {
        Thread worker = new Thread(() -> ensureLicense(interactor, user, callback));
        worker.start();
    }

    /**
     * The continuation after the license step: onSuccess lets the held request reach the network,
     * and error reports why it cannot. Each *LicenseCallback class in this package implements it.
     */
    interface LicenseCallback {
        void onSuccess();

        void error(PCNetError error);
    }

    /**
     * Synchronized on this manager, so only one worker at a time runs the version and license
     * checks here.
     */
    private synchronized void ensureLicense(final PCNetworkInteractor interactor, final PCUser user, final LicenseCallback callback) {
        // Interactors below API 7 skip licensing: a V6 interactor, for example, gets onSuccess
        // immediately.
        if (interactor.getApiVersion() < 7) {
            Logger.logVerbose("PCInteractionManager", "No license required for API " + interactor.getApiVersion());
            callback.onSuccess();
            return;
        }
        // A license the user's crypto helper already holds as valid avoids a download.
        if (user.getCryptoHelper().hasValidLicense()) {
            Logger.logVerbose("PCInteractionManager", "License is already valid for " + user.getCryptoHelper().getClass().getName());
            callback.onSuccess();
            return;
        }

        final CountDownLatch latch = new CountDownLatch(1);

        // Downloaded licenses are checked before success is reported. An empty list and a failed
        // install both become error 14, so onSuccess follows only a successful install.
        LicenseManager.downloadLicenses(user, new PCGetLicensesCallback() {
            @Override
            public void success(List licenses) {
                latch.countDown();
                if (licenses.isEmpty()) {
                    callback.error(new PCNetError(14));
                } else {
                    if (user.getCryptoHelper().installAndSaveLicenses(licenses)) {
                        callback.onSuccess();
                    } else {
                        callback.error(new PCNetError(14));
                    }
                }
            }

            @Override
            public void error(PCNetError error) {
                // Download failures are logged and passed to the callback unchanged.
                Logger.logError("PCInteractionManager", "Failed to update licenses: " + error);
                latch.countDown();
                callback.error(error);
            }
        });
    }

    /**
     * Refines the error from a failed transaction call by asking the server for the transaction's
     * real status. The caller gets a more specific error only for a known status; every other path
     * returns the original error.
     */
    void checkTransactionStatus(PCNetworkInteractor interactor, final PCUser user, final String transactionId, final PCNetError error, final ErrorOnlyCallback callback) {
        // The status lookup is used only from API 6 on; older interactors get the original error
        // back.
        if(interactor.getApiVersion() < 6){
            callback.error(error);
            return;
        }

        // Only the TRANSACTION_STATUS_INVALID server code triggers the lookup; other server codes
        // are returned as they are.
        if (error.getServerCode() != PCNetError.ServiceError.TRANSACTION_STATUS_INVALID.getValue()) {
            callback.error(error);
            return;
        }

        interactor.getTransactionStatus(user, transactionId, new PCGetTransactionStatusCallback() {
            @Override
            public void success(String status, String declineReason) {
                Logger.logDebug("PCInteractionManager", "Got transaction status: " + status + "/" + declineReason);
                // A missing status adds no information, so the original error stands.
                if (status == null) {
                    callback.error(error);
                    return;
                }
                // Matching ignores case through toLowerCase, so "AutoSigned" and "CONFIRMED" both
                // give error 15.
                switch (status.toLowerCase()) {
                    case "autosigned":
                    case "confirmed": {
                        // The transaction has been already confirmed, report to client
                        callback.error(new PCNetError(15));
                        break;
                    }
                    case "declined": {
                        // The transaction has been already declined, report to client
                        if (declineReason == null) {
                            callback.error(new PCNetError(16));
                        } else {
                            // Example: status "declined" with reason "Timeout" gives 18,
                            // "canceled" gives 17, and any other reason or a null reason gives 16.
                            switch (declineReason.toLowerCase()) {
                                case "canceled": {
                                    callback.error(new PCNetError(17));
                                    break;
                                }
                                case "timeout": {
                                    callback.error(new PCNetError(18));
                                    break;
                                }
                                default:
                                    callback.error(new PCNetError(16));
                            }
                        }
                        break;
                    }
                    default: {
                        // Unknown status, report the original error
                        callback.error(error);
                    }
                }
            }

            // A failed lookup is only logged; the caller still receives the original error, not
            // getStatusError.
            @Override
            public void error(PCNetError getStatusError) {
                Logger.logWarning("PCInteractionManager", "Failed to get transaction status: " + getStatusError);
                callback.error(error);
            }
        });
    }

    /**
     * Receives the single final error produced by checkTransactionStatus.
     */
    interface ErrorOnlyCallback {
        void error(PCNetError error);
    }

    /**
     * Resolves the interactor without a network call when the version is already known. It tries
     * user.apiVersion first, then the version table, and only then a server probe.
     */
    void detectInteractor(PCUser user, InteractorCallback callback) {
        if (!PCSDK.isInitialized()) {
            callback.error(new PCNetError(19));
            return;
        }

        // A null user is reported through PCSDK.runCallback, unlike the uninitialized-SDK case
        // above.
        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
            return;
        }

        final Context context = PCSDK.getContext();
        Logger.logInfo("PCInteractionManager", "Detecting interactor for " + user.userId);
        String pcExternalUrl = user.pcExternalUrl;
        PCNetworkInteractor interactor = null;

        Logger.logInfo("PCInteractionManager", "API version from user props: " + user.apiVersion);

        int apiVersion = user.apiVersion;
        // 0 on the user means unknown. A stored version found here is copied onto the user, so
        // later calls for the same object skip the table.
        if (apiVersion == 0) {
            apiVersion = getStoredApiVersion(user);
            Logger.logInfo("PCInteractionManager", "API version from versions table: " + apiVersion);
            if (apiVersion != 0) {
                user.apiVersion = apiVersion;
            }
        }

        // Versions 1 to 7 map to their interactors. Any other value, including 0 after both
        // lookups, leaves interactor null and forces a probe.
        switch (apiVersion) {
            case 1:
                interactor = new PCNetworkInteractorV1(pcExternalUrl, context);
                break;
            case 2:
                interactor = new PCNetworkInteractorV2(pcExternalUrl, context);
                break;
            case 3:
                interactor = new NetworkInteractorV3(pcExternalUrl, context);
                break;
            case 4:
                interactor = new PCNetworkInteractorV4(pcExternalUrl, context);
                break;
            case 5:
                interactor = new PCNetworkInteractorV5(pcExternalUrl, context);
                break;
            case 6:
                interactor = new PCNetworkInteractorV6(pcExternalUrl, context);
                break;
            case 7:
                interactor = new PCNetworkInteractorV7(pcExternalUrl, context);
                break;
        }

        if (interactor == null) {
            Logger.logWarning("PCInteractionManager", "No interactor defined yet, trying to detect");
            // The probe starts with a V3 interactor. saveInteractor then sets user.apiVersion, so
            // the next call for this user object takes the switch above.
            detectApiVersion(user, callback, new NetworkInteractorV3(user.pcExternalUrl, context));
        } else {
            Logger.logInfo("PCInteractionManager", "Network interactor is already defined: " + interactor.getApiVersion());
            callback.onInteractor(interactor);
        }
    }

    /**
     * The key joins systemId, an underscore and userId. removeApiVersion and getStoredApiVersion
     * build the same key, so all three must change together.
     */
    protected void storeApiVersion(PCUser user, int apiVersion) {
        String versionKey = user.systemId + '_' + user.userId;
        interactorVersions.put(versionKey, apiVersion);
    }

    /**
     * Drops the cached version for this user. Later lookups then probe again unless
     * user.apiVersion is already set.
     */
    protected void removeApiVersion(PCUser user) {
        String versionKey = user.systemId + '_' + user.userId;
        interactorVersions.remove(versionKey);
    }

    /**
     * Returns 0 when no entry exists, the value detectInteractor treats as unknown.
     */
    protected int getStoredApiVersion(PCUser user){
        String versionKey = user.systemId + '_' + user.userId;
        Integer apiVersion = (Integer) interactorVersions.get(versionKey);
        return apiVersion == null ? 0 : apiVersion;
    }

    /**
     * Push registration using the regular keys processor, with the PCRegisterCallback results
     * adapted to a PCNetCallback.
     */
    protected void registerPush(final PCUser user, final String pushID, final PCPushServiceType pushServiceType, final PCNetCallback callback) {
        registerPushWithKeys(user, pushID, pushServiceType, PCRegularKeysProcessor.getInstance(), new PCRegisterCallback() {
            @Override
            public void success() {
                PCSDK.runCallback(callback::success);

            }

            @Override
            public void error(PCAbstractError error) {
                // A PCNetError passes through; any other PCAbstractError is replaced by
                // PCNetError(3), because this callback's error method takes only a PCNetError.
                if (error instanceof PCNetError) {
                    PCSDK.runCallback(() -> callback.error((PCNetError) error));
                } else {
                    PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
                }
            }
        });
    }

    /**
     * Checks run in a fixed order before any interactor work: a null user gives 3, then a null or
     * empty external URL gives 4.
     */
    protected void registerPushWithKeys(final PCUser user, final String pushID, final PCPushServiceType pushServiceType, final PCKeysProcessor keysProcessor, final PCRegisterCallback callback) {
        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        // The generated alias is stored on the user object, so a later registration of the same
        // object reuses it rather than creating another.
        if (user.externalKeyAlias == null) {
            user.externalKeyAlias = UUID.randomUUID().toString();
        }

        // RegisterUserRequest serves as the InteractorCallback, and registration continues once an
        // interactor is resolved.
        detectInteractor(user, new RegisterUserRequest(this, user, pushID, pushServiceType, keysProcessor, callback));
    }

    /**
     * Uses the same null-user and URL checks as push registration, then passes a
     * RegisterAutoSignKeyRequest to detectInteractor.
     */
    protected void registerAutoSignPublicKey(final PCUser user, final PCRegisterCallback callback) {
        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new RegisterAutoSignKeyRequest(this, user, callback));
    }

    protected void registerExtAuthTemplate(final PCUser user, final PCExtendedAuth extAuth, final PCNetCallback callback) {

        // A null user and a null extAuth both produce error 3.
        if (user == null || extAuth == null) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
            return;
        }


        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new ExtAuthTemplateRequest(this, user, extAuth, callback));
    }

    /**
     * Methods with a two-slot callback report a null user as PCError(11) in the first slot and a
     * missing URL as PCNetError(4) in the second.
     */
    protected void renewChallenge(final PCUser user, final DataCallback callback) {

        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(null, new PCNetError(4)));
            return;
        }

        detectInteractor(user, new RenewChallengeRequest(this, user, callback));
    }

    /**
     * The salt, hmac and signature travel unchanged in a RenewResponseRequest to the interactor.
     */
    protected void renewResponse(final PCUser user, final String salt, final String hmac, final String signature, final CredentialsDataCallback callback) {

        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(null, new PCNetError(4)));
            return;
        }

        detectInteractor(user, new RenewResponseRequest(this, user, salt, hmac, signature, callback));
    }

    /**
     * The new public key and its signature travel in a RenewRegisterRequest; the validation
     * matches the other PCRegisterCallback methods.
     */
    protected void renewAutoSignKey(final PCUser user, final String publicKey, final String publicKeySignature, final PCRegisterCallback callback) {
        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }


        detectInteractor(user, new RenewRegisterRequest(this, user, publicKey, publicKeySignature, callback));
    }

    /**
     * Confirmation without extended authentication builds a ConfirmTransactionSimpleRequest, while
     * confirmTransactionWithAuth builds a ConfirmTransactionRequest that also carries extAuth.
     */
    protected void confirmTransaction(final PCUser user, final String transactionId, final PCConfirmation confirmation, final String gibSid, final PCGeneralCallback callback) {

        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(null, new PCNetError(4)));
            return;
        }

        detectInteractor(user, new ConfirmTransactionSimpleRequest(this, user, transactionId, confirmation, gibSid, callback));
    }

    /**
     * Autoconfirmation carries a signature in place of a confirmation object and otherwise follows
     * the same checks as confirmTransaction.
     */
    protected void autoconfirmTransaction(final PCUser user, final String transactionId, final String gibSid, final String signature, final PCGeneralCallback callback) {

        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(null, new PCNetError(4)));
            return;
        }

        detectInteractor(user, new AutoconfirmRequest(this, user, transactionId, gibSid, signature, callback));
    }

    protected void confirmTransactionWithAuth(final PCUser user, final String transactionId, final PCConfirmation confirmation, final PCExtendedAuth extAuth, final String gibSid, final PCGeneralCallback callback) {

        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(null, new PCNetError(4)));
            return;
        }

        detectInteractor(user, new ConfirmTransactionRequest(this, user, transactionId, confirmation, extAuth, gibSid, callback));
    }

    /**
     * Declining follows the confirmation checks, passing the declination inside a
     * DeclineTransactionRequest.
     */
    protected void declineTransaction(final PCUser user, final String transactionId, final PCDeclination declination, final PCGeneralCallback callback) {

        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(null, new PCNetError(4)));
            return;
        }

        detectInteractor(user, new DeclineTransactionRequest(this, user, transactionId, declination, callback));
    }

    /**
     * Methods with a single-slot callback get PCNetError(3) for a null user and PCNetError(4) for
     * a missing URL.
     */
    protected void getTransactionList(final PCUser user, final PCListTransactionsCallback callback) {
        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new TransactionListRequest(this, user, callback));
    }

    protected void getAutoSignTransactionList(final PCUser user, final PCListTransactionsCallback callback) {
        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new AutoSignListRequest(this, user, callback));
    }

    protected void getTransaction(final PCUser user, final String transactionId, final PCGetTransactionCallback callback) {
        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new TransactionDataRequest(this, user, transactionId, callback));
    }

    /**
     * BinaryDataRequest takes the transaction and callback before the user, unlike the other
     * request constructors here.
     */
    protected void getTransactionBinaryData(final PCUser user, final PCTransaction transaction, final PCGetTransactionBinaryDataCallback callback) {
        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(11), null));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(null, new PCNetError(4)));
            return;
        }

        detectInteractor(user, new BinaryDataRequest(this, transaction, callback, user));
    }

    /**
     * Three preconditions are checked in order: a null user or event gives PCError(37), a missing
     * URL gives PCNetError(4), and user flags without event collection give PCNetError(7). Only
     * after all three pass is the interactor resolved.
     */
    protected void sendEvent(final PCUser user, final PCEvent event, final PCGeneralCallback callback) {
        if (user == null || event == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(37), null));
            return;
        }
        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(null, new PCNetError(4)));
            return;
        }

        if (!KeyFlags.hasEventCollection(user.flags)) {
            PCSDK.runCallback(() -> callback.error(null, new PCNetError(7)));
            return;
        }

        // An inline callback sends the event straight to the resolved interactor; only resolution
        // errors are wrapped into the two-slot error.
        detectInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.sendEvent(user, event, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.runCallback(() -> callback.error(null, error));
            }
        });
    }

    /**
     * Scoring settings follow the two-slot pattern and continue through a ScoringSettingsRequest.
     */
    protected void getScoringSettings(final PCUser user, final PCGetScoringSettingsCallback callback) {

        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(null, new PCNetError(4)));
            return;
        }

        detectInteractor(user, new ScoringSettingsRequest(this, user, callback));
    }

    protected void getLicenses(final PCUser user, final PCGetLicensesCallback callback) {
        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
            return;
        }

        // The check reads user.apiVersion before any detection, so a user whose version is still 0
        // also gets an empty list, with no server call.
        if (user.apiVersion < 7) {
            Logger.logWarning("PCInteractionManager","No licenses are used prior API 7");
            PCSDK.runCallback(() -> callback.success(new ArrayList()));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        // Licenses are fetched directly from the resolved interactor, with no license gate in
        // front.
        detectInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.getLicenses(user, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.runCallback(() -> callback.error(error));
            }
        });
    }

    /**
     * Builds a new PCUser from the backup's URL, system id, user id, type and key version.
     * detectInteractor then resolves an interactor for that object as for any other user.
     */
    protected void restoreUser(final PCUserBackupData backupData, final PCExtendedAuth extAuth, final PCRestoreCallback callback) {

        final PCUser restoredUser = new PCUser();
        restoredUser.pcExternalUrl = backupData.externalUrl;
        restoredUser.systemId = backupData.systemId;
        restoredUser.userId = backupData.userId;
        restoredUser.type = backupData.type;
        restoredUser.keyVersion = backupData.keyVersion;

        detectInteractor(restoredUser, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.restoreUser(restoredUser, extAuth, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.runCallback(() -> callback.error(null, error));
            }
        });
    }

    /**
     * Operation methods read the pcExternalUrl field directly rather than calling
     * getPCExternalUrl(), but apply the same null and empty checks.
     */
    protected void getOperationsList(final PCUser user, final PCListOperationsCallback callback) {
        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
            return;
        }
        if (user.pcExternalUrl == null || user.pcExternalUrl.isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new OperationsListRequest(this, user, callback));
    }

    protected void getOperation(final PCUser user, final String operationId, final PCGetOperationCallback callback) {
        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
            return;
        }
        if (user.pcExternalUrl == null || user.pcExternalUrl.isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new OperationRequest(this, user, operationId, callback));
    }

    /**
     * Only the external URL is validated, so user must be non-null on entry; the same precondition
     * holds for activateUser, getCredentialsSalt, setCredentials and checkCredentials.
     */
    protected void processOperation(final PCUser user, final PCOperation operation, final List confirmations, final List declinations, final PCExtendedAuth extAuth, final PCProcessOperationCallback callback) {
        if (user.pcExternalUrl == null || user.pcExternalUrl.isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new ProcessOperationRequest(this, user, operation, confirmations, declinations, extAuth, callback));
    }

    /**
     * Certificate info is read directly from the resolved interactor through an inline callback.
     */
    protected void getCertificateInfo(final PCUser user, final PCGetCertificateInfoCallback callback) {
        if (user == null) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
            return;
        }
        if (user.pcExternalUrl == null || user.pcExternalUrl.isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.getCertificateInfo(user, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.runCallback(() -> callback.error(error));
            }
        });
    }

    /**
     * Activation sends the code straight to the resolved interactor; resolution errors reach the
     * caller through PCSDK.runCallback.
     */
    protected void activateUser(final PCUser user, final String activationCode, final PCCredentialsCallback callback) {
        if (user.pcExternalUrl == null || user.pcExternalUrl.isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.activate(user, activationCode, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.runCallback(() -> callback.error(error));
            }
        });
    }

    protected void getCredentialsSalt(final PCUser user, final PCCredentialsCallback callback) {
        if (user.pcExternalUrl == null || user.pcExternalUrl.isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.getCredentialsSalt(user, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.runCallback(() -> callback.error(error));
            }
        });
    }

    /**
     * Setting and checking credentials go through request objects, SetCredentialsRequest and
     * CheckCredentialsRequest, rather than inline callbacks.
     */
    protected void setCredentials(final PCUser user, final String credentials, final PCCredentialsCallback callback) {
        if (user.pcExternalUrl == null || user.pcExternalUrl.isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new SetCredentialsRequest(this, user, credentials, callback));
    }

    protected void checkCredentials(final PCUser user, final String credentials, final PCCredentialsCallback callback) {
        if (user.pcExternalUrl == null || user.pcExternalUrl.isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new CheckCredentialsRequest(this, user, credentials, callback));
    }

    /**
     * Two-slot error contract: the callers in this class fill either the PCError or the PCNetError
     * and leave the other null.
     */
    interface DataCallback extends PCTaskCallback {
        void error(PCError error, PCNetError netError);

        void success(AuthChallengeData data);
    }

    /**
     * success returns a PCUser after a renewal response, and errors use the same two-slot contract
     * as DataCallback.
     */
    interface CredentialsDataCallback extends PCTaskCallback {
        void error(PCError error, PCNetError netError);

        void success(PCUser user);
    }

}

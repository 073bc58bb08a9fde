/*
 * Routes SDK requests for a user to a network interactor that matches the API version the endpoint
 * supports. detectInteractor takes the version from the user's own field, then from an in-memory
 * table keyed by client and user, and otherwise probes the endpoint, stepping down from the V3
 * interactor towards V1 until one answers; saveInteractor records the answer in both places.
 * Request methods such as getTransactionList check the user and endpoint URL, report those
 * failures on the SDK callback thread, and hand an operation-specific InteractorCallback to
 * detectInteractor. checkLicense makes API 7 work wait for a valid license, and
 * checkTransactionStatus turns a failed transaction request into a more precise error.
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

/**
 * This class provides link between PCUser and network interactor
 *
 * It detects best supported by the endpoint, API version and choose
 * correct interactor. All request on endpoint via interactor.
 */
class InteractionManager {

    /**
     * Receives the interactor chosen by detectInteractor, or the error that stopped the choice.
     */
    interface InteractorCallback {
        void onInteractor(PCNetworkInteractor interactor);
        void error(PCNetError error);
    }

    /**
     * Continuation used by checkLicense: onProceed when the request may go ahead, error when
     * licensing fails.
     */
    interface ProceedCallback {
        void onProceed();
        void error(PCNetError error);
    }

    /**
     * Passed to detectAPIVersion; onVersion carries the version the endpoint reports.
     */
    interface VersionCallback extends PCTaskCallback {
        void onVersion(int version);
        void error(PCNetError error);
    }

    /**
     * In this class's own calls exactly one argument of error is non-null: a PCError for a missing
     * user, or a PCNetError for a missing endpoint or a network failure.
     */
    interface ChallengeCallback extends PCTaskCallback {
        void error(PCError error, PCNetError netError);
        void onChallenge(ChallengeData data);
    }

    /**
     * Same two-slot error shape as ChallengeCallback; success delivers a PCUser.
     */
    interface UserCallback extends PCTaskCallback {
        void error(PCError error, PCNetError netError);
        void success(PCUser user);
    }

    /**
     * Has only an error path because checkTransactionStatus reports every outcome as a PCNetError,
     * a confirmed or declined status included.
     */
    interface TransactionStatusCallback {
        void error(PCNetError error);
    }

    /**
     * Shared by all users of this manager and held only in memory. The raw type forces the Integer
     * cast in getStoredApiVersion, and a stored 0 reads the same as a missing entry.
     */
    private final HashMap apiVersions; // key: clientId_userId, value: API version

    protected InteractionManager() {
        apiVersions = new HashMap<>();
    }

    /**
     * Probes the endpoint with networkInteractor and, on failure, retries with the next lower
     * interactor. One that reports a version above 2 falls back to NetworkInteractorBase, one that
     * reports 2 falls back to PCNetworkInteractorV1, and one that reports 1 ends the chain with
     * error 11. A successful probe goes to saveInteractor, which hands the interactor to callback.
     */
    private void detectInteractorVersion(PCUser user, InteractorCallback callback, PCNetworkInteractor networkInteractor) {
        // Checked again at each recursive step; this error is delivered on the caller's thread,
        // not through runOnCallbackThread.
        if (!PCSDK.isInitialized()) {
            callback.error(new PCNetError(19));
            return;
        }

        // Captured for the fallback interactors built inside the anonymous callback.
        Context ctx = PCSDK.getContext();

        Logger.info("PCInteractionManager", "Checking for supporting API version " + networkInteractor.getApiVersion() + (networkInteractor.getApiVersion() > 2 ? "+" : ""));

        networkInteractor.detectAPIVersion(new VersionCallback() {
            @Override
            public void onVersion(int version) {
                saveInteractor(user, callback, version);
            }

            @Override
            public void error(PCNetError error) {
                // An error of type 1 stops probing and is passed on unchanged; a null error or any
                // other type falls through to the next lower version.
                if (error != null && error.getType() == 1) {
                    callback.error(error);
                }
                else {
                    switch (networkInteractor.getApiVersion()) {
                        case 1:
                            // couldn't detect v1, no lower API version
                            callback.error(new PCNetError(11));
                            break;
                        case 2:
                            // no response for v2 - try v1
                            detectInteractorVersion(user, callback, new PCNetworkInteractorV1(user.keysUrl, ctx));
                            break;
                        default:
                            // no response for a higher version - try v2
                            detectInteractorVersion(user, callback, new NetworkInteractorBase(user.keysUrl, ctx));
                            break;
                    }
                }
            }
        });
    }

    /**
     * Builds the interactor for the version the endpoint reports and passes it to callback.
     * Example: a reported 0 sets user.apiVersion to 1, stores 0 in the table and takes the V1
     * default branch. Any value outside 2 to 7 also gets a PCNetworkInteractorV1 here, but
     * detectInteractor's switch has no case for values outside 1 to 7, so a later call with such a
     * version runs detection again.
     */
    private void saveInteractor(PCUser user, InteractorCallback callback, int version) {
        Logger.info("PCInteractionManager", "saveInteractor::interactor version = " + version);
        int userVersion = version;
        if(userVersion == 0){
            userVersion = 1;
        }
        // The user field is set so that later detectInteractor calls take the version from it
        // without reading the table.
        user.apiVersion = userVersion;
        putApiVersion(user, version);
        Context ctx = PCSDK.getContext();

        switch (version) {
            case 7:
                callback.onInteractor(new LicensesInteractorV7(user.keysUrl, ctx));
                break;

            case 6:
                callback.onInteractor(new NetworkInteractorV6(user.keysUrl, ctx));
                break;

            case 5:
                callback.onInteractor(new NetworkInteractor(user.keysUrl, ctx));
                break;

            case 4:
                callback.onInteractor(new NetworkInteractorV4(user.keysUrl, ctx));
                break;

            case 3:
                callback.onInteractor(new NetworkInteractorV3(user.keysUrl, ctx));
                break;

            case 2:
                callback.onInteractor(new NetworkInteractorBase(user.keysUrl, ctx));
                break;

            default:
                callback.onInteractor(new PCNetworkInteractorV1(user.keysUrl, ctx));
        }
    }

    /**
     * Runs checkLicense on a new thread so the caller is not held while another thread owns the
     * manager's lock.
     */
    private void checkLicenseAsync(PCNetworkInteractor interactor, PCUser user, ProceedCallback callback) {
        new Thread(() -> checkLicense(interactor, user, callback)).start();
    }

    /**
     * Synchronized on the manager, so concurrent license checks run one at a time. Order:
     * interactors below API 7 proceed without a license, a valid license already in the user's
     * storage proceeds, and otherwise licenses are fetched through LicenseManager and installed.
     */
    private synchronized void checkLicense(PCNetworkInteractor interactor, PCUser user, ProceedCallback callback) {
        if (interactor.getApiVersion() < 7) {
            Logger.debug("PCInteractionManager", "No license required for API " + interactor.getApiVersion());
            callback.onProceed();
            return;
        }

        if (user.getLicenseStorage().hasValidLicense()) {
            Logger.debug("PCInteractionManager", "License is already valid for " + user.getLicenseStorage().getClass().getName());
            callback.onProceed();
            return;
        }

        CountDownLatch latch = new CountDownLatch(1);
        LicenseManager.getLicenses(user, new PCGetLicensesCallback() {
            @Override
            public void success(List licenses) {
                latch.countDown();
                // An empty list and a failed install both end with error 14; onProceed runs only
                // after the fetched licenses are installed and saved.
                if (licenses.isEmpty()) {
                    callback.error(new PCNetError(14));
                } else if (user.getLicenseStorage().installAndSaveLicenses(licenses)){
                    callback.onProceed();
                } else {
                    callback.error(new PCNetError(14));
                }
            }

            @Override
            public void error(PCNetError error) {
                // The fetch error is passed to callback as it is.
                Logger.error("PCInteractionManager", "Failed to update licenses: " + error);
                latch.countDown();
                callback.error(error);
            }
        });
    }

    /**
     * Refines a failed transaction request. Before API 6, or when the server code is not
     * TRANSACTION_STATUS_INVALID, error is passed on unchanged; otherwise the current status is
     * fetched and mapped. error must be non-null on the API 6+ path because its server code is
     * read.
     */
    private void checkTransactionStatus(PCNetworkInteractor interactor, PCUser user, String uuid, PCNetError error, TransactionStatusCallback callback) {
        if (interactor.getApiVersion() < 6) {
            callback.error(error);
            return;
        }

        if (error.getServerCode() != PCNetError.ServiceError.TRANSACTION_STATUS_INVALID.getValue()) {
            callback.error(error);
            return;
        }

        interactor.getTransactionStatus(user, uuid, new PCGetTransactionStatusCallback() {
            @Override
            public void success(String status, String cause) {
                Logger.verbose("PCInteractionManager", "Got transaction status: " + status + "/" + cause);
                if (status == null) {
                    callback.error(error);
                    return;
                }
                // Matching ignores case. Example: status "Declined" with cause "TIMEOUT" lowers to
                // declined/timeout and gives error 18; declined with a null cause or any other
                // cause gives 16; confirmed or autosigned gives 15; any other status keeps the
                // original error.
                switch (status.toLowerCase()) {
                    case "confirmed":
                    case "autosigned":
                        callback.error(new PCNetError(15));
                        break;
                    case "declined":
                        if (cause == null) {
                            callback.error(new PCNetError(16));
                        } else {
                            switch (cause.toLowerCase()) {
                                case "canceled":
                                    callback.error(new PCNetError(17));
                                    break;
                                case "timeout":
                                    callback.error(new PCNetError(18));
                                    break;
                                default:
                                    callback.error(new PCNetError(16));
                            }
                        }
                        break;
                    default:
                        callback.error(error);
                        break;
                }
            }

            @Override
            public void error(PCNetError statusError) {
                // A failed status lookup is only logged; the caller still gets the original error,
                // not statusError.
                Logger.warning("PCInteractionManager", "Failed to get transaction status: " + statusError);
                callback.error(error);
            }
        });
    }

    /**
     * Resolves the interactor for user: a non-zero user.apiVersion wins, then the version cached
     * for the user's client and user ids, then endpoint probing. Example: apiVersion 0 with 6
     * cached sets user.apiVersion to 6 and hands a NetworkInteractorV6 to callback before this
     * method returns; with nothing cached, detection starts from NetworkInteractorV3.
     */
    void detectInteractor(PCUser user, InteractorCallback callback) {
        // Reported directly on the calling thread, while the null-user error below goes through
        // runOnCallbackThread.
        if (!PCSDK.isInitialized()) {
            callback.error(new PCNetError(19));
            return;
        }

        if (user == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(3)));
            return;
        }

        Context ctx = PCSDK.getContext();
        PCNetworkInteractor networkInteractor = null;
        Logger.info("PCInteractionManager", "Detecting interactor for " + user.userId);

        String endpointUrl = user.keysUrl;
        int apiVersion = user.apiVersion;

        Logger.info("PCInteractionManager", "API version from user props: " + apiVersion);

        // no API version set - try the one stored for this user
        if (apiVersion == 0) {
            apiVersion = getStoredApiVersion(user);

            Logger.info("PCInteractionManager", "API version from versions table: " + apiVersion);

            if (apiVersion != 0) {
                // Written back so later calls take the version from the user field.
                user.apiVersion = apiVersion;
            }
        }

        switch (apiVersion) {
            case 1:
                networkInteractor = new PCNetworkInteractorV1(endpointUrl, ctx);
                break;
            case 2:
                networkInteractor = new NetworkInteractorBase(endpointUrl, ctx);
                break;
            case 3:
                networkInteractor = new NetworkInteractorV3(endpointUrl, ctx);
                break;
            case 4:
                networkInteractor = new NetworkInteractorV4(endpointUrl, ctx);
                break;
            case 5:
                networkInteractor = new NetworkInteractor(endpointUrl, ctx);
                break;
            case 6:
                networkInteractor = new NetworkInteractorV6(endpointUrl, ctx);
                break;
            case 7:
                networkInteractor = new LicensesInteractorV7(endpointUrl, ctx);
                break;
            default:
                break;
        }

        // Also reached for a version with no case above, such as 8, so the endpoint is probed
        // again.
        if(networkInteractor == null){
            Logger.warning("PCInteractionManager", "No interactor defined yet, trying to detect");
            networkInteractor = new NetworkInteractorV3(user.keysUrl, ctx);
            detectInteractorVersion(user, callback, networkInteractor);
        }else{
            Logger.info("PCInteractionManager", "Network interactor is already defined: " + networkInteractor.getApiVersion());
            callback.onInteractor(networkInteractor);
        }
    }

    /**
     * Overwrites any earlier version for the same client and user.
     */
    protected void putApiVersion(PCUser user, int level) {
        String key = user.clientId + '_' + user.userId;
        apiVersions.put(key, level);
    }

    /**
     * After removal, a user whose apiVersion field is 0 is probed again on the next request.
     */
    protected void removeApiVersion(PCUser user) {
        String key = user.clientId + '_' + user.userId;
        apiVersions.remove(key);
    }

    /**
     * Returns 0 for a missing entry; detectInteractor reads 0 as no known version.
     */
    protected int getStoredApiVersion(PCUser user) {
        String key = user.clientId + '_' + user.userId;
        Integer level = (Integer) apiVersions.get(key);
        return((level == null) ? 0 : level);
    }

    /**
     * Registers the push id with the regular keys processor and adapts the result to a
     * PCNetCallback. Every outcome is posted on the callback thread, and an error that is not a
     * PCNetError is replaced by PCNetError(3), which drops its details.
     */
    protected void registerPushService(
            PCUser user, String pushID, PCPushServiceType pushServiceType,
            PCNetCallback callback)
    {
        registerPushServiceWithKeys(user, pushID, pushServiceType,
                PCRegularKeysProcessor.getInstance(), new PCRegisterCallback() {

                    @Override
                    public void success() {
                        PCSDK.runOnCallbackThread(callback::success);
                    }

                    @Override
                    public void error(PCAbstractError error) {
                        if (error instanceof PCNetError) {
                            PCSDK.runOnCallbackThread(() -> callback.error((PCNetError) error));
                        } else {
                            PCSDK.runOnCallbackThread(() -> callback.error(
                                    new PCNetError(3)));
                        }
                    }
                });
    }

    /**
     * Validates before detection: a null user gives error 3 and a null or empty external URL gives
     * error 4. Registration then continues in RegisterUserInteractorCallback with the chosen
     * interactor.
     */
    protected void registerPushServiceWithKeys(
            PCUser user, String pushID, PCPushServiceType pushServiceType,
            PCKeysProcessor keysProcessor, PCRegisterCallback callback)
    {
        if (user == null) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(3)));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(4)));
            return;
        }

        // The device id is created only when absent and is stored on the user before detection, so
        // later requests for this user reuse it.
        if (user.deviceId == null) {
            user.deviceId = UUID.randomUUID().toString();
        }

        detectInteractor(user, new RegisterUserInteractorCallback(this,
                user, pushID, pushServiceType, keysProcessor, callback));
    }

    /**
     * Same user and external URL checks as registerPushServiceWithKeys; the rest runs in
     * RegisterAutoSignInteractorCallback.
     */
    protected void registerAutoSignPublicKey(PCUser user, PCRegisterCallback callback) {
        if (user == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCNetError(3)));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new RegisterAutoSignInteractorCallback(this, user, callback));
    }

    /**
     * A missing user and a missing extAuth both give error 3.
     */
    protected void registerExtAuthTemplate(PCUser user, PCExtendedAuth extAuth, PCNetCallback callback) {
        if (user == null || extAuth == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCNetError(3)));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCNetError(4)));
            return;
        }

        detectInteractor(user, new RegisterExtAuthInteractorCallback(this, user, extAuth, callback));
    }

    /**
     * Callbacks with two error slots get PCError(11) for a missing user and PCNetError(4) for a
     * missing external URL, with null in the other slot; the later methods that take a two-slot
     * callback follow the same pattern.
     */
    protected void renewChallenge(PCUser user, ChallengeCallback callback) {
        if (user == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(null,
                    new PCNetError(4)));
            return;
        }

        detectInteractor(user, new RenewChallengeInteractorCallback(this, user, callback));
    }

    /**
     * salt, hmac and signature are passed unchanged to RenewResponseInteractorCallback.
     */
    protected void renewResponse(PCUser user, String salt, String hmac, String signature, UserCallback callback) {
        if (user == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(null,
                    new PCNetError(4)));
            return;
        }

        detectInteractor(user, new RenewResponseInteractorCallback(this,
                user, salt, hmac, signature, callback));
    }

    /**
     * The public key and its signature travel in RenewRegisterInteractorCallback.
     */
    protected void renewAutoSignKey(PCUser user, String publicKey,
                                    String publicKeySignature, PCRegisterCallback callback)
    {
        if (user == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCNetError(3)));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(4)));
            return;
        }

        detectInteractor(user, new RenewRegisterInteractorCallback(this,
                user, publicKey, publicKeySignature, callback));
    }

    /**
     * Confirmation without extended authentication through
     * ConfirmTransactionNoAuthInteractorCallback; confirmTransactionWithAuth below uses
     * ConfirmTransactionInteractorCallback and adds extAuth.
     */
    protected void confirmTransaction(
            PCUser user, String uuid, PCConfirmation confirmation,
            String gibSid, PCGeneralCallback callback)
    {
        if (user == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(null,
                    new PCNetError(4)));
            return;
        }

        detectInteractor(user, new ConfirmTransactionNoAuthInteractorCallback(this,
                user, uuid, confirmation, gibSid, callback));
    }

    /**
     * Confirms with a signature the caller supplies instead of a PCConfirmation.
     */
    protected void autoConfirmTransaction(
            PCUser user, String uuid, String gibSid,
            String signature, PCGeneralCallback callback)
    {
        if (user == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(null,
                    new PCNetError(4)));
            return;
        }

        detectInteractor(user, new AutoConfirmInteractorCallback(this,
                user, uuid, gibSid, signature, callback));
    }

    protected void confirmTransactionWithAuth(
            PCUser user, String uuid, PCConfirmation confirmation, PCExtendedAuth extAuth,
            String gibSid, PCGeneralCallback callback)
    {
        if (user == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(null,
                    new PCNetError(4)));
            return;
        }

        detectInteractor(user, new ConfirmTransactionInteractorCallback(this,
                user, uuid, confirmation, extAuth, gibSid, callback));
    }

    protected void declineTransaction(PCUser user, String uuid,
                                      PCDeclination declination, PCGeneralCallback callback)
    {
        if (user == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(null,
                    new PCNetError(4)));
            return;
        }

        detectInteractor(user, new DeclineTransactionInteractorCallback(this,
                user, uuid, declination, callback));
    }

    /**
     * Single-argument error callbacks get PCNetError(3) for a missing user and PCNetError(4) for a
     * missing external URL.
     */
    protected void getAutoSignTransactionList(PCUser user, PCListTransactionsCallback callback) {
        if (user == null) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(3)));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCNetError(4)));
            return;
        }

        detectInteractor(user, new GetAutoSignListInteractorCallback(this, user, callback));
    }

    protected void getTransactionList(PCUser user, PCListTransactionsCallback callback) {
        if (user == null) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(3)));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCNetError(4)));
            return;
        }

        detectInteractor(user, new GetTransactionListInteractorCallback(this, user, callback));
    }

    protected void getTransactionData(PCUser user, String uuid, PCGetTransactionCallback callback) {
        if (user == null) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(3)));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCNetError(4)));
            return;
        }

        detectInteractor(user, new GetTransactionDataInteractorCallback(this,
                user, uuid, callback));
    }

    /**
     * Takes the PCTransaction itself rather than a transaction id.
     */
    protected void getTransactionBinaryData(
            PCUser user, PCTransaction transaction, PCGetTransactionBinaryDataCallback callback)
    {
        if (user == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(null,
                    new PCNetError(4)));
            return;
        }

        detectInteractor(user, new GetBinaryDataInteractorCallback(
                this, transaction, callback, user));
    }

    /**
     * Checks run in order: a missing user or event gives PCError(37), a missing external URL gives
     * PCNetError(4), and key flags without event collection give PCNetError(7); in each case no
     * request is made.
     */
    protected void sendEvent(PCUser user, PCEvent event, PCGeneralCallback callback) {
        if (user == null || event == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCError(37), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(null,
                    new PCNetError(4)));
            return;
        }

        if (!KeyFlags.isCollectEventsFlag(user.keyFlags)) {
            PCSDK.runOnCallbackThread(() -> callback.error(null,
                    new PCNetError(7)));
            return;
        }


        detectInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor networkInteractor) {

                // callback goes straight to the interactor, so only detection failures are posted
                // from here.
                networkInteractor.sendEvent(user, event, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.runOnCallbackThread(() -> callback.error(null, error));
            }
        });
    }

    protected void getScoringSettings(PCUser user, PCGetScoringSettingsCallback callback) {
        if (user == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCError(11), null));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(null,
                    new PCNetError(4)));
            return;
        }

        detectInteractor(user, new GetScoringSettingsInteractorCallback(this, user, callback));
    }

    /**
     * Before API 7 the call succeeds with an empty list and makes no request. The test reads
     * user.apiVersion before detection, so a user whose field is still 0 also gets an empty list,
     * and it comes before the URL check.
     */
    protected void getLicenses(PCUser user, PCGetLicensesCallback callback) {
        if (user == null) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(3)));
            return;
        }

        if (user.apiVersion < 7) {
            Logger.warning("PCInteractionManager", "No licenses are used prior API 7");
            PCSDK.runOnCallbackThread(() -> callback.success(new ArrayList()));
            return;
        }

        if (user.getPCExternalUrl() == null || user.getPCExternalUrl().isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(
                    new PCNetError(4)));
            return;
        }

        detectInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor networkInteractor) {
                networkInteractor.getLicenses(user, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.runOnCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * Builds a fresh PCUser from the backup's keys URL, client id, user id, credential hash and
     * expiry date, and runs detection against that URL. userBackupData must be non-null because
     * its fields are read at once.
     */
    protected void restoreUser(PCUserBackupData userBackupData, PCExtendedAuth extAuth, PCRestoreCallback callback) {
        PCUser restoredUser = new PCUser();
        restoredUser.keysUrl = userBackupData.keysUrl;
        restoredUser.clientId = userBackupData.clientId;
        restoredUser.userId = userBackupData.userId;
        restoredUser.credentialHash = userBackupData.credentialHash;
        restoredUser.expiredDate = userBackupData.expiredDate;

        detectInteractor(restoredUser, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor networkInteractor) {

                networkInteractor.restoreUser(restoredUser, extAuth, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.runOnCallbackThread(() -> callback.error(null, error));
            }
        });
    }

    /**
     * From here on the endpoint check reads user.keysUrl rather than getPCExternalUrl.
     */
    protected void getOperationsList(PCUser user, PCListOperationsCallback callback) {
        if (user == null) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(3)));
            return;
        }

        String endpointUrl = user.keysUrl;
        if (endpointUrl == null || endpointUrl.isEmpty()) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(4)));
            return;
        }
        detectInteractor(user, new GetOperationsInteractorCallback(this, user, callback));
    }

    protected void getOperationData(PCUser user, String operationId, PCGetOperationCallback callback) {
        if (user == null) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(3)));
            return;
        }

        String endpointUrl = user.keysUrl;
        if (endpointUrl == null || endpointUrl.isEmpty()) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(4)));
            return;
        }
        detectInteractor(user, new GetOperationDataInteractorCallback(this, user, operationId, callback));
    }

    /**
     * user must be non-null because its keysUrl is read before any check. The lists and extAuth go
     * unchecked to ProcessOperationInteractorCallback.
     */
    protected void processOperation(PCUser user, PCOperation operation, List confirmations,
                                    List declinations, PCExtendedAuth extAuth,
                                    PCProcessOperationCallback callback)
    {
        String endpointUrl = user.keysUrl;
        if (endpointUrl == null || endpointUrl.isEmpty()) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(4)));
            return;
        }
        detectInteractor(user, new ProcessOperationInteractorCallback(this, user, operation,
                confirmations, declinations, extAuth, callback));
    }

    protected void getCertificateInfo(PCUser user, PCGetCertificateInfoCallback callback) {
        if (user == null) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(3)));
            return;
        }

        String endpointUrl = user.keysUrl;
        if (endpointUrl == null || endpointUrl.isEmpty()) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(4)));
            return;
        }

        // Inline callback: the interactor answers callback directly, and only detection errors are
        // posted here.
        detectInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor networkInteractor) {
                networkInteractor.getCertificateInfo(user, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.runOnCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * user must be non-null because keysUrl is read first; the same holds for getCredentialsSalt,
     * setCredentials and checkCredentials.
     */
    protected void activate(PCUser user, String activationCode, PCCredentialsCallback callback) {
        String endpointUrl = user.keysUrl;
        if (endpointUrl == null || endpointUrl.isEmpty()) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(4)));
            return;
        }
        detectInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.activate(user, activationCode, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.runOnCallbackThread(() -> callback.error(error));
            }
        });
    }

    protected void getCredentialsSalt(PCUser user, PCCredentialsCallback callback) {
        String endpointUrl = user.keysUrl;
        if (endpointUrl == null || endpointUrl.isEmpty()) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(4)));
            return;
        }
        detectInteractor(user, new InteractorCallback() {
            @Override
            public void onInteractor(PCNetworkInteractor interactor) {
                interactor.getCredentialsSalt(user, callback);
            }

            @Override
            public void error(PCNetError error) {
                PCSDK.runOnCallbackThread(() -> callback.error(error));
            }
        });
    }

    /**
     * The hash travels in SetCredentialsInteractorCallback; checkCredentials below takes the same
     * path with CheckCredentialsInteractorCallback.
     */
    protected void setCredentials(PCUser user, String hash, PCCredentialsCallback callback) {
        String endpointUrl = user.keysUrl;
        if (endpointUrl == null || endpointUrl.isEmpty()) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(4)));
            return;
        }
        detectInteractor(user, new SetCredentialsInteractorCallback(this, user, hash, callback));
    }

    protected void checkCredentials(PCUser user, String hash, PCCredentialsCallback callback) {
        String endpointUrl = user.keysUrl;
        if (endpointUrl == null || endpointUrl.isEmpty()) {
            PCSDK.runOnCallbackThread(() ->
                    callback.error(new PCNetError(4)));
            return;
        }
        detectInteractor(user, new CheckCredentialsInteractorCallback(this, user, hash, callback));
    }
}

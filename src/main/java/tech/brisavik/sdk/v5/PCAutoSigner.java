/*
 * Keeps the one user that automatic signing acts for, and checks that user's state before any
 * auto-sign request. The constructor restores the attachment from the storage manager's auto-sign
 * JSON. assignUser registers the user's auto-sign public key before it saves a new attachment.
 * autoSign and isReady run the same chain of checks on the attached user before work goes to
 * PCTransactionsManager. The attachedUser field is the state these methods share, and the
 * constructor reads storage through PCSDK, so the SDK must exist first.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCAutoSignerCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

public class PCAutoSigner {

    /**
     * Null when detached, when the stored info could not be read, or when the stored ID no longer
     * resolves to a record.
     */
    private PCUser attachedUser;

    public synchronized static PCAutoSigner getInstance() {
        // Returns null instead of throwing when the SDK has not been created; otherwise callers
        // share the instance held by the SDK.
        if (PCSDK.getInstance() == null) return null;
        return PCSDK.getInstance().autoSigner;
    }

    PCAutoSigner() {
        try {
            JSONObject info = new JSONObject(
                PCSDK.getInstance().storageManager.getAutoSign()
            );

            // assignUser writes the storage ID under "user_id", and here it is passed back to
            // readRecord to rebuild the user.
            String userId = Utilities.getStringOrNull(info, "user_id");
            if (userId == null) {
                Logger.logInfo("PCAutoSigner", "AutoSigner is not attached to anyone");
                attachedUser = null;
            } else {
                attachedUser = PCSDK.getInstance().storageManager.readRecord(userId);
                if (attachedUser == null) {
                    Logger.logWarning("PCAutoSigner", "AutoSigner is attached to non-existing user");
                }
            }
        } catch (JSONException e) {
            // Malformed stored JSON counts as no attachment, so construction does not fail on it.
            Logger.logErrorWithThrowable("PCAutoSigner", "Caught exception while reading AutoSigner info", e);
            attachedUser = null;
        }
    }

    /**
     * Assigns user to this instance of autosigner. It also registers the AutoSigner public key
     *
     * @param user     user to attach to this instance. Instance is attached to nothing if null is passed
     * @param callback receives the result of the operation
     */
    public void assignUser(@Nullable PCUser user, @Nullable PCAutoSignerCallback callback) {
        Logger.logInfo("PCAutoSigner", "Attaching AutoSigner to " + ((user == null) ? " nothing " : (user.userId)));

        // Detaching clears storage and the field without key registration or user checks, and
        // works even with no callback.
        if (user == null) {
            // reset attached user to nothing
            PCSDK.getInstance().storageManager.setAutoSign(null);
            Logger.logInfo("PCAutoSigner", "AutoSigner detached");
            attachedUser = null;
            if (callback != null) {
                PCSDK.runCallback(() -> callback.success());
            }
            return;
        }

        // From here on a callback is required; without one nothing is registered and the current
        // attachment stays.
        if (callback == null) {
            Logger.logError("PCAutoSigner", "No callback given to handle results, cancelling");
            return;
        }

        // Scoring is checked before auto-sign, so a user with both disabled gets error 22, not 23.
        if (!user.isScoringEnabled()) {
            Logger.logError("PCAutoSigner", "Scoring is disabled for user " + user.userId);
            PCSDK.runCallback(() -> callback.error(new PCError(22), null));
            return;
        }

        if (!user.isAutosignEnabled()) {
            Logger.logError("PCAutoSigner", "AutoSigner is disabled for user " + user.userId);
            PCSDK.runCallback(() -> callback.error(new PCError(23), null));
            return;
        }

        Logger.logDebug("PCAutoSigner", "Scoring & AutoSigner enabled for user " + user.userId + ", trying to register keys");

        // Asynchronous: the user is stored and attached only after key registration succeeds; on
        // failure the previous attachment stays.
        PCUsersManager.registerAutoSignPublicKey(user, new PCRegisterCallback() {
            @Override
            public void success() {
                Logger.logInfo("PCAutoSigner", "AutoSigner public key registered successfully");

                try {
                    JSONObject info = new JSONObject();
                    info.put("user_id", user.getStorageId());
                    PCSDK.getInstance().storageManager.setAutoSign(
                        info.toString()
                    );

                    // Set only after the save, so if storage throws, the previous user stays
                    // attached and error 6 is reported.
                    attachedUser = user;
                    PCSDK.runCallback(() -> callback.success());

                } catch (Exception e) {
                    Logger.logErrorWithThrowable("PCAutoSigner", "save() caught exception", e);
                    PCSDK.runCallback(() -> callback.error(new PCError(6), null));
                }
            }

            @Override
            public void error(PCAbstractError error) {
                Logger.logError("PCAutoSigner", "Failed to register AutoSigner public key");
                // Network errors go in the callback's second argument and SDK errors in the first,
                // with the other argument null.
                if (error instanceof PCNetError)
                    PCSDK.runCallback(() -> callback.error(null, ((PCNetError) error)));
                else if (error instanceof PCError)
                    PCSDK.runCallback(() -> callback.error(((PCError) error), null));
            }
        });
    }

    /**
     * @return user ID of user in this instance of AutoSigner
     */
    @Nullable
    public String getAssignedUserId() {
        return (attachedUser == null) ? null : attachedUser.userId;
    }

    /**
     * Starts the autosigning process for the given transaction
     *
     * @param transaction transaction to process
     * @param settings    scoring settings, only SID is needed
     * @param callback    receives the result of the operation
     */
    public void autoSign(@NonNull PCTransaction transaction, @NonNull ScoringSettings settings, @NonNull PCAutoSignerCallback callback) {

        // Checks stop at the first failure, in this order: no user (11), scoring off (22),
        // auto-sign off (23), no private key (39), no SID (24).
        if (attachedUser == null) {
            Logger.logError("PCAutoSigner", "No user is currently attached");
            PCSDK.runCallback(() -> callback.error(new PCError(11), null));
            return;
        }

        if (!attachedUser.isScoringEnabled()) {
            Logger.logError("PCAutoSigner", "AutoSigner is attached to a wrong user");
            PCSDK.runCallback(() -> callback.error(new PCError(22), null));
            return;
        }

        if (!attachedUser.isAutosignEnabled()) {
            Logger.logError("PCAutoSigner", "AutoSigner is attached to a wrong user");
            PCSDK.runCallback(() -> callback.error(new PCError(23), null));
            return;
        }

        if (!attachedUser.hasAutoSignPrivateKey()) {
            Logger.logError("PCAutoSigner", "No signature keys available for AutoSigner");
            PCSDK.runCallback(() -> callback.error(new PCError(39), null));
            return;
        }

        // Only the SID is taken from the settings; nothing else in them is passed on.
        String sid = settings.getGibSID();
        if (sid == null) {
            Logger.logError("PCAutoSigner", "No session id set for scoring settings");
            PCSDK.runCallback(() -> callback.error(new PCError(24), null));
            return;
        }

        // Results are posted again through PCSDK.runCallback, so the caller gets them the same way
        // as the early errors above.
        PCTransactionsManager.autoSign(attachedUser, transaction, sid, new PCAutoSignerCallback() {
            @Override
            public void error(PCError error, PCNetError networkError) {
                PCSDK.runCallback(() -> callback.error(error, networkError));
            }

            @Override
            public void success() {
                PCSDK.runCallback(() -> callback.success());
            }
        });
    }

    /**
     * @return true if instance of AutoSigner is fully functional and ready to process transactions
     */
    public boolean isReady() {

        // Same checks as autoSign, except the SID, and it logs and returns false instead of giving
        // an error code; true does not promise that autoSign accepts a given settings object.
        if (attachedUser == null) {
            Logger.logError("PCAutoSigner", "No user is currently attached");
            return false;
        }

        if (!attachedUser.isScoringEnabled() || !attachedUser.isAutosignEnabled()) {
            Logger.logError("PCAutoSigner", "AutoSigner is attached to a wrong user");
            return false;
        }

        if (!attachedUser.hasAutoSignPrivateKey()) {
            Logger.logError("PCAutoSigner", "No signature keys available for AutoSigner");
            return false;
        }

        return true;
    }
}

/*
 * Keeps the single user that automatic signing is bound to, and links that binding to the SDK
 * storage. The constructor rebuilds the binding from the stored JSON "user_id" entry. assignUser
 * clears it, or checks the user's scoring and autosign flags, registers an auto-sign key through
 * PCUsersManager, and only after that succeeds writes storage and sets the field. autoSign and
 * isReady check the bound user in the same order, and autoSign then hands the transaction to
 * PCTransactionsManager. Each callback reaches the caller through PCSDK.runOnCallbackThread.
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
     * Null while detached; set by the constructor, by a detach in assignUser, or after a
     * successful key registration.
     */
    private PCUser user;

    /**
     * Package-private, so the instance comes from the SDK; a JSONException while reading storage
     * leaves the signer detached.
     */
    PCAutoSigner() {
        JSONObject autoSignerInfo;
        try {
            autoSignerInfo = new JSONObject(PCSDK.getInstance().storage.getAutoSignerInfo());
            String userId = JsonHelper.getStringOrNull(autoSignerInfo, "user_id");
            if (userId == null) {
                Logger.info("PCAutoSigner", "AutoSigner is not attached to anyone");
                this.user = null;
            }else {
                // The stored id is looked up in storage; if no such user exists the field stays
                // null and the signer behaves as detached.
                user = PCSDK.getInstance().storage.getUser(userId);
                if (user == null) {
                    Logger.severe("PCAutoSigner", "AutoSigner is attached to non-existing user");
                }
            }
        } catch (JSONException e) {
            Logger.error("PCAutoSigner", "Caught exception while reading AutoSigner info", e);
            this.user = null;
        }

    }

    /**
     * Returns null before the SDK is initialised; otherwise returns the SDK's own autoSigner
     * rather than creating one.
     */
    public synchronized static PCAutoSigner getInstance() {
        if (PCSDK.getInstance() == null) return null;
        return PCSDK.getInstance().autoSigner;
    }

    /**
     * A null user detaches at once and the callback is optional. A non-null user needs a callback,
     * since without one the method returns before any registration. The scoring check (22) runs
     * before the autosign check (23).
     */
    public void assignUser(@Nullable final PCUser user, @Nullable final PCAutoSignerCallback callback) {
        Logger.info("PCAutoSigner", "Attaching AutoSigner to " + (user == null ? " nothing " : user.userId));
        if (user == null) {
            PCSDK.getInstance().storage.setAutoSignerInfo(null);
            Logger.info("PCAutoSigner", "AutoSigner detached");
            this.user = null;

            if (callback != null) {
                PCSDK.runOnCallbackThread(callback::success);
            }

            return;
        }


        if (callback == null) {
            Logger.warn("PCAutoSigner", "No callback given to handle results, cancelling");
            return;
        }

        if (!user.isScoringEnabled()) {
            Logger.warn("PCAutoSigner", "Scoring is disabled for user " + user.userId);
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(22), null));
            return;
        }

        if (!user.isAutosignEnabled()) {
            Logger.warn("PCAutoSigner", "AutoSigner is disabled for user " + user.userId);
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(23), null));
            return;
        }

        Logger.debug("PCAutoSigner", "Scoring & AutoSigner enabled for user " + user.userId + ", trying to register keys");
        // The field and storage stay unchanged until registration succeeds, so a failed
        // registration keeps any earlier binding.
        PCUsersManager.registerAutoSignKey(user, new PCRegisterCallback() {
            @Override
            public void success() {
                Logger.info("PCAutoSigner", "AutoSigner public key registered successfully");
                try {
                    JSONObject autoSignerInfo = new JSONObject();
                    // Stores the storage id, which the constructor later passes to
                    // storage.getUser.
                    autoSignerInfo.put("user_id", user.getStorageId());
                    PCSDK.getInstance().storage.setAutoSignerInfo(autoSignerInfo.toString());
                    PCAutoSigner.this.user = user;

                    PCSDK.runOnCallbackThread(callback::success);
                } catch (Exception e) {
                    Logger.error("PCAutoSigner", "save() caught exception", e);
                    PCSDK.runOnCallbackThread(() -> callback.error(new PCError(6), null));
                }
            }

            @Override
            public void error(PCAbstractError error) {
                Logger.warn("PCAutoSigner", "Failed to register AutoSigner public key");
                // Only PCNetError and PCError are routed to the callback; an error of any other
                // type produces no callback call.
                if (error instanceof PCNetError) {
                    PCSDK.runOnCallbackThread(() -> callback.error(null, (PCNetError) error));
                } else if (error instanceof PCError) {
                    PCSDK.runOnCallbackThread(() -> callback.error((PCError) error, null));
                }
            }
        });
    }

    @Nullable
    public String getAssignedUserId() {
        return user == null ? null : this.user.userId;
    }

    /**
     * Checks run in a fixed order and the first failure wins: no user 11, scoring off 22, autosign
     * off 23, no signature keys 39, no session id 24. Example: a user without keys and no session
     * id gets 39.
     */
    public void autoSign(@NonNull PCTransaction transaction, @NonNull ScoringSettings scoringSettings, @NonNull PCAutoSignerCallback callback) {
        if (this.user == null) {
            Logger.warn("PCAutoSigner", "No user is currently attached");
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(11), null));
            return;
        }

        if (!this.user.isScoringEnabled()) {
            Logger.warn("PCAutoSigner", "AutoSigner is attached to a wrong user");
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(22), null));
            return;
        }

        if (!this.user.isAutosignEnabled()) {
            Logger.warn("PCAutoSigner", "AutoSigner is attached to a wrong user");
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(23), null));
            return;
        }

        if (!this.user.hasSignatureKeys()) {
            Logger.warn("PCAutoSigner", "No signature keys available for AutoSigner");
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(39), null));
            return;
        }

        if (scoringSettings.getGibSID() == null) {
            Logger.warn("PCAutoSigner", "No session id set for scoring settings");
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(24), null));
            return;
        }

        // The inner callback posts each result to the callback thread again before it reaches the
        // caller's callback.
        PCTransactionsManager.autoSign(this.user, transaction, scoringSettings.getGibSID(), new PCAutoSignerCallback() {
            @Override
            public void error(PCError error, PCNetError netError) {
                PCSDK.runOnCallbackThread(() -> callback.error(error, netError));
            }

            @Override
            public void success() {
                PCSDK.runOnCallbackThread(callback::success);
            }
        });

    }

    /**
     * Runs the same user checks as autoSign without the session id check, and reports by return
     * value instead of a callback.
     */
    public boolean isReady() {
        if (this.user == null) {
            Logger.warn("PCAutoSigner", "No user is currently attached");
            return false;
        }

        if (!this.user.isScoringEnabled() || !this.user.isAutosignEnabled()) {
            Logger.warn("PCAutoSigner", "AutoSigner is attached to a wrong user");
            return false;
        }

        if (!this.user.hasSignatureKeys()) {
            Logger.warn("PCAutoSigner", "No signature keys available for AutoSigner");
            return false;
        }

        return true;
    }

}

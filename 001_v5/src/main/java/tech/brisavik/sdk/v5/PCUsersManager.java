/*
 * Static entry points for registered users: activation, password checking and caching, saving to
 * local storage, push registration, key renewal, import and migration of keys from the v4 SDK,
 * deletion, device fingerprint computation and signing of service payloads. The async activate,
 * submitPassword and store fall back to their blocking overloads when the user needs no online
 * credentials; store also falls back for an empty password. Otherwise they go through the SDK
 * event sender and report through PCSDK.runOnCallbackThread. Blocking variants return int codes
 * where 0 means success, and async variants wrap the same codes in PCError. A successful password
 * check or save caches the password in KeyStorage under the user's password storage key. renew
 * only starts a chain of callback objects that continues through challenge, request, new user,
 * activation and store.
 */
package tech.brisavik.sdk.v5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCActivateCallback;
import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCGetCertificateInfoCallback;
import tech.brisavik.sdk.v5.utils.PCGetScoringSettingsCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCMigrationCallback;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;
import tech.brisavik.sdk.v5.utils.PCSubmitPasswordCallback;

/**
 * Provides logic to manipulate registered users
 */
public class PCUsersManager {
    /**
     * Fair semaphore with a single permit: only one thread at a time runs a guarded section, and
     * waiting threads get the permit in arrival order. In this class it guards verifyCredentials,
     * which gives the permit back in a finally block.
     */
    protected final static Semaphore operationLock = new Semaphore(1, true);

    /**
     * Kinds of serialized user data that importUser recognises. detectSourceType picks the
     * constant from the shape of the string, and getImporter maps it to the parser.
     */
    enum ImportSource {
        qrValue,
        jsonV3,
        xml,
        storage;

        /**
         * Returns a new importer instance on every call, so imports share no parsing state; each
         * of the four constants has its own case.
         */
        public Importer getImporter() {
            switch (this) {
                case storage:
                    return new StorageImporter();
                case jsonV3:
                    return new JsonV3Importer();
                case xml:
                    return new XmlImporter();
                case qrValue:
                    return new QrValueImporter();
            }

            return null;
        }
    }

    /**
     * Checks submitted credentials against the user's stored confirmation data. Returns null when
     * they are valid, or the PCError to report. Used for a typed password in the local path, and
     * for the decoded credentials the server returns in the online path.
     */
    private static PCError verifyCredentials(PCUser user, byte[] credentials) {
        // Blocks until the permit is free and ignores interrupts, so concurrent password
        // submissions are verified one after another.
        operationLock.acquireUninterruptibly();

        try {
            // The confirmation key and the salt are both kept wrapped by the user's key wrapper
            // and are unwrapped again for each check.
            byte[] keyForConfirmationCode = user.getKeyWrapper().unwrap(user.getWrappedConfirmationKey());
            byte[] saltForEncryption = user.getKeyWrapper().unwrap(user.encryptedSalt);

            // The stored checksum is recomputed from the two unwrapped values. If it differs, the
            // credentials are never checked and type 16 is returned.
            if (!user.checksumMatches(user.checksum, user.computeChecksum(keyForConfirmationCode, saltForEncryption))) {
                Logger.warn(PCUsersManager.class.getSimpleName(), "Checksums do not match");
                return new PCError(16);
            }

            // checkPassword returns null for valid credentials; any other value is returned to the
            // caller unchanged once the event has been queued.
            PCError error = user.checkPassword(keyForConfirmationCode, credentials);

            if (error != null) {
                Logger.info(PCUsersManager.class.getSimpleName(), "Password is invalid. Sending event to server");

                // The server event is fire-and-forget: its callback only logs, and the method
                // returns without waiting for it. A failed event therefore never changes the
                // verification result.
                PCSDK.getInstance().eventSender.sendEvent(user, new PCEvent(PCEvent.Type.PasswordIncorrect), new PCGeneralCallback() {
                    @Override
                    public void success() {
                        Logger.debug(PCUsersManager.class.getSimpleName(), "The event about submitting wrong password is registered successfully");
                    }

                    @Override
                    public void error(@Nullable PCError error, @Nullable PCNetError netError) {
                        Logger.warn(PCUsersManager.class.getSimpleName(), "Cannot register event about submitting wrong password: " + (error == null ? netError : error).getMessage());
                    }
                });

                return error;
            } else {
                Logger.info(PCUsersManager.class.getSimpleName(), "Password is valid, saving to handles table");

                PCSDK.getInstance().eventSender.sendEvent(user, new PCEvent(PCEvent.Type.PasswordCorrect), new PCGeneralCallback() {
                    @Override
                    public void success() {
                        Logger.debug(PCUsersManager.class.getSimpleName(), "The event about submitting correct password is registered successfully");
                    }

                    @Override
                    public void error(@Nullable PCError error, @Nullable PCNetError netError) {
                        Logger.warn(PCUsersManager.class.getSimpleName(), "Cannot register event about submitting correct password: " + (error == null ? netError : error).getMessage());
                    }
                });

                // Null means success; both submitPassword overloads cache the password only in
                // this case.
                return null;
            }
        } finally {
            // Released in finally, so every return path frees the permit for the next caller. That
            // includes the early checksum failure and any exception thrown while unwrapping.
            operationLock.release();
        }
    }

    /**
     * @deprecated This method is blocking.
     * Please, use {@link PCUsersManager#activate(PCUser, String, PCActivateCallback)} instead of this method.
     * The method is used by {@link PCUsersManager#migrate(String, String, String, Certificate, PCMigrationCallback)}.
     *
     * @param user current {@link PCUser} object
     * @param activationCode activation code received from server
     * @return error code if an error occurs, 0 otherwise
     */
    @Deprecated
    public static int activate(PCUser user, String activationCode) {
        // Blocking activation for users without online credentials. Returns 2 for a null or empty
        // code, 0 if the user is already activated, and 37 when online credentials are required;
        // otherwise it returns the result of applyActivationCode.
        Logger.info(PCUsersManager.class.getSimpleName(), "Activating user with an activation code");

        if (activationCode == null || activationCode.length() == 0) {
            return 2;
        }

        if (user.isActivated()) {
            return 0;
        }

        if (user.areOnlineCredentialsRequired()) {
            Logger.warn(PCUsersManager.class.getSimpleName(), "Call activate(PCUser, String, PCActivateCallback) for activation");
            return 37;
        }

        Logger.info(PCUsersManager.class.getSimpleName(), "   encryptedKeyValue: " + ByteConverter.byteToHex(user.getEncryptedKey()));
        // The code is applied to the user's encrypted key. The state becomes ACTIVATED only when
        // this returns no error, so a wrong code leaves the user unactivated and the call can be
        // repeated.
        PCAbstractError error = user.applyActivationCode(user.getEncryptedKey(), activationCode);

        if (error != null) {
            Logger.warn(PCUsersManager.class.getSimpleName(), "   activation code incorrect");
            // Error type 5 is reported as 12 and every other type is passed through; for example 5
            // becomes 12, while 7 stays 7.
            return error.getType() == 5 ? 12 : error.getType();
        }

        user.activationState = PCUser.ActivationState.ACTIVATED;

        return 0;
    }

    /**
     * Activates the registered {@link PCUser}.
     * If online credentials are required, the activation code is checked online.
     *
     * @param activationCode activation code from web service (if available)
     * @param callback PCActivateCallback - the callback to pass result to
     */
    public static void activate(@NonNull PCUser user, @NonNull String activationCode, @NonNull PCActivateCallback callback) {
        // Three paths. An already activated user succeeds at once. A user without online
        // credentials goes through the blocking overload. Otherwise the code is exchanged with the
        // server for credentials that are applied locally.
        Logger.info(PCUsersManager.class.getSimpleName(), "Activating user; with online check = " + user.areOnlineCredentialsRequired());

        if (user.isActivated()) {
            Logger.error(PCUsersManager.class.getSimpleName(), "User has already been activated");
            // Reported as success, not as an error, so calling activate a second time still ends
            // in success().
            PCSDK.runOnCallbackThread(callback::success);
            return;
        }

        if (!user.areOnlineCredentialsRequired()) {
            // The blocking overload runs on the calling thread, and its int result becomes the
            // PCError type; for example a wrong code reaches the callback as type 12.
            int error = activate(user, activationCode);

            if (error == 0) {
                PCSDK.runOnCallbackThread(callback::success);
            } else {
                PCSDK.runOnCallbackThread(() -> callback.error(new PCError(error)));
            }

            return;
        }

        // Online activation needs a credentials salt already stored on the user. Without it, no
        // request is sent and 37 is reported.
        if (user.credentialsSalt == null) {
            Logger.warn(PCUsersManager.class.getSimpleName(), "Missing credentials salt for online activation");
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(37)));
            return;
        }

        // The server replies with an encrypted key value, which is applied to the user's encrypted
        // key locally. Only if that succeeds is the state set to ACTIVATED.
        PCSDK.getInstance().eventSender.requestActivationCredentials(user, activationCode, new PCCredentialsCallback() {
            @Override
            public void success(String encryptedKeyValue) {
                Logger.info(PCUsersManager.class.getSimpleName(), "Encrypted key value: " + ByteConverter.byteToHex(user.getEncryptedKey()));
                PCError activationError = user.applyActivationCredentials(user.getEncryptedKey(), encryptedKeyValue);

                if (activationError != null) {
                    Logger.warn(PCUsersManager.class.getSimpleName(), "Activation code incorrect");
                    PCSDK.runOnCallbackThread(() -> callback.error(activationError));
                    return;
                }

                user.activationState = PCUser.ActivationState.ACTIVATED;
                Logger.info(PCUsersManager.class.getSimpleName(), "Successfully activated user");
                PCSDK.runOnCallbackThread(callback::success);
            }

            @Override
            public void error(PCAbstractError error) {
                PCSDK.runOnCallbackThread(() -> callback.error(error));
            }

            @Override
            public void onTaskCreated(@NonNull PCTask task) {
                // Task creation and cancellation notices from the event sender are passed on to
                // the caller's callback on the callback thread.
                PCSDK.runOnCallbackThread(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onTaskCancelled() {
                PCSDK.runOnCallbackThread(callback::onTaskCancelled);
            }
        });
    }

    /**
     * @deprecated This method is blocking.
     * Please, use {@link PCUsersManager#submitPassword(PCUser, String, PCSubmitPasswordCallback)} instead of this method.
     *
     * @param user the {@link PCUser} object
     * @param password the password to submit
     * @return error code if an error occurs, 0 otherwise
     */
    @Deprecated
    public static int submitPassword(@NonNull PCUser user, @NonNull String password) {
        // Blocking password check. Returns 4 for a null or empty password, the error type from
        // verifyCredentials on failure, or 0 after caching the password.
        Logger.info(PCUsersManager.class.getSimpleName(), "   --- submitPassword");

        if (password == null || password.length() == 0)
            return 4;

        // The password is encoded as UTF-8 once, and the same bytes are both verified and cached.
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        PCError error = verifyCredentials(user, passwordBytes);

        if (error == null) {
            // The password is cached only after a successful check, keyed by the user's password
            // storage key; replaceUser later loads it from there.
            KeyStorage.savePassword(user.getPasswordStorageKey(), passwordBytes);
        }

        return (error == null) ? 0 : error.getType();
    }

    /**
     * Checks the password/PIN code and caches it for the user
     *
     * @param user {@link PCUser} the user object
     * @param password String The password for sign transactions.
     * @param callback interface for the password submission callback
     */
    public static void submitPassword(@NonNull PCUser user, @NonNull String password, @NonNull PCSubmitPasswordCallback callback) {
        Logger.info(PCUsersManager.class.getSimpleName(), "Submitting password for " + user.name + "; online credentials required? " + user.areOnlineCredentialsRequired());

        // A user without online credentials is checked by the blocking overload on the calling
        // thread, under the operation lock.
        if (!user.areOnlineCredentialsRequired()) {
            int error = submitPassword(user, password);

            if (error == 0) {
                PCSDK.runOnCallbackThread(callback::success);
            } else {
                PCSDK.runOnCallbackThread(() -> callback.error(new PCError(error)));
            }

            return;
        }

        // The online check needs the credentials salt; without it, no request is sent and 37 is
        // reported.
        if (user.credentialsSalt == null) {
            Logger.warn(PCUsersManager.class.getSimpleName(), "Missing credentials salt for online password check");
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(37)));
            return;
        }

        // The server checks the password and returns credentials in base64. Those decoded bytes,
        // not the typed password, are then verified locally under the operation lock.
        PCSDK.getInstance().eventSender.checkCredentials(user, password, new PCCredentialsCallback() {
            @Override
            public void success(String credentials) {
                Logger.info(PCUsersManager.class.getSimpleName(), "Successfully checked credentials online");
                PCError error = PCUsersManager.verifyCredentials(user, ByteConverter.base64ToByte(credentials));

                if (error == null) {
                    // The typed password in UTF-8 is cached, not the server credentials, the same
                    // as in the local path.
                    KeyStorage.savePassword(user.getPasswordStorageKey(), password.getBytes(StandardCharsets.UTF_8));
                    PCSDK.runOnCallbackThread(callback::success);
                } else {
                    PCSDK.runOnCallbackThread(() -> callback.error(error));
                }
            }

            @Override
            public void error(PCAbstractError e) {
                PCSDK.runOnCallbackThread(() -> callback.error(e));
            }
        });
    }

    /**
     * @deprecated This method is blocking.
     * Please, use {@link PCUsersManager#store(PCUser, String, String, PCStoreCallback)} instead of this method.
     *
     * @param user {@link PCUser} the user object
     * @param keyName String
     * @param password new password to set
     * @return  error - 0, if success; not zero - otherwise
     */
    @Deprecated
    public static int store(@NonNull PCUser user, @Nullable String keyName, @Nullable String password) {
        // Blocking save. If a password is given, it is checked against the user's policy first,
        // and a violation returns 17 before anything is stored. A null password skips the check:
        // an existing record keeps its keys, while a new record fails with 4 in saveUser.
        Logger.info(PCUsersManager.class.getSimpleName(), "   --- store: keyName = " + keyName);

        if (password != null && !JsonHelper.validatePassword(password, user.getPasswordPolicy())) {
            return 17;
        }

        byte[] passwordBytes = (password == null) ? null : password.getBytes(StandardCharsets.UTF_8);
        PCAbstractError error = PCUsersManager.saveUser(user, keyName, passwordBytes);

        // The password is cached only when the save succeeded and a password was given, so a
        // rename-only update keeps the password cached earlier.
        if (error == null && passwordBytes != null) {
            KeyStorage.savePassword(user.getPasswordStorageKey(), passwordBytes);
        }

        return (error == null) ? 0 : error.getType();
    }

    /**
     * Set a new password for the given {@link PCUser} and save it to local storage
     *
     * @param user {@link PCUser} the user object
     * @param keyName String A name of the key
     * @param password new password to set
     * @param callback PCStoreCallback
     */
    public static void store(@NonNull final PCUser user, @Nullable final String keyName, @Nullable final String password, @NonNull PCStoreCallback callback) {
        // The local path handles a null or empty password and any user without online credentials.
        // Only a non-empty new password for an online user goes to the server.
        if (password == null || password.isEmpty() || !user.areOnlineCredentialsRequired()) {
            int error = PCUsersManager.store(user, keyName, password);

            if (error == 0) {
                PCSDK.runOnCallbackThread(() -> PCSDK.runOnCallbackThread(callback::success));
            } else {
                PCSDK.runOnCallbackThread(() -> callback.error(new PCError(error)));
            }

            return;
        }

        Logger.info(PCUsersManager.class.getSimpleName(), "Setting a new password online");

        // For online users a new password can be set only when the user is ready to sign;
        // otherwise 13 is reported and nothing is sent.
        if (!user.isReadyToSign()) {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(13)));
            return;
        }

        // The policy is checked locally before any network call and reports the same 17 as the
        // blocking path.
        if (!JsonHelper.validatePassword(password, user.getPasswordPolicy())) {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(17)));
            return;
        }

        // Starts a two-step online flow. CredentialsSaltCallback stores the fresh salt on the
        // user, then asks the server to set the credentials, carrying the key name and the
        // caller's callback along.
        PCSDK.getInstance().eventSender.getCredentialsSalt(user, new CredentialsSaltCallback(user, password, keyName, callback));
    }

    /**
     * Sends a registration request to auth service
     *
     * @param pushID String
     * @param callback PCNetCallback
     */
    public static void register(@NonNull PCUser user, @Nullable String pushID, @NonNull PCNetCallback callback) {
        // Same as the four-argument overload with no push service type.
        register(user, pushID, null, callback);
    }

    /**
     * Sends a registration request to auth service
     *
     * @param pushID String
     * @param pushServiceType PCPushServiceType
     * @param callback PCNetCallback
     */
    public static void register(@NonNull PCUser user, @Nullable String pushID, @Nullable PCPushServiceType pushServiceType, @NonNull PCNetCallback callback) {
        Logger.info(PCUsersManager.class.getSimpleName(), "   --- register");

        // Network availability is checked first, so an offline device gets PCNetError 1 on the
        // callback thread without a request being built.
        if (!NetworkUtils.isNetworkAvailable(PCSDK.getContext())) {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(1)));
        } else {
            PCSDK.getInstance().eventSender.registerPushService(user, pushID, pushServiceType, callback);
        }
    }

    /**
     * Sends a registration request to auth service using the given keys processor
     *
     * @param user The operation will be done for this user
     * @param pushID String
     * @param pushServiceType PCPushServiceType
     * @param keysProcessor processor of the keys for the operation
     * @param callback PCRegisterCallback
     */
    public static void register(@NonNull PCUser user, @Nullable String pushID, @Nullable PCPushServiceType pushServiceType, @NonNull PCKeysProcessor keysProcessor, @NonNull PCRegisterCallback callback) {
        Logger.info(PCUsersManager.class.getSimpleName(), "   --- register");

        if (!NetworkUtils.isNetworkAvailable(PCSDK.getContext())) {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCNetError(1)));
        } else {
            // The keys processor is passed through to the event sender, and the result arrives as
            // a PCRegisterCallback instead of a PCNetCallback.
            PCSDK.getInstance().eventSender.registerPushServiceWithKeys(user, pushID, pushServiceType, keysProcessor, callback);
        }
    }

    /**
     * Renews the keys of the given {@link PCUser}
     *
     * @param user {@link PCUser} to renew
     * @param callback callback for the operation
     */
    public static void renew(PCUser user, PCRenewCallback callback) {
        // Uses the shared regular keys processor; a caller with another processor uses the
        // three-argument overload.
        renew(user, PCRegularKeysProcessor.getInstance(), callback);
    }

    /**
     * Renews the keys of the given {@link PCUser}
     *
     * @param user {@link PCUser} to renew
     * @param processor Operation processor for the operation on the user
     * @param callback Callback of the operation
     */
    public static void renew(@NonNull PCUser user, @NonNull PCKeysProcessor processor, @NonNull PCRenewCallback callback) {
        Logger.info(PCUsersManager.class.getSimpleName(), " -- renew() for " + user);
        Logger.info(PCUsersManager.class.getSimpleName(), " -- STEP 1. Getting challenge...");

        // Only the challenge request happens here. RenewChallengeCallback builds and signs the
        // transaction, RenewRequestCallback sends the HMAC and signature, and RenewUserCallback
        // activates the new user.
        PCSDK.getInstance().eventSender.renewChallenge(user, new RenewChallengeCallback(callback, processor, user));
    }

    /**
     * Provides possibility to register an extended authentication template
     *
     * @param user the {@link PCUser} to register template for
     * @param extAuth parameters of the extended auth template
     * @param callback the callback of the operation
     */
    public static void registerExtAuthTemplate(PCUser user, PCExtendedAuth extAuth, PCNetCallback callback) {
        Logger.info(PCUsersManager.class.getSimpleName(), "   --- registerExtAuthTemplate");
        PCSDK.getInstance().eventSender.registerExtAuthTemplate(user, extAuth, callback);
    }

    /**
     * Provides possibility to get certificate info for the user
     *
     * @param user the {@link PCUser} to know the info about
     * @param callback the callback of the operation
     */
    public static void getCertificateInfo(PCUser user, PCGetCertificateInfoCallback callback) {
        Logger.info(PCUsersManager.class.getSimpleName(), "   --- getCertificateInfo");
        PCSDK.getInstance().eventSender.getCertificateInfo(user, callback);
    }

    /**
     * Looks for a {@link PCUser} object with a given user ID
     *
     * @param userId User ID
     * @return {@link PCUser} object or null
     */
    public static PCUser getById(String userId) {
        // A null id returns null at once, without walking the stored users.
        if (userId == null) {
            return null;
        }

        for (PCUser user : listStorage()) {
            // Matching ignores case and returns the first stored user that matches.
            if (userId.equalsIgnoreCase(user.getUserId())) {
                return user;
            }
        }

        return null;
    }

    /**
     * Returns registered {@link PCUser}s
     *
     * @return list of registered users
     */
    public static List<PCUser> listStorage() {
        // Returns the list held by the SDK storage; getById, releaseAllKeyHandles and migrate all
        // walk it.
        return PCSDK.getInstance().storage.getUsers();
    }

    /**
     * Removes the given user from local storage and frees all related memory
     *
     * @param user {@link PCUser} the user to delete
     * @return true if the user was removed from the storage
     */
    public static boolean delete(@NonNull PCUser user) {
        // The event sender drops the user first, while every field of the user is still set.
        PCSDK.getInstance().eventSender.removeUser(user);

        // The storage id is read here, before storageId is cleared further down. Only this call's
        // result decides the return value.
        boolean isKeyDeleted = PCSDK.getInstance().storage.deleteUser(user.getStorageId());
        // Both signature key types are released and the user is reset even when the storage delete
        // failed.
        user.releaseKey(PCUser.KeyType.SIGNATURE);
        user.releaseKey(PCUser.KeyType.AUTO_SIGNATURE);
        user.reset();

        // The fields are cleared, so the object no longer carries the deleted record's identity,
        // service settings, key data or push registration.
        user.userId = null;
        user.keyId = null;
        user.serviceUrl = null;
        user.serviceId = null;
        user.serviceName = null;
        user.keyData = null;
        user.keyVersion = 0;
        user.storageId = null;
        user.codeLength = 0;
        user.codeInterval = 0;
        user.extraParameters = null;
        user.exported = false;
        user.name = null;
        user.comment = null;
        user.activationState = null;
        user.encryptedKeyData = null;
        user.encryptedSalt = null;
        user.signatureCertificate = null;
        user.fingerprintBound = false;
        user.checksum = null;
        user.autoSignatureCertificate = null;
        user.certificateInfo = null;
        user.scoringSettings = null;
        user.pushId = null;
        user.pushServiceType = null;
        user.extAuthTemplate = null;
        user.transactionsUrl = null;
        user.credentialsSalt = null;

        return isKeyDeleted;
    }

    /**
     * Imports a PCUser from its string representation
     *
     * @param source {@link String} Source string to import key
     * @return {@link PCUser} if success, or null otherwise
     */
    public static PCUser importUser(String source) {
        // Detection looks only at the shape of the string. When a type is found, the importer's
        // parse result is returned as it is.
        ImportSource sourceType = detectSourceType(source);

        Logger.verbose(PCUsersManager.class.getSimpleName(), "source type defined as " + sourceType);

        if (sourceType != null) {
            return sourceType.getImporter().parse(source);
        }

        Logger.warn(PCUsersManager.class.getSimpleName(), "importUser is going to return null");
        return null;
    }

    /**
     * Migrates a user from an older version of PCSDK (v4)
     * and syncs the device fingerprint settings with the ones used by v4.
     *
     * @param userData PCUser data in string format
     * @param keyName {@link String}
     * @param password old password to import key
     * @param caCertificate CA certificate for the user
     * @param callback callback for the migration
     */
    public static void migrate(@NonNull String userData, @NonNull String keyName, @NonNull String password, @NonNull Certificate caCertificate, @NonNull PCMigrationCallback callback) {
        // All work runs on a new background thread, and the callback is called directly from that
        // thread, not through runOnCallbackThread. The steps are import, duplicate check, offline
        // activation, fingerprint sync with the v4 preferences, key pair recovery from the v4
        // JSON, re-export and store.
        Thread t = new Thread(() -> {
            // A source that is not detected or not parsed ends the migration with 28 before
            // anything is stored.
            PCUser newUser = importUser(userData);

            if (newUser == null) {
                Logger.warn(PCUsersManager.class.getSimpleName(), "Failed to import user");
                callback.error(new PCError(28));
                return;
            }

            // The list is read once and reused for both the duplicate check and the fingerprint
            // conflict check.
            List<PCUser> allUsers = listStorage();

            for (PCUser u : allUsers) {
                // A match on either the user id or the key name fails with 8; unlike getById, this
                // comparison is case-sensitive.
                if (u.userId.equals(newUser.userId) || u.name.equals(keyName)) {
                    Logger.warn(PCUsersManager.class.getSimpleName(), "Key with user id " + newUser.userId + " or name " + keyName + " already exists");
                    callback.error(new PCError(8));
                    return;
                }
            }

            // The migration password is passed as the activation code to the blocking activate.
            // Any int it returns, including 37 for users needing online credentials, ends the
            // migration.
            if (!newUser.isActivated()) {
                int error = activate(newUser, password);

                if (error != 0) {
                    Logger.warn(PCUsersManager.class.getSimpleName(), "Failed to decrypt the encrypted key data: error " + error);
                    callback.error(new PCError(error));
                    return;
                }

                Logger.info(PCUsersManager.class.getSimpleName(), "Successfully decrypted the key data");
            }

            // Keys read from the v4 SDK's private shared preferences: the fingerprint version, its
            // random value and the JSON list of key pairs.
            String FINGERPRINT_VERSION = "fingerprint_version";
            String FINGERPRINT_VALUE = "fingerprint_random";
            String KEYS_JSON = "PayControlKeysList";

            SharedPreferences prefs = PCSDK.getContext().getSharedPreferences("com.safetech.paycontrol.sdk", Context.MODE_PRIVATE);

            if (prefs == null) {
                Logger.warn(PCUsersManager.class.getSimpleName(), "Failed to obtain access to PCSDKv4 shared prefs");
                callback.error(new PCError(55));
                return;
            }

            // Fingerprint settings are synced only when the imported key needs a device
            // fingerprint.
            if (newUser.isWithFingerPrint()) {
                Logger.debug(PCUsersManager.class.getSimpleName(), "Device fingerprint is required for the key");

                // If any stored user already has a bound device fingerprint, the current settings
                // must not change, because getFingerPrint derives that user's value from them.
                // Such a conflict fails with 54.
                boolean anotherVersionOfFingerprintUsedByOtherKeys = false;

                for (PCUser key: allUsers) {
                    if (key.isWithFingerPrint() && key.fingerprintBound) {
                        anotherVersionOfFingerprintUsedByOtherKeys = true;
                        break;
                    }
                }

                // A missing version reads as 0. It takes the else branch, which writes that 0 to
                // storage as the fingerprint version.
                int version = prefs.getInt(FINGERPRINT_VERSION, 0);

                // Same version as this SDK: only the length may differ from FINGERPRINT_LENGTH,
                // and it is changed only when no other key is bound.
                if (version == 3) {
                    Logger.info(PCUsersManager.class.getSimpleName(), "PCSDK 4 uses same fingerprint version");

                    if (PCSDK.getInstance().storage.getFingerprintLength() != FingerprintConfig.FINGERPRINT_LENGTH) {
                        Logger.error(PCUsersManager.class.getSimpleName(), "Current PCSDK uses a different fingerprint length");

                        if (anotherVersionOfFingerprintUsedByOtherKeys) {
                            Logger.warn(PCUsersManager.class.getSimpleName(), "Another version of device fingerprint is currently used and thus cannot be changed");
                            callback.error(new PCError(54));
                            return;
                        }

                        PCSDK.getInstance().storage.setFingerprintLength(FingerprintConfig.FINGERPRINT_LENGTH);
                    }
                } else {
                    // Different version: this SDK takes over v4's version and random value, so
                    // getFingerPrint afterwards computes from them.
                    Logger.error(PCUsersManager.class.getSimpleName(), "PCSDK 4 uses a different fingerprint version");

                    if (anotherVersionOfFingerprintUsedByOtherKeys) {
                        Logger.warn(PCUsersManager.class.getSimpleName(), "Another version of device fingerprint is currently used and thus cannot be changed");
                        callback.error(new PCError(54));
                        return;
                    }

                    // The version is written before the random value is read, so a missing random
                    // value (55) leaves the new version already in storage.
                    PCSDK.getInstance().storage.setFingerprintVersion(version);

                    String fingerprint = prefs.getString(FINGERPRINT_VALUE, null);

                    if (fingerprint == null) {
                        Logger.warn(PCUsersManager.class.getSimpleName(), "Could not find the old fingerprint value");
                        callback.error(new PCError(55));
                        return;
                    }

                    PCSDK.getInstance().storage.setFingerprintRandom(fingerprint);
                }

                // Marking the key bound makes later migrations of fingerprint keys treat these
                // settings as fixed once this user is stored.
                newUser.fingerprintBound = true;
            }

            Logger.debug(PCUsersManager.class.getSimpleName(), "Migrating key pair");
            byte[] encryptedPrivateKeyValue = null, publicKeyValue = null;
            String privateKeyChecksum = null;

            // A missing list reads as an empty JSON array; the loop then finds nothing and the
            // migration fails with 55.
            String fullKeysString = prefs.getString(KEYS_JSON, "[]");

            try {
                JSONArray keys = new JSONArray(fullKeysString);

                for (int i = 0; i < keys.length(); ++i) {
                    JSONObject key = keys.getJSONObject(i);
                    String userId = key.getString("user_id");

                    // Only the first entry whose user_id equals the imported id is used. The
                    // private and public keys are hex, while the checksum comes as base64 and is
                    // converted to hex for validateCheckSum.
                    if (newUser.userId.equals(userId)) {
                        encryptedPrivateKeyValue = ByteConverter.hexStr2Bytes(key.getString("private_key"));
                        publicKeyValue = ByteConverter.hexStr2Bytes(key.getString("public_key"));
                        privateKeyChecksum = ByteConverter.byteToHex(ByteConverter.base64ToByte(key.getString("key_checksum_private_key")));
                        break;
                    }
                }

                // A missing value ends the migration with 55. A missing JSON field makes getString
                // throw, which lands in the catch below with the same code.
                if (encryptedPrivateKeyValue == null || publicKeyValue == null || privateKeyChecksum == null) {
                    Logger.warn(PCUsersManager.class.getSimpleName(), "The required data about key pair is not found in JSON");
                    callback.error(new PCError(55));
                    return;
                }
            } catch (Exception e) {
                Logger.debug(PCUsersManager.class.getSimpleName(), "Failed to parse keys JSON", e);
                callback.error(new PCError(55));
                return;
            }

            // The stored private key is first decoded with decodeLegacy. The result must match the
            // v4 checksum before the password is used; otherwise the error is 16.
            byte[] privateKeyValue = CryptoStoreUtils.decodeLegacy(encryptedPrivateKeyValue);

            if (privateKeyValue == null || !WesternCryptoHelper.getInstance().validateCheckSum(privateKeyChecksum, privateKeyValue)) {
                Logger.info(PCUsersManager.class.getSimpleName(), "Checksum for private key is invalid");
                callback.error(new PCError(16));
                return;
            }

            // The key-encryption key is derived from the password in UTF-8, with the user id bytes
            // as the second input. A null key means derivation failed, and its error is reported.
            CryptoHelper.KEKGenerationResult kekGenerationResult = WesternCryptoHelper.getInstance().generateKEKFromPassword(password.getBytes(StandardCharsets.UTF_8), newUser.userId.getBytes());

            if (kekGenerationResult.key == null) {
                Logger.warn(PCUsersManager.class.getSimpleName(), "Failed to generate KEK: " + kekGenerationResult.error.getMessage());
                callback.error(kekGenerationResult.error);
                return;
            }

            // The decrypted private key is then exported with the CA certificate. The export
            // yields either raw private key bytes or a key store alias.
            CryptoHelper.CryptographyOperationResult decryptionResult = WesternCryptoHelper.getInstance().decryptKey(kekGenerationResult.key, privateKeyValue, null, null);

            if (decryptionResult.error != null) {
                Logger.warn(PCUsersManager.class.getSimpleName(), "Failed to decrypt key with the password: " + decryptionResult.error.getMessage());
                callback.error(decryptionResult.error);
                return;
            }

            CryptoHelper.KeyPairGenerationResult exportResult = WesternCryptoHelper.getInstance().exportKeyPair(decryptionResult.result, caCertificate);

            if (exportResult.error != null) {
                Logger.warn(PCUsersManager.class.getSimpleName(), "Failed to export key pair: " + exportResult.error.getMessage());
                callback.error(exportResult.error);
                return;
            }

            newUser.migrated = true;
            newUser.publicKey = exportResult.publicKey;

            // Raw bytes are protected again through exportPrivateKey and the alias is cleared.
            // Otherwise the alias is kept and privateKey is set to null.
            if (exportResult.privateKey != null) {
                newUser.keyAlias = null;
                PCError error = newUser.exportPrivateKey(exportResult.privateKey);

                if (error != null) {
                    Logger.warn(PCUsersManager.class.getSimpleName(), "Failed to export private key: " + error.getMessage());
                    callback.error(error);
                    return;
                }
            } else {
                newUser.keyAlias = exportResult.keyAlias;
                newUser.privateKey = null;
            }

            Logger.info(PCUsersManager.class.getSimpleName(), "Successfully exported key pair");

            // The blocking store saves the user under the key name and caches the migration
            // password.
            int error = store(newUser, keyName, password);

            if (error != 0) {
                Logger.warn(PCUsersManager.class.getSimpleName(), "Failed to store user: " + error);
                // After a failed store, the user object no longer refers to the exported keys.
                newUser.privateKey = null;
                newUser.publicKey = null;

                if (newUser.keyAlias != null) {
                    // For a key held under an alias, getAliasError is called on that alias and any
                    // error it returns is only logged. The callback still gets the store error.
                    PCError errorDelete = WesternCryptoHelper.getInstance().getAliasError(newUser.keyAlias);

                    if (errorDelete != null) {
                        Logger.warn(PCUsersManager.class.getSimpleName(), "Failed to delete key from key store: " + errorDelete.getMessage());
                    }
                }

                callback.error(new PCError(error));
                return;
            }

            // Success passes the migrated user, again directly on the worker thread.
            callback.success(newUser);
        });

        t.start();
    }

    /**
     * Compute the device fingerprint with current version used in the app
     *
     * @return {@link String}
     */
    public static String getFingerPrint() {
        // Returns an empty string while SDK storage is not available, since the version, length
        // and random value all come from storage.
        String fingerPrintValue = "";

        if (PCSDK.getInstance().storage == null) {
            return fingerPrintValue;
        }

        int usedFingerPrintLen, fingerprintVersion = PCSDK.getInstance().storage.getFingerprintVersion();

        // Any version other than 3 builds the input from device build fields plus the stored
        // random value and uses the fixed FINGERPRINT_LENGTH. Version 3 uses the app signature
        // hash plus ANDROID_ID and the length stored in storage.
        if (fingerprintVersion != 3) {
            usedFingerPrintLen = FingerprintConfig.FINGERPRINT_LENGTH;
            fingerPrintValue += Build.BRAND + "/" + Build.DEVICE + "/" + Build.MODEL + "/" + Build.SERIAL + "/" + Build.HARDWARE + ((PCSDK.getInstance().storage == null) ? "" : PCSDK.getInstance().storage.getFingerprintRandom());
        } else {
            // Version 3: hash of the app signature and ANDROID_ID
            usedFingerPrintLen = PCSDK.getInstance().storage.getFingerprintLength();
            // With no signers, or a failure in getAppSignatureHash, the hash part is empty and
            // only ANDROID_ID feeds the hash.
            fingerPrintValue = getAppSignatureHash() + Settings.Secure.getString(PCSDK.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // The combined input is hashed and turned into hex, so the same inputs always give the
        // same value.
        fingerPrintValue = ByteConverter.byteToHex(WesternCryptoHelper.getInstance().generateHash(fingerPrintValue).result);

        // A length of 0 keeps the whole hex string; otherwise only the last characters are kept.
        // For example, a 40-character hex string with length 8 keeps characters 32 to 39. The
        // length must not exceed the hex length, or substring throws.
        if (usedFingerPrintLen != 0)
            fingerPrintValue = fingerPrintValue.substring(fingerPrintValue.length() - usedFingerPrintLen);

        Logger.info(PCUsersManager.class.getSimpleName(), "   --- Device fingerprint value is " + fingerPrintValue);
        return fingerPrintValue;
    }

    /**
     * Gets scoring settings from server for current user
     *
     * @param user Current user
     * @param callback Callback for the operation
     */
    public static void getScoringSettings(PCUser user, PCGetScoringSettingsCallback callback) {
        Logger.info(PCUsersManager.class.getSimpleName(), "   --- getScoringSettings");
        PCSDK.getInstance().eventSender.getScoringSettings(user, callback);
    }

    /**
     * Registers the public key used for auto signing
     *
     * @param callback Callback of the operation
     */
    protected static void registerAutoSignPublicKey(PCUser user, PCRegisterCallback callback) {
        Logger.info(PCUsersManager.class.getSimpleName(), "   --- registerAutoSignPublicKey");
        PCSDK.getInstance().eventSender.registerAutoSignPublicKey(user, callback);
    }

    /**
     * Updates the stored record of the user
     *
     * @param user {@link PCUser} user to update
     * @return error - 0, if success; not zero - otherwise
     */
    protected static int updateUser(PCUser user) {
        Logger.info(PCUsersManager.class.getSimpleName(), "   --- update");
        // Returns the storage's result code unchanged; saveUser treats 0 as success and wraps any
        // other value in a PCError.
        return PCSDK.getInstance().storage.updateUser(user);
    }

    protected static void releaseAllKeyHandles() {
        Logger.info(PCUsersManager.class.getSimpleName(), "   --- freeAllKeysHandles");

        // Calls reset on every stored user in turn.
        for (PCUser user : listStorage()) {
            user.reset();
        }
    }

    /**
     * Attempts to detect the source type of the supplied user data.
     *
     * The source string is checked using some basic heuristics to determine
     * whether it is probably in JSON, XML or QR value format.
     *
     * If the source type could not be detected, the return value will be null.
     */
    protected static ImportSource detectSourceType(String source) {
        Logger.debug(PCUsersManager.class.getSimpleName(), "source user data: " + source);

        ImportSource sourceType = null;

        // Null or empty input stays undetected and yields null.
        if (source != null && !source.isEmpty()) {
            if (source.startsWith("{") && source.endsWith("}")) {
                // Text in braces that contains the storage key-name field is treated as storage
                // format; any other text in braces is treated as JSON v3.
                if (source.contains(KeyStorageHandler.JsonKey.KEY_NAME.getKey())) {
                    sourceType = ImportSource.storage;
                } else {
                    sourceType = ImportSource.jsonV3;
                }
            } else if (source.startsWith("<") && source.endsWith(">")) {
                sourceType = ImportSource.xml;
            } else {
                // Anything else counts as a QR value when the part before the first newline has
                // exactly 3 characters. For example, "abc\nxyz" is a QR value, while "abcd\nxyz"
                // gives null.
                int qrValueParts = source.split("\n", 7).length;

                if (qrValueParts > 0 && source.split("\n", 7)[0].length() == 3) {
                    sourceType = ImportSource.qrValue;
                }
            }
        }

        return sourceType;
    }

    protected static CryptoHelper.CryptographyOperationResult signTransactionId(PCUser user, String transactionId, long validationTimeSec) {
        // The validation time is divided by the auth code expiration interval before it goes into
        // the payload. With integer division, 1000 seconds and a 30-second interval give 33.
        byte[] payload = TlvBuilder.buildTransactionPayload(transactionId, validationTimeSec / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH));
        // Operation type 2 with a plain data provider; the fingerprint, public key, status, push
        // and raw data signing methods below make the same call.
        return user.performOperation(2, new PCPlainDataProvider(payload));
    }

    protected static CryptoHelper.CryptographyOperationResult signDeclinedTransaction(PCUser user, PCTransaction transactionDetails, String declineReason, long time, byte[] kHMAC) {
        // The transaction data is changed in place to carry the signing user and time before it is
        // signed.
        TransactionData data = transactionDetails.getDeclineTransactionData(declineReason);
        data.user = user;
        data.time = time;

        // Without an HMAC key, the user's operation 1 signs the data. With a key, the crypto
        // helper computes the confirmation code directly from it.
        if (kHMAC == null)
            return user.performOperation(1, data);
        else
            return user.getCryptoHelper().calculateConfirmationCode(kHMAC, data);
    }

    protected static CryptoHelper.CryptographyOperationResult signFingerprint(PCUser user, long validationTimeSec) {
        // The payload ties the current getFingerPrint value to the user and time step, so it
        // changes whenever the fingerprint settings change.
        byte[] payload = TlvBuilder.buildFingerPrintPayload(user, PCUsersManager.getFingerPrint(), validationTimeSec / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH));
        return user.performOperation(2, new PCPlainDataProvider(payload));
    }

    protected static CryptoHelper.CryptographyOperationResult signPublicKey(PCUser user, String base64PublicKey, long validationTimeSec) {
        // Same time-step division and operation as signTransactionId, with the base64 public key
        // in the payload.
        byte[] payload = TlvBuilder.buildPublicKeyPayload(user, base64PublicKey, validationTimeSec / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH));
        return user.performOperation(2, new PCPlainDataProvider(payload));
    }

    protected static CryptoHelper.CryptographyOperationResult signStatus(PCUser user, String expectedStatus, long validationTimeSec) {
        byte[] payload = TlvBuilder.buildStatusPayload(user, expectedStatus, validationTimeSec / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH));
        return user.performOperation(2, new PCPlainDataProvider(payload));
    }

    protected static CryptoHelper.CryptographyOperationResult signPushRegistration(PCUser user, PCPushServiceType service, String deviceId, long validationTimeSec) {
        byte[] payload = TlvBuilder.buildPushPayload(user, service, deviceId, validationTimeSec / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH));
        return user.performOperation(2, new PCPlainDataProvider(payload));
    }

    protected static CryptoHelper.CryptographyOperationResult signRenewTransaction(PCUser user, PCTransaction transaction, long time, byte[] kHMAC) {
        TransactionData renewTransactionData = transaction.getTransactionData();
        renewTransactionData.user = user;
        renewTransactionData.time = time;

        // Makes the same choice between HMAC and operation as signDeclinedTransaction, using the
        // renewal transaction's data.
        return kHMAC == null ? user.performOperation(1, renewTransactionData) : user.getCryptoHelper().calculateConfirmationCode(kHMAC, renewTransactionData);
    }

    protected static CryptoHelper.CryptographyOperationResult signData(PCUser user, byte[] data) {
        return user.performOperation(2, new PCPlainDataProvider(data));
    }

    /**
     * Creates a record when the user has no storage id yet and otherwise updates the existing one.
     * Returns null on success or the PCError to report.
     */
    private static PCError saveUser(PCUser user, String keyName, byte[] newPassword) {
        if (user.storageId == null || user.storageId.isEmpty()) {
            Logger.info(PCUsersManager.class.getSimpleName(), "   - create new record");

            // A new record needs a password (4) and a key name (3), checked in that order, and the
            // name must not be taken already (8).
            if (newPassword == null || newPassword.length == 0) return new PCError(4);
            if (keyName == null || keyName.length() == 0) return new PCError(3);

            if (PCSDK.getInstance().storage.containsKeyName(keyName)) {
                return new PCError(8);
            }

            Logger.info(PCUsersManager.class.getSimpleName(), "   Key to store has been checked successfully");

            // Keys are exported under the new password before the record is added, so a crypto
            // failure leaves storage unchanged.
            PCError cryptoError = user.exportKeys(newPassword);

            if (cryptoError != null) {
                return cryptoError;
            }

            Logger.info(PCUsersManager.class.getSimpleName(), "   keys exported with a new password successfully");
            int result = PCSDK.getInstance().storage.addUser(user, keyName);
            Logger.info(PCUsersManager.class.getSimpleName(), "   stored with result " + result);

            // addUser returns 0 on success; any other value becomes the error type.
            return (result == 0) ? null : new PCError(result);
        } else {
            Logger.info(PCUsersManager.class.getSimpleName(), "   --- update");

            // A non-empty key name renames the user. The uniqueness check (8) is skipped when the
            // name differs only in letter case, so renaming "Key" to "KEY" is allowed.
            if (keyName != null && !keyName.isEmpty()) {
                if (!user.getName().equalsIgnoreCase(keyName)) {
                    if (PCSDK.getInstance().storage.containsKeyName(keyName)) {
                        return new PCError(8);
                    }
                }

                // The name on the object changes before the keys are re-exported, so a later
                // failure returns an error with the name already changed in memory.
                user.name = keyName;
            }

            // A new password re-exports the keys and sends a PasswordChanged event whose result is
            // only logged. A null or empty password keeps the keys as they are.
            if (newPassword != null && newPassword.length > 0) {
                PCError cryptoError = user.exportKeys(newPassword);

                if (cryptoError != null) {
                    return cryptoError;
                }

                PCSDK.getInstance().eventSender.sendEvent(user, new PCEvent(PCEvent.Type.PasswordChanged), new PCGeneralCallback() {
                    @Override
                    public void success() {
                        Logger.debug(PCUsersManager.class.getSimpleName(), "The event about password change is registered successfully");
                    }

                    @Override
                    public void error(@Nullable PCError error, @Nullable PCNetError netError) {
                        Logger.warn(PCUsersManager.class.getSimpleName(), "Cannot register event about password change: " + ((error == null) ? "unknown reason" : error.getMessage()));
                    }
                });
            }

            // Every update path, including a pure rename, ends by writing the user through
            // updateUser.
            int result = updateUser(user);
            Logger.info(PCUsersManager.class.getSimpleName(), "   updated with result: " + result);

            return (result == 0) ? null : new PCError(result);
        }
    }

    /**
     * Returns the hex SHA-1 digest of the host app's first signing certificate, used in version 3
     * fingerprints. It returns an empty string when there are no signers or when any step throws.
     */
    private static String getAppSignatureHash() {
        String fingerPrint = "";

        try {
            PackageManager packageManager = PCSDK.getContext().getPackageManager();
            String packageName = PCSDK.getInstance().getContext().getPackageName();
            // On API 28 and later signers come from signingInfo; earlier levels read the
            // signatures field. The flag and the field read both follow the SDK level.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);

            @SuppressLint("PackageManagerGetSignatures") Signature[] signatures = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;

            if (signatures.length > 0) {
                Signature signature = signatures[0];

                // "SHA" is the standard JCA name for SHA-1.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                fingerPrint = ByteConverter.byteToHex(md.digest());
            }
        } catch (Exception e) {
            Logger.debug(PCUsersManager.class.getSimpleName(), "Cannot generate fingerprint", e);
        }

        return fingerPrint;
    }

    /**
     * Swaps a renewed user in for the old one. Settings that must survive renewal are copied and
     * the new key pair from the request is attached. The old user is then deleted, and the new one
     * is stored under the old name with the cached password.
     */
    private static void replaceUser(PCUser oldUser, PCUser newUser, PCRenewRequest request, PCStoreCallback callback) {
        newUser.pushId = oldUser.pushId;
        newUser.pushServiceType = oldUser.pushServiceType;
        newUser.fingerprintBound = oldUser.fingerprintBound;
        newUser.credentialsSalt = oldUser.credentialsSalt;
        // The new private key comes from the request either as raw bytes to export or as a key
        // store alias.
        newUser.publicKey = request.publicKey;
        newUser.keyAlias = request.keyAlias;

        byte[] newPrivateKey = request.privateKey;

        if (newPrivateKey != null) {
            PCError exportError = newUser.exportPrivateKey(newPrivateKey);

            if (exportError != null) {
                callback.error(exportError);
                return;
            }

            Logger.info(PCUsersManager.class.getSimpleName(), "New private key is successfully exported with default password");
        }

        // The old password and name are read before delete, which clears the old user's name and
        // other fields.
        byte[] oldPassword = KeyStorage.loadPassword(oldUser.getPasswordStorageKey());
        String oldName = oldUser.name;

        // Without a cached password the new user cannot be stored under the old password, so
        // replacement stops with 6.
        if (oldPassword == null) {
            Logger.warn(PCUsersManager.class.getSimpleName(), "Cannot re-export keys. Now old keys are deleted and new keys are broken");
            callback.error(new PCError(6));
            return;
        }

        // If deletion fails, 6 is reported and the new user is not stored.
        if (!delete(oldUser)) {
            Logger.warn(PCUsersManager.class.getSimpleName(), "Failed to delete old user");
            callback.error(new PCError(6));
            return;
        }

        String password = new String(oldPassword);
        // The async store reports the final result to the given callback. For online users it runs
        // the salt and set-credentials flow.
        store(newUser, oldName, password, callback);
    }
}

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
 * This class provides methods for working with users' keys. It can generate confirmation code, decline code, activate new key and other
 * actions with keys.
 */
public class PCUsersManager {

    //--- Internal
    static final String TAG = "PCUsersManager";

    /**
     * One permit and fair ordering: verifyPassword holds this lock while it unwraps and imports
     * keys, so only one password check runs at a time and waiting threads get the lock in arrival
     * order.
     */
    protected static final Semaphore credentialsLock = new Semaphore( 1 /*maxConcurrent*/, true /*fair*/ );

    //----------------- ACTIVATION -----------------------------------------------------------------------------------------------
    // public methods

    /**
     * @param user PCUser object
     * @param activationCode PCUser key activation code that you got from the system. SDK needs it to manage keys.
     * @return int - error code, 0 on success.
     * @deprecated Use {@link #activate(PCUser, String, PCActivateCallback)} to handle online activation.
     * To check if the user to activate is going to be activated online, use {@link PCUser#areOnlineCredentialsRequired()}.
     * To check whether the user has already been activated, use {@link PCUser#isActivated()}.
     */
    @Deprecated
    public static int activate(PCUser user, String activationCode) {
        // Synchronous activation, used only for users that don't need online credentials. Returns
        // 0 on success, otherwise a numeric error code.
        Logger.logInfo(TAG, "Activating user");
        
        // A null or empty activation code returns 2 before the user is read.
        if (activationCode == null || activationCode.length() == 0) return 2;

        // An already activated user returns success without importing keys again, so repeated
        // calls change nothing.
        if (user.isActivated()) return 0;
        // Users that need online credentials cannot be activated here. 37 tells the caller to use
        // the callback variant.
        if (user.areOnlineCredentialsRequired()) {
            Logger.logError(TAG, "Call activate(PCUser, String, PCActivateCallback) for activation");
            return 37;
        }
        Logger.logInfo(TAG, "   encryptedKeyValue: " + ByteConverter.byteToHex(user.getCombinedKeyValue()));
        PCAbstractError error = user.importKeysWithPassword(user.getCombinedKeyValue(), activationCode);
        if ( error != null ) {
            Logger.logError(TAG, "   activation code incorrect");
            // An import error of type 5 is reported as 12. Any other type is passed through
            // unchanged.
            return error.getType() == 5 ? 12 : error.getType();
        } else {
            // The state changes only after the keys were imported with the code.
            user.activationState = PCUser.ActivationState.ACTIVATED;
        }
        return 0;
    }
    
    /**
     * Processes the activation code to unlock the user's keys. May either do an offline activation or an online one,
     * depending on the given user.
     * @param user to activate
     * @param activationCode is what SDK needs to get access to the keys
     * @param callback to trigger on activation outcome
     */
    public static void activate(@NonNull PCUser user, @NonNull String activationCode, @NonNull PCActivateCallback callback) {
        Logger.logInfo(TAG, "Activating user; with online check = " + user.areOnlineCredentialsRequired());
        // An already activated user gets success without any network request.
        if (user.isActivated()) {
            Logger.logWarning(TAG, "User has already been activated");
            PCSDK.runCallback(callback::success);
            return;
        }
        // Offline users go through the synchronous method, and a non-zero result is wrapped in a
        // PCError.
        if (!user.areOnlineCredentialsRequired()) {
            int code = activate(user, activationCode);
            if (code == 0) {
                PCSDK.runCallback(callback::success);
            } else {
                PCSDK.runCallback(() -> callback.error(new PCError(code)));
            }
            return;
        }
        // Online activation needs the credentials salt. Without it the call fails with 37 before
        // any request is sent.
        if (user.credentialsSalt == null) {
            Logger.logError(TAG, "Missing credentials salt for online activation");
            PCSDK.runCallback(() -> callback.error(new PCError(37)));
            return;
        }
        PCSDK.getInstance().interactionManager.activateUser(user, activationCode, new PCCredentialsCallback() {
            @Override
            public void success(String encryptedEncoded) {
                Logger.logInfo(TAG, "Encrypted key value: " + ByteConverter.byteToHex(user.getCombinedKeyValue()));
                // The value returned by the server, not the typed code, unlocks the combined key
                // value. The user becomes activated only if that import succeeds.
                PCError responseError = user.activate(user.getCombinedKeyValue(), encryptedEncoded);
                if (responseError != null) {
                    Logger.logError(TAG, "Activation code incorrect");
                    PCSDK.runCallback(() -> callback.error(responseError));
                } else {
                    user.activationState = PCUser.ActivationState.ACTIVATED;
                    Logger.logInfo(TAG, "Successfully activated user");
                    PCSDK.runCallback(callback::success);
                }
            }

            @Override
            public void error(PCAbstractError error) {
                PCSDK.runCallback(() -> callback.error(error));
            }

            @Override
            public void onTaskCreated(PCTask task) {
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }

            @Override
            public void onTaskCancelled() {
                PCSDK.runCallback(callback::onTaskCancelled);
            }
        });
    }

    //----------------- SUBMIT PASSWORD-------------------------------------------------------------------------------------------------
    // public methods

    /**
     * Checks the given password and keeps it in the key handle store if the password is correct.
     * @param user PCUser object
     * @param password PCUser key password. SDK needs password to manage keys.
     * @return int - error code.
     * @deprecated Use {@link #submitPassword(PCUser, String, PCSubmitPasswordCallback)} to handle online password check.
     * To check if the user is going to check password online, use {@link PCUser#areOnlineCredentialsRequired()}.
     */
    @Deprecated
    public static int submitPassword(@NonNull PCUser user, @NonNull String password) {
        Logger.logInfo(TAG,  "   --- submitPassword");
        // A null or empty password returns 4 before any key is touched.
        if ((password == null) || (password.length() == 0)) return 4;

        byte[] keyPass = password.getBytes(StandardCharsets.UTF_8);

        PCError err = verifyPassword( user, keyPass );
        // Password bytes are cached under the user's password handle only after verification
        // succeeded.
        if ( err == null ) KeyHandleStore.putKey(user.calculatePasswordHandle(), keyPass);
        return err == null ? 0 : err.getType();
    }

    /**
     * Checks provided password and stores it if the password is correct.
     * The password is checked online if the user requires online credentials.
     * @param user to check password for
     * @param password password or PIN code to check
     * @param callback with the outcome of password check:
     *                 {@link PCSubmitPasswordCallback#error(PCAbstractError)} for incorrect password and
     *                 {@link PCSubmitPasswordCallback#success()} for correct one.
     */
    public static void submitPassword(@NonNull PCUser user, @NonNull String password, @NonNull PCSubmitPasswordCallback callback) {
        Logger.logInfo(TAG, "Submitting password for " + user.name + "; online credentials required? " + user.areOnlineCredentialsRequired());
        // Offline users use the synchronous check, and a non-zero code is wrapped in a PCError.
        if (!user.areOnlineCredentialsRequired()) {
            int code = submitPassword(user, password);
            if (code == 0) {
                PCSDK.runCallback(callback::success);
            } else {
                PCSDK.runCallback(() -> callback.error(new PCError(code)));
            }
            return;
        }
        // An online check without a salt fails with 37 and sends no request.
        if (user.credentialsSalt == null) {
            Logger.logError(TAG, "Missing credentials salt for online password check");
            PCSDK.runCallback(() -> callback.error(new PCError(37)));
            return;
        }
        PCSDK.getInstance().interactionManager.checkCredentials(user, password, new PCCredentialsCallback() {
            @Override
            public void success(String encoded) {
                Logger.logInfo(TAG, "Successfully checked credentials online");
                // The base64 value returned by the server is verified as the key password. The
                // typed password is what gets cached on success.
                PCError error = verifyPassword(user, ByteConverter.base64ToByte(encoded));
                if (error == null) {
                    KeyHandleStore.putKey(user.calculatePasswordHandle(), password.getBytes(StandardCharsets.UTF_8));
                    PCSDK.runCallback(callback::success);
                } else {
                    PCSDK.runCallback(() -> callback.error(error));
                }
            }

            @Override
            public void error(PCAbstractError error) {
                PCSDK.runCallback(() -> callback.error(error));
            }
        });
    }

    //--------------------- ADD USER ---------------------------------------------------------------------------------------------------
    // public methods

    /**
     @param user PCUser object, that you want assign or reassign with new password or key name.
     @param keyName Name of the key.
     @param password The new password. It must follow the user's password policy.
      If this function is called to update the key name only, you can set password equal to null.
     @return int error code, 0 on success.
     */
    @Deprecated
    public static int store(@NonNull PCUser user, @Nullable String keyName, @Nullable String password) {
        Logger.logInfo(TAG,  "   --- store: keyName = " + keyName);

        // The policy is checked only when a password is given. A null password means only the key
        // name is updated.
        if ( password != null ) {
            if ( !PasswordPolicy.checkPasswordPolicy(password, user.getPasswordPolicy( )) ) return 17;
        }

        byte[] keyPass = password == null ? null : password.getBytes(StandardCharsets.UTF_8);
        PCError err = storeUserRecord( user,keyName, keyPass );
        // The password is cached only after the record was stored, so a failed store leaves the
        // handle store unchanged.
        if ( err == null && keyPass != null) {
            KeyHandleStore.putKey(user.calculatePasswordHandle(), keyPass );
        }
        return err == null ? 0 : err.getType();
    }

    /**
     * @param user user to register a password for
     * @param keyName as in {@link #store(PCUser, String, String)}
     * @param password as in {@link #store(PCUser, String, String)}. Set online if the user requires online credentials.
     * @param callback with the outcome of password setting with either callback on success or callback on error:
     *                 {@link PCStoreCallback#error(PCAbstractError)}
     */
    public static void store(@NonNull PCUser user, @Nullable String keyName, @Nullable String password, @NonNull PCStoreCallback callback) {
        // A null or empty password, or a user without online credentials, goes through the
        // synchronous store.
        if (password == null || password.isEmpty() || !user.areOnlineCredentialsRequired()) {
            int code = store(user, keyName, password);
            if (code == 0) {
                PCSDK.runCallback(() -> PCSDK.runCallback(callback::success));
            } else {
                PCSDK.runCallback(() -> callback.error(new PCError(code)));
            }
            return;
        }
        Logger.logInfo(TAG, "Setting a new password online");
        
        // Setting a password online requires a user that is ready to sign; otherwise the error is
        // 13.
        if (!user.isReadyToSign()) {
            PCSDK.runCallback(() -> callback.error(new PCError(13)));
            return;
        }
        // The policy is checked locally, so a weak password fails with 17 before any request.
        if (!PasswordPolicy.checkPasswordPolicy(password, user.getPasswordPolicy())) {
            PCSDK.runCallback(() -> callback.error(new PCError(17)));
            return;
        }
        // The flow continues in SaltCallback: fetch the salt, then set the credentials on the
        // server.
        PCSDK.getInstance().interactionManager.getCredentialsSalt(user, new SaltCallback(user, password, keyName, callback));
    }

    //--------------------------- REGISTER ---------------------------------------------------------------------------------------------
    // public methods

    /**
     * Registers the user on the server.
     * @param user user to register
     * @param pushID Push token received from the push service
     * @param callback Results in callback.
     */
    public static void register( @NonNull PCUser user, @Nullable String pushID, @NonNull PCNetCallback callback ) {
        register(user, pushID, null, callback);
    }

    /**
     * Registers the user on the server.
     * @param user user to register
     * @param pushID Push token received from the push service
     * @param pushServiceType Push notification service type used to obtain the push token
     * @param callback Results in callback.
     */
    public static void register(@NonNull PCUser user, @Nullable String pushID, @Nullable PCPushServiceType pushServiceType,
                                @NonNull PCNetCallback callback) {
        Logger.logInfo(TAG, "   --- register");
        // Without a network connection, PCNetError(1) is returned and nothing is sent.
        if ( !Utilities.isNetworkAvailable(PCSDK.getContext()) ) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(1)));
            return;
        }
        PCSDK.getInstance().interactionManager.registerPush(user, pushID, pushServiceType, callback);
    }

    /**
     * Register public key on server using request id and signature calculated with private key.
     *
     * @param user {@link PCUser} to register public key for
     * @param pushID Push token received from the push service
     * @param pushServiceType Push notification service type used to obtain the push token
     * @param keysProcessor keys processor that will sign request id
     * @param callback callback that will receive callback on different stages of registration process
     */
    public static void register(@NonNull PCUser user, @Nullable String pushID, @Nullable PCPushServiceType pushServiceType,
                                @NonNull PCKeysProcessor keysProcessor, @NonNull PCRegisterCallback callback) {
        Logger.logInfo(TAG, "   --- register");
        // Same network precondition as the push-only registration.
        if ( !Utilities.isNetworkAvailable(PCSDK.getContext()) ) {
            PCSDK.runCallback(() -> callback.error(new PCNetError(1)));
            return;
        }
        PCSDK.getInstance().interactionManager.registerPushWithKeys(user, pushID, pushServiceType, keysProcessor, callback);
    }

    //--------------------------- RENEW ----------------------------------------------------------------------------------------------
    // public methods

    /**
     * Renews the user's keys with the regular keys processor.
     * @param user An active user to renew
     * @param callback receives a renewed user or an error
     */
    public static void renew(PCUser user, PCRenewCallback callback) {
        renew(user, PCRegularKeysProcessor.getInstance(), callback);
    }

    /**
     * Renews the user's keys: gets a challenge from the server, signs it with the current keys, sends the result to the server
     * and activates the renewed user.
     *
     * @param user An active user to renew
     * @param keysProcessor keys processor which will sign challenge and generate new key pairs
     * @param callback receives a renewed user or an error
     */
    public static void renew(@NonNull PCUser user, @NonNull PCKeysProcessor keysProcessor, @NonNull PCRenewCallback callback ) {
        Logger.logInfo(TAG, " -- renew() for " + user);
        Logger.logInfo(TAG, " -- STEP 1. Getting challenge...");
        // Renew chain: RenewChallengeHandler, then RenewRequestCallback, then RenewSubmitCallback,
        // then ActivateCallback, and finally a store callback that reports to the caller.
        PCSDK.getInstance().interactionManager.renewChallenge(user, new RenewChallengeHandler(callback, keysProcessor, user));
    }

    /**
     * Register template for extended authentication
     * @param user which profile will used on server
     * @param extAuth contains template Id/name and media data
     * @param callback results will return here
     */
    public static void registerExtAuthTemplate(PCUser user, PCExtendedAuth extAuth, PCNetCallback callback) {
        Logger.logInfo(TAG, "   --- registerExtAuthTemplate");
        PCSDK.getInstance().interactionManager.registerExtAuthTemplate(user, extAuth, callback);
    }

    /**
     * Get certificate information
     *
     * @param user which profile will used on server
     * @param callback results will return here
     */
    public static void getCertificateInfo(PCUser user, PCGetCertificateInfoCallback callback) {
        Logger.logInfo(TAG, "   --- getCertificateInfo");
        PCSDK.getInstance().interactionManager.getCertificateInfo(user, callback);
    }


    //----------------------
    //------- Storage
    //----------------------

    /**
     * This function will search keys by given identifier
     * @param userId String containing keys identifier, compared ignoring case.
     * @return Object that was found or null
     */
    public static PCUser getById( String userId ) {
        // A null id returns null. Otherwise the first stored user whose id matches, ignoring case,
        // is returned.
        if ( userId == null ) return null;
        List<PCUser> records = listStorage();
        for( PCUser user:records ) {
            if ( userId.equalsIgnoreCase( user.getUserId() ) ) return user;
        }

        return null;
    }

    /**
     * Lists all stored users.
     * @return List of stored users.
     */
    public static List<PCUser> listStorage( ) {
        return PCSDK.getInstance().storageManager.listUsers();
    }

    /**
     * Delete a user record from the list of users. This function deletes also all user keys and other
     * user data.
     * @param user the object that have to be removed
     * @return true if the record was deleted from the internal storage.
     */
    public static boolean delete( @NonNull PCUser user ) {
        // Storage is deleted first, then every in-memory field is cleared, even if the deletion
        // failed. The return value reflects only the storage deletion.
        PCSDK.getInstance().interactionManager.removeApiVersion( user );
        boolean result = PCSDK.getInstance().storageManager.deleteRecord(user.getStorageId());

        user.clearKeyPair( PCUser.KeyPairType.SIGNATURE );
        user.clearKeyPair( PCUser.KeyPairType.AUTO_SIGNATURE );
        user.reset( );
        user.userId = null;
        user.systemId = null;
        user.systemName = null;
        user.expirationDate = null;
        user.pcExternalUrl = null;
        user.flags = 0;
        user.storageId = null;
        user.keyVersion = 0;
        user.apiVersion = 0;
        user.keyState = null;
        user.kAuthChanged = false;
        user.name = null;
        user.suggestedUserName = null;
        user.activationState = null;

        user.legacyHmacKey = null;

        user.kAuth = null;
        user.encryptingAlgorithm = null;
        user.isFingerPrintSet = false;
        user.hmacChecksum = null;
        user.ecdsaChecksum = null;
        user.autoSignChecksum = null;
        user.handleSeed = null;
        user.registeredPushToken = null;
        user.registeredPushServiceType = null;
        user.extAuthAvailableMethods = null;
        user.codeExpirationIntervals = null;
        user.credentialsSalt = null;

        return result;
    }


    //**************************************************** PRIVATE SECTION ************************************************************
    //-------------------------------- LOCALS & CONSTS ----------------------------------------------------------------------------

    //..................
    //.. Internal DTOs
    /**
     * Source type of user data to import.
     */
    enum ImportSource {
        qrValue, jsonV3, xml, storage;

        public UserImporter createImporter() {
            switch (this) {
                case qrValue:   return new TextUserImporter();
                case jsonV3:    return new JsonV3UserImporter();
                case xml:       return new XmlUserImporter();
                case storage:   return new JsonUserImporter();
            }

            // All current constants return above, so this is reached only for a constant that has
            // no case.
            return null;
        }
    }

    //-------------------------------- HELPERS ------------------------------------------------------------------------------------
    protected static void freeAllKeysHandles() {
        Logger.logInfo(TAG, "   --- freeAllKeysHandles");
        for (PCUser record:listStorage()) {
            record.reset( );
        }
    }

    protected static ImportSource detectImportSource( String userData ) {
        Logger.logDebug(TAG, "source user data: "+userData);
        if ( userData == null || userData.isEmpty() ) return null;

        // Text wrapped in braces is JSON. It counts as a storage record if the KEY_NAME field key
        // appears anywhere in the text, otherwise as v3 JSON.
        if ( userData.startsWith("{") && userData.endsWith("}") ) {
            if (userData.contains(StorageManager.RecordField.KEY_NAME.getKey())) return ImportSource.storage;
            return ImportSource.jsonV3;
        }
        if ( userData.startsWith("<") && userData.endsWith(">") ) return ImportSource.xml;

        // split always yields at least one element. The text counts as a QR value when its first
        // line is exactly 3 characters: "abc\n..." matches, "abcd\n..." gives null.
        if (userData.split("\n", 7).length > 0 && userData.split("\n", 7)[0].length() == 3) return ImportSource.qrValue;

        return null;
    }

    //--------------------------------- User store ------------------------------------------------------------------------------------------
    // private

    //--------------------- ADD USER ---------------------------------------------------------------------------------------------------
    // private methods

    static PCError storeUserRecord(PCUser user, String name, byte[] password) {
        // A non-empty storage id means the record exists, so it is updated instead of created.
        if (user.storageId != null && !user.storageId.isEmpty() ) {
            Logger.logInfo(TAG, "   --- update");
            if ( name != null && !name.isEmpty() ) {
                // Name uniqueness is checked only when the name differs from the current one,
                // ignoring case. A duplicate gives 8.
                if ( !user.getName().equalsIgnoreCase(name) ) {
                    if ( PCSDK.getInstance().storageManager.hasUserName( name ) ) return new PCError( 8 );
                }
                user.name = name;
            }
            if ( password != null && password.length > 0 ) {
                // Changing the password re-exports the keys. The PasswordChanged event is
                // fire-and-forget: its outcome is only logged and does not affect the result.
                PCError err = user.changePassword( password );
                if ( err != null ) return err;

                PCSDK.getInstance().interactionManager.sendEvent(user, new PCEvent(PCEvent.Type.PasswordChanged), new PCGeneralCallback() {
                    @Override
                    public void success() {
                        Logger.logDebug(TAG, "The event about password change is registered successfully");
                    }

                    @Override
                    public void error(PCError requestError, PCNetError netError) {
                        Logger.logError(TAG, "Cannot register event about password change: " +
                                (requestError != null ? requestError.getMessage() : "unknown reason"));
                    }
                });
            }

            // The record is written even when only the name changed. A non-zero storage code
            // becomes a PCError.
            int res = updateUser( user );
            Logger.logInfo(TAG, "   updated with result: "+res);

            return res == 0 ? null : new PCError( res );
        }

        Logger.logInfo(TAG, "   - create new record");
        // A new record needs a password (else 4) and then a name (else 3), checked in that order.
        // A duplicate name gives 8.
        if ( password == null || password.length == 0 ) return new PCError( 4 );
        if ( name == null || name.length() == 0 ) return new PCError( 3 );

        StorageManager sm = PCSDK.getInstance().storageManager;
        if ( sm.hasUserName( name ) ) return new PCError( 8 );

        Logger.logInfo(TAG, "   Key to store has been checked successfully");

        // Keys are re-encrypted with the new password before anything is written, so a failure
        // leaves storage untouched.
        PCError err = user.changePassword( password );
        if ( err != null ) return err;

        Logger.logInfo(TAG, "   keys exported with a new password successfully");

        int res = sm.storeRecord( user, name );
        Logger.logInfo(TAG, "   stored with result " + res);
        return res == 0 ? null : new PCError( res );
    }

    //--------------------------- SUBMIT PASSWORD --------------------------------------------------------------------------------------
    //private methods

    private static PCError verifyPassword(PCUser user, byte[] keyPass) {
        // The wait cannot be interrupted. The release in finally returns the permit on every
        // return and on exceptions.
        credentialsLock.acquireUninterruptibly(  );
        try {
            byte[] decodedHmac = user.getKeyCipher( ).unwrap(user.getEncryptedHmacKey());
            byte[] decodedAuth = user.getKeyCipher( ).unwrap(user.kAuth);

            // The checksum over the unwrapped HMAC and auth keys is checked before the password. A
            // mismatch gives 16 and sends no event.
            boolean checksumsMatch = user.verifyChecksum(user.hmacChecksum, user.concatKeys(decodedHmac, decodedAuth));
            if (!checksumsMatch) {
                Logger.logError(TAG, "Checksums do not match");
                return new PCError(16);
            }
            // A wrong password sends a PasswordIncorrect event and returns the import error. The
            // event outcome is only logged.
            PCError keysError = user.importKeys(decodedHmac, keyPass);
            if (keysError != null) {
                Logger.logInfo(TAG, "Password is invalid. Sending event to server");
                PCSDK.getInstance().interactionManager.sendEvent(user, new PCEvent(PCEvent.Type.PasswordIncorrect), new PCGeneralCallback() {
                    @Override
                    public void success() {
                        Logger.logDebug(TAG, "The event about submitting wrong password is registered successfully");
                    }

                    @Override
                    public void error(PCError requestError, PCNetError netError) {
                        Logger.logError(TAG, "Cannot register event about submitting wrong password: " +
                                (requestError != null ? requestError.getMessage() : netError.getMessage()));
                    }
                });
                return keysError;
            }
            Logger.logInfo(TAG, "Password is valid, saving to handles table");
            PCSDK.getInstance().interactionManager.sendEvent(user, new PCEvent(PCEvent.Type.PasswordCorrect), new PCGeneralCallback() {
                @Override
                public void success() {
                    Logger.logDebug(TAG, "The event about submitting correct password is registered successfully");
                }

                @Override
                public void error(PCError requestError, PCNetError netError) {
                    Logger.logError(TAG, "Cannot register event about submitting correct password: " +
                            (requestError != null ? requestError.getMessage() : netError.getMessage()));
                }
            });
            return null;
        } finally {
            credentialsLock.release();
        }
    }

    //--------------------------------  GENERATE TRANSACTION CODE -------------------------------------------------------------------------
    // private methods

    protected static CryptoHelper.CryptographyOperationResult generateTransactionCode(PCUser user, String transactionId, long time) {
        // Time is divided by the auth code expiration interval before signing. With a whole-number
        // interval of 30, times 90 to 119 all give 3, so they produce the same code.
        byte[] transactionIdString = TlvEncoder.buildTransactionIdData(transactionId, time / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH));
        return user.generateConfirmationCode(2, new PCPlainDataProvider(transactionIdString));
    }

    //------------------- DECLINE --- DECLINE --- DECLINE --- DECLINE --- DECLINE --- DECLINE --- DECLINE --- DECLINE --- DECLINE -----
    // private

    protected static CryptoHelper.CryptographyOperationResult signTransactionDecline(PCUser user, PCTransaction transaction, String declineReason, long timestamp, byte[] auth) {
        TransactionDataProvider dataProvider = transaction.createDeclineDataProvider(declineReason);
        dataProvider.user = user;
        dataProvider.timestamp = timestamp;

        // When auth bytes are supplied, the code is calculated from them directly rather than with
        // the user's stored keys.
        return auth == null ? user.generateConfirmationCode(1, dataProvider ) :
                user.getCryptoHelper().calculateConfirmationCode( auth, dataProvider );
    }

    //--------------------------------- GENERATE FINGERPRINT CODE -------------------------------------------------------------------
    //private

    protected static CryptoHelper.CryptographyOperationResult generateFingerprintCode(PCUser user, long timestamp) {
        // Same time division as for transaction codes, applied to the device fingerprint.
        byte[] s = TlvEncoder.buildAuthorizationData(user, getFingerPrint(), timestamp / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH));
        return user.generateConfirmationCode(2, new PCPlainDataProvider(s));
    }

    //--------------------------------- GENERATE PUSH REQUEST CODES -------------------------------------------------------------------

    protected static CryptoHelper.CryptographyOperationResult generateKeyCode(PCUser user, String publicKey, long timestamp) {
        byte[] s = TlvEncoder.buildRenewRegisterData(user, publicKey, timestamp / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH));
        return user.generateConfirmationCode(2, new PCPlainDataProvider(s));
    }

    protected static CryptoHelper.CryptographyOperationResult generateStatusCode(PCUser user, String transactionStatus, long timestamp) {
        byte[] s = TlvEncoder.buildOperationStatusData(user, transactionStatus, timestamp / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH));
        return user.generateConfirmationCode(2, new PCPlainDataProvider(s));
    }

    protected static CryptoHelper.CryptographyOperationResult generatePushCode(PCUser user, PCPushServiceType pushServiceType, String pushId, long timestamp) {
        byte[] s = TlvEncoder.buildPushRegistrationData(user, pushServiceType, pushId, timestamp / user.getCodeExpirationInterval(PCUser.PCCodeType.PC_CODE_TYPE_AUTH));
        return user.generateConfirmationCode(2, new PCPlainDataProvider(s));
    }

    //------------------- SIGN --- SIGN --- SIGN --- SIGN --- SIGN --- SIGN --- SIGN --- SIGN --- SIGN --- SIGN --- SIGN --- SIGN -----
    // private

    protected static CryptoHelper.CryptographyOperationResult signTransaction(PCUser user, PCTransaction transaction, long timestamp, byte[] auth) {
        TransactionDataProvider dataProvider = transaction.getDataForConfirmation();
        dataProvider.user = user;
        dataProvider.timestamp = timestamp;

        // Same choice as for declines: the given auth bytes if present, otherwise the user's keys.
        return auth == null ? user.generateConfirmationCode(1, dataProvider ) :
                user.getCryptoHelper().calculateConfirmationCode( auth, dataProvider );
    }

    protected static CryptoHelper.CryptographyOperationResult signData(PCUser user, byte[] data) {
        return user.generateConfirmationCode(2, new PCPlainDataProvider( data ) );
    }

    //--------------------------------- helpers ---------------------------------------------------------------------------------------------
    // private

    protected static int updateUser( PCUser user  ) {
        Logger.logInfo(TAG,  "   --- update");
        return PCSDK.getInstance().storageManager.updateRecord( user );
    }

    /**
     * Calculates the device fingerprint.
     * @return hex-encoded fingerprint, or an empty string if the storage manager is not available
     */
    public static String getFingerPrint() {
        String fingerPrint = "";
        int fpLength = SdkHelper.defaultTotpLength;

        // Without a storage manager the fingerprint is the empty string, and no hash is computed.
        if(PCSDK.getInstance().storageManager == null) {
            return fingerPrint;
        }

        // Any version other than 3 hashes build properties plus the stored fingerprint value.
        // Version 3 hashes the app signature hash plus ANDROID_ID and uses the stored fingerprint
        // length.
        if( PCSDK.getInstance().storageManager.getFingerprintVersion() != 3 ) {
                @SuppressLint({"HardwareIds", "MissingPermission"})
                StringBuilder builder = new StringBuilder()
                        .append(Build.BRAND).append("/")
                        .append(Build.DEVICE).append("/")
                        .append(Build.MODEL).append("/")
                        .append(Build.SERIAL).append("/")
                        .append(Build.HARDWARE);

                String finger = (PCSDK.getInstance().storageManager != null) ? PCSDK.getInstance().storageManager.getFingerprint() : "";
                builder.append(finger);

                fingerPrint = ByteConverter.byteToHex(WesternCryptoHelper.getInstance().generateHash(builder.toString()).result);
        }
        else {
            fpLength = PCSDK.getInstance().storageManager.getFingerprintLength();

            @SuppressLint("HardwareIds")
            StringBuilder builder = new StringBuilder()
                    .append(getAppSignatureHash())
                    .append(Settings.Secure.getString(PCSDK.getContext().getContentResolver(), Settings.Secure.ANDROID_ID));

            fingerPrint = ByteConverter.byteToHex(WesternCryptoHelper.getInstance().generateHash(builder.toString()).result);
        }

        // Only the last fpLength hex characters are kept; 0 keeps the whole hash. fpLength must
        // not exceed the hex length, or substring throws.
        if ( fpLength != 0 ) {
            fingerPrint = fingerPrint.substring( fingerPrint.length() - fpLength );
        }

        Logger.logInfo(TAG, "   --- Device fingerprint value is "+fingerPrint );
        return fingerPrint;
    }

    private static String getAppSignatureHash() {
        String signFp = "";
        try {
            PackageManager pm = PCSDK.getContext().getPackageManager();
            String packageName = PCSDK.getInstance().getContext().getPackageName();
            // From API 28 signing certificates are read through signingInfo. Older releases use
            // the signatures field.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES);

            Signature[] signatures = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;

            // Only the first signer is hashed. "SHA" selects SHA-1 in the JCA.
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                signFp = ByteConverter.byteToHex(md.digest());
            }
        } catch (Exception e) {
            // On any failure the result is the empty string, so the version 3 fingerprint then
            // depends on ANDROID_ID alone.
            Logger.logErrorWithThrowable(TAG, "Cannot generate fingerprint", e);
        }

        return signFp;
    }

    /**
     * Used to get scoring settings from the server
     *
     * @param user which has to contain token
     * @param callback which has to accept one argument - response if request was successful
     */
    public static void getScoringSettings(PCUser user, PCGetScoringSettingsCallback callback) {
        Logger.logInfo(TAG, "   --- getScoringSettings");
        PCSDK.getInstance().interactionManager.getScoringSettings(user, callback);
    }

    protected static void registerAutoSignPublicKey(PCUser user, PCRegisterCallback callback) {
        Logger.logInfo(TAG, "   --- registerAutoSignPublicKey");
        PCSDK.getInstance().interactionManager.registerAutoSignPublicKey(user, callback);
    }

    /*package protected*/
    static void replaceUserAfterRenew(PCUser oldUser, PCUser newUser, PCRenewRequest renewRequest, PCStoreCallback callback) {
        // Push registration, the fingerprint-set marker and the credentials salt carry over, so the renewed
        // user keeps them.
        newUser.registeredPushToken = oldUser.registeredPushToken;
        newUser.registeredPushServiceType = oldUser.registeredPushServiceType;
        newUser.isFingerPrintSet = oldUser.isFingerPrintSet;
        newUser.credentialsSalt = oldUser.credentialsSalt;
        newUser.publicKey = renewRequest.newPublicKey;
        newUser.signKeyAlias = renewRequest.newKeyAlias;

        if (renewRequest.newPrivateKey != null) {
            PCError err = newUser.exportEcdsaKey(renewRequest.newPrivateKey);
            if (err != null) {
                callback.error(err);
                return;
            }
            Logger.logInfo(TAG, "New private key is successfully exported with default password");
        }

        // The cached password and the name are read before delete, because delete clears the old
        // user's fields.
        byte[] plainPass = KeyHandleStore.getKeyBytes(oldUser.calculatePasswordHandle());
        String userName = oldUser.name;
        // A missing cached password fails with 6 before anything is deleted.
        if (plainPass == null) {
            Logger.logError(TAG, "Cannot re-export keys. Now old keys are deleted and new keys are broken");
            callback.error(new PCError(6));
            return;
        }
        // The old record must go first, because storing the new user under the same name would
        // fail with 8.
        if (!PCUsersManager.delete(oldUser)) {
            Logger.logError(TAG, "Failed to delete old user");
            callback.error(new PCError(6));
            return;
        }
        // The new user is stored with the old name and password. The caller's callback receives
        // that outcome.
        PCUsersManager.store(newUser, userName, new String(plainPass), callback);
    }

    public static void migrate (@NonNull String source, @NonNull String name, @NonNull String password,
                                @NonNull Certificate certificate, @NonNull PCMigrationCallback callback) {
        // Runs on a new thread. The callback is called directly on that thread, not through
        // PCSDK.runCallback.
        new Thread(() -> {
            PCUser user = importUser(source);
            if (user == null) {
                Logger.logError(TAG, "Failed to import user");
                callback.error(new PCError(28));
                return;
            }
            List<PCUser> keyList = listStorage();
            for (PCUser record : keyList) {
                // A stored user with the same user id or the same name, compared case-sensitively,
                // fails the migration with 8.
                if (record.userId.equals(user.userId) || record.name.equals(name)) {
                    Logger.logError(TAG, "Key with user id " + user.userId + " or name " + name + " already exists");
                    callback.error(new PCError(8));
                    return;
                }
            }
            if (!user.isActivated()) {
                int errorCode;
                // The migration password serves as the activation code for a user that is not yet
                // activated.
                if ((errorCode = activate(user, password)) != 0) {
                    Logger.logError(TAG, "Failed to decrypt the encrypted key data: error " + errorCode);
                    callback.error(new PCError(errorCode));
                    return;
                }
                Logger.logInfo(TAG, "Successfully decrypted the key data");
            }
            String PCSDK4SharedPrefsName = "com.safetech.paycontrol.sdk";
            String fingerprintVersionKey = "fingerprint_version";
            String fingerprintValueKey = "fingerprint_random";
            String keysSharedPrefsKey = "PayControlKeysList";
            SharedPreferences prefs = PCSDK.getContext().getSharedPreferences(PCSDK4SharedPrefsName, Context.MODE_PRIVATE);
            if (prefs == null) {
                Logger.logError(TAG, "Failed to obtain access to PCSDKv4 shared prefs");
                callback.error(new PCError(55));
                return;
            }
            // Fingerprint-bound keys must adopt the older SDK's fingerprint settings. This is
            // refused with 54 if another fingerprint key with its fingerprint set depends on the
            // current ones.
            if (user.isWithFingerPrint()) {
                Logger.logDebug(TAG, "Device fingerprint is required for the key");
                boolean useAnotherFingerprint = false;
                for (PCUser key : keyList) {
                    if (key.isWithFingerPrint() && key.isFingerPrintSet) {
                        useAnotherFingerprint = true;
                        break;
                    }
                }
                int pcsdk4fingerPrintVersion = prefs.getInt(fingerprintVersionKey, 0);
                // For another version, the version and random value are copied. For version 3,
                // only the length is reset to the default.
                if (pcsdk4fingerPrintVersion != 3) {
                    Logger.logWarning(TAG, "PCSDK 4 uses a different fingerprint version");
                    if (useAnotherFingerprint) {
                        Logger.logError(TAG, "Another version of device fingerprint is currently used and thus cannot be changed");
                        callback.error(new PCError(54));
                        return;
                    }
                    PCSDK.getInstance().storageManager.setFingerprintVersion(pcsdk4fingerPrintVersion);
                    String fingerPrint = prefs.getString(fingerprintValueKey, null);
                    if (fingerPrint ==  null) {
                        Logger.logError(TAG, "Could not find the old fingerprint value");
                        callback.error(new PCError(55));
                        return;
                    }
                    PCSDK.getInstance().storageManager.setFingerprintRandom(fingerPrint);
                } else {
                    Logger.logInfo(TAG, "PCSDK 4 uses same fingerprint version");
                    if (PCSDK.getInstance().storageManager.getFingerprintLength() !=
                            SdkHelper.defaultTotpLength) {
                        Logger.logWarning(TAG, "Current PCSDK uses a different fingerprint length");
                        if (useAnotherFingerprint) {
                            Logger.logError(TAG, "Another version of device fingerprint is currently used and thus cannot be changed");
                            callback.error(new PCError(54));
                            return;
                        }
                        PCSDK.getInstance().storageManager.setFingerprintLength(SdkHelper.defaultTotpLength);
                    }
                }
                // Marks the user as bound to the changed fingerprint settings, which blocks later
                // migrations from changing them.
                user.isFingerPrintSet = true;
            }
            Logger.logDebug(TAG, "Migrating key pair");
            byte[] legacyPrivateKey = null;
            byte[] publicKey = null;
            String signaturePrivateKeyChecksum = null;
            // A missing list defaults to "[]", so no entry matches and the migration fails with
            // 55.
            String keysJSONStr = prefs.getString(keysSharedPrefsKey, "[]");
            try {
                JSONArray keys = new JSONArray(keysJSONStr);
                for (int i = 0; i < keys.length(); i++) {
                    JSONObject key = keys.getJSONObject(i);
                    String keyUserId = key.getString("user_id");
                    if (user.userId.equals(keyUserId)) {
                        legacyPrivateKey = ByteConverter.hexStr2Bytes(key.getString("private_key"));
                        publicKey = ByteConverter.hexStr2Bytes(key.getString("public_key"));
                        // The checksum is stored as base64 but compared as hex.
                        signaturePrivateKeyChecksum = ByteConverter.byteToHex(ByteConverter.base64ToByte(key.getString("key_checksum_private_key")));
                        break;
                    }
                }
                if (legacyPrivateKey == null || publicKey == null || signaturePrivateKeyChecksum == null) {
                    Logger.logError(TAG, "The required data about key pair is not found in JSON");
                    callback.error(new PCError(55));
                    return;
                }
            } catch (Exception jsonError) {
                Logger.logErrorWithThrowable(TAG, "Failed to parse keys JSON", jsonError);
                callback.error(new PCError(55));
                return;
            }
            byte[] pkcs1PrivateKey = CryptoStoreUtils.decodeLegacy(legacyPrivateKey);
            // The decoded legacy key must match its stored checksum, otherwise the error is 16.
            if (pkcs1PrivateKey == null || !WesternCryptoHelper.getInstance().validateCheckSum(signaturePrivateKeyChecksum, pkcs1PrivateKey)) {
                Logger.logInfo(TAG, "Checksum for private key is invalid");
                callback.error(new PCError(16));
                return;
            }
            // The KEK is derived from the password with the user id bytes as the second input.
            CryptoHelper.KEKGenerationResult kekResult = WesternCryptoHelper.getInstance().generateKEKFromPassword(password.getBytes(StandardCharsets.UTF_8),
                    user.userId.getBytes());
            if (kekResult.key == null) {
                Logger.logError(TAG, "Failed to generate KEK: " + kekResult.error.getMessage());
                callback.error(kekResult.error);
                return;
            }
            CryptoHelper.CryptographyOperationResult decryptionResult = WesternCryptoHelper.getInstance().decryptWithKey(kekResult.key, pkcs1PrivateKey,
                    null, null);
            if (decryptionResult.error != null) {
                Logger.logError(TAG, "Failed to decrypt key with the password: " + decryptionResult.error.getMessage());
                callback.error(decryptionResult.error);
                return;
            }
            // The export result holds either raw private key bytes, which are re-exported for the
            // user, or a key store alias.
            CryptoHelper.KeyPairGenerationResult exportResult = WesternCryptoHelper.getInstance().exportKeyPair(decryptionResult.result,
                    certificate);
            if (exportResult.error != null) {
                Logger.logError(TAG, "Failed to export key pair: " + exportResult.error.getMessage());
                callback.error(exportResult.error);
                return;
            }
            user.hasSignaturePair = true; // Has a private key
            user.publicKey = exportResult.publicKey;
            if (exportResult.privateKey != null) {
                user.signKeyAlias = null;
                PCError err = user.exportEcdsaKey(exportResult.privateKey);
                if (err != null) {
                    Logger.logError(TAG, "Failed to export private key: " + err.getMessage());
                    callback.error(err);
                    return;
                }
            } else {
                user.signKeyAlias = exportResult.keyAlias;
                user.legacyPrivateKey = null;
            }
            Logger.logInfo(TAG, "Successfully exported key pair");
            int error;
            // On a store failure the key fields are cleared, and the alias is passed to
            // deleteKey. A non-null result from that call is only logged.
            if ((error = store(user, name, password)) != 0) {
                Logger.logError(TAG, "Failed to store user: " + error);
                user.legacyPrivateKey = null;
                user.publicKey = null;
                if (user.signKeyAlias != null) {
                    PCError err = WesternCryptoHelper.getInstance().deleteKey(user.signKeyAlias);
                    if (err != null) {
                        Logger.logError(TAG, "Failed to delete key from key store: " + err.getMessage());
                    }
                }
                callback.error(new PCError(error));
                return;
            }
            callback.success(user);
        }).start();
    }
    /**
     * Returns null when the format is not recognised. Otherwise the parser's result is returned as
     * is.
     */
    public static PCUser importUser(String source) {
        ImportSource importSource = detectImportSource( source );
        Logger.logVerbose(TAG, "source type defined as " + importSource);
        if ( importSource != null ) {
            return importSource.createImporter().parseUser( source );
        }

        Logger.logError(TAG, "importUser is going to return null");
        return null;
    }
}

/*
 * Creates and restores user backups built around a random codeword. createBackupData checks the
 * user, registers the codeword with the server as an extended auth template, then encrypts it with
 * a key derived from the backup password and returns a PCUserBackupData. restoreBackup reverses
 * those steps: it derives the same key from the password, decrypts the codeword and hands it to
 * restoreWithAuth. RestoreActivationCallback and UserActivationCallback then chain the restore to
 * an activation before the caller hears back. Every result reaches the caller through PCSDK
 * callback dispatch.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRestoreCallback;
import tech.brisavik.sdk.v5.utils.PCUserBackupCallback;

public class PCUserRestore {

    /**
     * The three checks run in order, and the first one that fails decides the error code. Remote
     * update must be enabled, the password must pass KeyAliasConstants.isValidPassword with mode
     * 1, and the user must list PC_CODEWORD among its extended auth methods. Each failure reports
     * a PCError with a null network error and returns before any network call.
     */
    public static void createBackupData(@NonNull PCUser user, @NonNull String backupPassword, @NonNull PCUserBackupCallback userBackupCallback) {
        if (!user.isRemoteUpdateEnabled()) {
            PCSDK.runOnCallbackThread(() -> userBackupCallback.error(new PCError(34), null));
            return;
        }

        if (!KeyAliasConstants.isValidPassword(backupPassword, 1)) {
            PCSDK.runOnCallbackThread(() -> userBackupCallback.error(new PCError(17), null));
            return;
        }

        if (!Arrays.asList(user.extendedAuthMethods).contains(PCUser.ExtendedAuthMethods.PC_CODEWORD)) {
            PCSDK.runOnCallbackThread(() -> userBackupCallback.error(new PCError(18), null));
            return;
        }

        // A random codeword is registered as an extended auth template and stored encrypted in the backup
        String codeword = FingerprintConfig.generateRandomString(64);
        ExtendedAuthTemplate extendedAuth = (ExtendedAuthTemplate) PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_CODEWORD, codeword);
        // The backup object is built only after the server accepts the codeword template. A
        // network failure goes to error(null, netError), and no backup data is produced.
        PCUsersManager.registerExtAuthTemplate(user, extendedAuth, new PCNetCallback() {
            @Override
            public void success() {
                PCUserBackupData userBackupData = new PCUserBackupData();
                userBackupData.userId = user.userId;
                userBackupData.systemId = user.systemId;
                userBackupData.externalUrl = user.externalUrl;
                userBackupData.appId = user.appId;
                userBackupData.cryptoType = user.cryptoType;
                userBackupData.apiVersion = user.apiVersion;
                // A fresh 16-byte random IV is made for each backup and stored in it, because
                // restoreBackup passes the same IV (getIV) to decryptData.
                userBackupData.iv = new byte[16];
                new SecureRandom().nextBytes(userBackupData.iv);

                // The KEK comes from the UTF-8 password bytes plus the userId bytes. restoreBackup
                // derives it from the same pair, so the same password and userId are needed to
                // recover the codeword.
                CryptoHelper.KEKGenerationResult kekGenerationResult = user.getCryptoHelper().generateKEKFromPassword(backupPassword.getBytes(StandardCharsets.UTF_8), user.userId.getBytes());
                if (kekGenerationResult.error != null) {
                    Logger.warn("PCUserRestore", "Failed to generate KEK");
                    PCSDK.runOnCallbackThread(() -> userBackupCallback.error(kekGenerationResult.error, null));
                    return;
                }
                CryptoHelper.CryptographyOperationResult encryptResult = user.getCryptoHelper().encryptData(kekGenerationResult.key, codeword.getBytes(), userBackupData.iv);
                if (encryptResult.error != null) {
                    Logger.warn("PCUserRestore", "Failed to encrypt codeword: " + encryptResult.error);
                    PCSDK.runOnCallbackThread(() -> userBackupCallback.error(encryptResult.error, null));
                    return;
                }
                byte[] encryptedCodeword = encryptResult.result;
                // The encrypt result can carry neither an error nor a result, so a null result is
                // handled as its own failure.
                if (encryptedCodeword == null) {
                    PCSDK.runOnCallbackThread(() -> userBackupCallback.error(new PCError(7), null));
                    return;
                }
                userBackupData.encodedCodeword = ByteConverter.byteToBase64String(encryptedCodeword);
                userBackupData.timestamp = PCSDK.getInstance().getRealTime();
                userBackupData.deviceId = PCSDK.getInstance().deviceInfo.getDeviceId();
                PCSDK.runOnCallbackThread(() -> userBackupCallback.success(userBackupData));
            }

            @Override
            public void error(PCNetError netErrorResult) {
                PCSDK.runOnCallbackThread(() -> userBackupCallback.error(null, netErrorResult));
            }
        });
    }

    /**
     * These checks cover a missing password and a backup that lacks userId, systemId, externalUrl
     * or the encoded codeword. Each reports its PCError before any key derivation starts.
     */
    public static void restoreBackup(@NonNull PCUserBackupData userBackupData, @NonNull String password, @NonNull PCRestoreCallback callback) {
        if (password == null || password.isEmpty()) {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(4), null));
            return;
        }
        if (userBackupData.getUserId() == null || userBackupData.getSystemId() == null || userBackupData.getExternalUrl() == null
                || userBackupData.getEncodedCodeword() == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(33), null));
            return;
        }
        CryptoHelper cryptoHelper;
        // The helper is chosen from the stored apiVersion and cryptoType, and decryption can only
        // succeed if this choice matches the helper the user had at backup time. For example,
        // apiVersion 5 with cryptoType 1 still gives WesternCryptoHelper, while apiVersion 6 with
        // cryptoType 1 gives GostCryptoHelper.
        if (userBackupData.apiVersion < 6) {
            cryptoHelper = WesternCryptoHelper.getInstance();
        } else {
            cryptoHelper = userBackupData.cryptoType == 1 ? GostCryptoHelper.getInstance() : WesternCryptoHelperV6.getInstance();
        }

        CryptoHelper.KEKGenerationResult kekGenerationResult = cryptoHelper.generateKEKFromPassword(password.getBytes(StandardCharsets.UTF_8), userBackupData.getUserId().getBytes(StandardCharsets.UTF_8));
        if (kekGenerationResult.error != null) {
            PCSDK.runOnCallbackThread(() -> callback.error(kekGenerationResult.error, null));
            return;
        }
        byte[] encryptedCodeword = ByteConverter.base64ToByte(userBackupData.getEncodedCodeword());
        CryptoHelper.CryptographyOperationResult decryptResult = cryptoHelper.decryptData(kekGenerationResult.key, encryptedCodeword, userBackupData.getIV());
        if (decryptResult.error != null) {
            Logger.warn("PCUserRestore", "Failed to decrypt codeword: " + decryptResult.error);
            PCSDK.runOnCallbackThread(() -> callback.error(decryptResult.error, null));
            return;
        }

        byte[] codeword = decryptResult.result;
        if (codeword == null) {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(7), null));
            return;
        }

        // The decrypted bytes become the codeword string again, wrapped as a PC_CODEWORD extended
        // auth in the same way createBackupData built its template.
        PCExtendedAuth extendedAuth = (ExtendedAuthTemplate) PCExtendedAuth.getPCExtendedAuth(PCUser.ExtendedAuthMethods.PC_CODEWORD, new String(codeword));
        restoreWithAuth(userBackupData, extendedAuth, callback);
    }

    private static void restoreWithAuth(PCUserBackupData userBackupData, PCExtendedAuth extendedAuth, PCRestoreCallback callback) {
        // RestoreActivationCallback wraps the caller's callback, so a successful server restore is
        // followed by activation before the caller receives success.
        PCSDK.getInstance().eventSender.restoreUser(userBackupData, extendedAuth, new RestoreActivationCallback(callback));
    }

}

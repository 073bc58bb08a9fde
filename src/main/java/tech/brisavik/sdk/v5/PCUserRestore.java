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

/**
 * Holds the methods to create a backup data necessary for the restoring process, and the restoring
 * process itself
 */
public class PCUserRestore {

    /**
     * Creates a user backup data, so a user can be restored later on another device. If it's not possible to create
     * backup data then returns an error. A new random codeword is registered on the backend as a codeword extended
     * authentication template, and the backup data holds this codeword encrypted with the password.
     *
     * @param user - PCUser instance for which to create a backup data
     * @param password - password which will protect the user codeword
     * @param callback - callback which will return a valid backup data (or error) when available
     */
    public static void createBackupData(@NonNull PCUser user, @NonNull String password, @NonNull PCUserBackupCallback callback) {

        // first check whether the remote update is enabled
        if (!user.isRemoteUpdateEnabled()) {
            // The checks run in this order and the first one that fails reports its own error.
            // Nothing is sent to the backend until all of them pass.
            PCSDK.runCallback(() -> callback.error(new PCError(34), null));
            return;
        }

        // then check the password policy
        if (!PasswordPolicy.checkPasswordPolicy(password, 1))
        {
            PCSDK.runCallback(() -> callback.error(new PCError(17), null));
            return;
        }

        // then check the only supported extended auth method
        PCUser.ExtendedAuthMethods extAuthCodeword = PCUser.ExtendedAuthMethods.PC_CODEWORD;
        // extAuthAvailableMethods must not be null here, since Arrays.asList throws
        // NullPointerException on a null array.
        if (!Arrays.asList(user.extAuthAvailableMethods).contains(extAuthCodeword))
        {
            PCSDK.runCallback(() -> callback.error(new PCError(18), null));
            return;
        }

        // generate a new codeword
        String codeword =  SdkHelper.generateRandomString(64);
        // The codeword is encrypted only after the backend accepts it, so a failed registration
        // produces no backup.
        CodewordExtendedAuth extAuth = (CodewordExtendedAuth) PCExtendedAuth.getPCExtendedAuth(extAuthCodeword, codeword);

        // register that codeword in the backend - so now we can use it on any other device
        PCUsersManager.registerExtAuthTemplate(user, extAuth, new PCNetCallback() {
            @Override
            public void success() {
                PCUserBackupData backupData = new PCUserBackupData();
                backupData.userId = user.userId;
                backupData.systemId = user.systemId;
                backupData.externalUrl = user.pcExternalUrl;
                backupData.userName = user.name;
                backupData.type = user.type;
                backupData.keyVersion = user.keyVersion;
                // A fresh random 16-byte IV is made for each backup. It is stored in the backup
                // because restoreBackup needs the same IV to decrypt.
                backupData.iv = new byte[16];
                new SecureRandom().nextBytes(backupData.iv);

                // derive the key from the password with the user id as a salt
                CryptoHelper.KEKGenerationResult genResult = user.getCryptoHelper().generateKEKFromPassword(
                        password.getBytes(StandardCharsets.UTF_8),
                        user.userId.getBytes()
                );
                if (genResult.error != null) {
                    Logger.logError("PCUserRestore", "Failed to generate KEK");
                    PCSDK.runCallback(() -> callback.error(genResult.error,null));
                    return;
                }

                CryptoHelper.CryptographyOperationResult result = user.getCryptoHelper().encryptData(genResult.key, codeword.getBytes(), backupData.iv);

                if (result.error != null) {
                    Logger.logError("PCUserRestore", "Failed to encrypt codeword: " + result.error);
                    PCSDK.runCallback(() -> callback.error(result.error, null));
                    return;
                }
                // A result with neither an error nor bytes is still reported as a failure rather
                // than yielding an empty codeword.
                if (result.result == null) {
                    PCSDK.runCallback(() -> callback.error(new PCError(7), null));
                    return;
                }

                // Base64Encode it
                backupData.encodedCodeword = ByteConverter.byteToBase64String(result.result);
                PCSDK.getInstance();
                backupData.creationTimeMillis = PCSDK.getRealTime();
                backupData.deviceName = PCSDK.getInstance().deviceInfo.getModel();

                PCSDK.runCallback(() -> callback.success(backupData));
            }

            @Override
            public void error(PCNetError error) {
                // Network failures from registration go in the second argument, with the PCError
                // slot left null.
                PCSDK.runCallback(() -> callback.error(null, error));
            }
        });
    }

    /**
     * Restores a user on this device using backup data and a password used to protect the codeword
     *
     * @param backupData - data necessary for restoring a user
     * @param password - password used to protect the codeword
     * @param callback - callback that is called whenever the operation is finished
     */
    public static void restoreBackup(@NonNull PCUserBackupData backupData, @NonNull String password, @NonNull PCRestoreCallback callback) {
        // @NonNull is only an annotation, so null is still checked at run time, and an empty
        // password is rejected the same way.
        if (password == null || password.isEmpty()) {
            PCSDK.runCallback(() -> callback.error(new PCError(4), null));
            return;
        }
        // Only these four fields are required; a missing user name or device name does not stop
        // the restore.
        if (backupData.getUserId() == null
                || backupData.getSystemId() == null
                || backupData.getExternalUrl() == null
                || backupData.getEncodedCodeword() == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(33), null));
            return;
        }

        CryptoHelper crHelper;
        // The helper must match the one that encrypted the backup. Key versions below 6 always use
        // WesternCryptoHelper; from 6 on, type 1 selects GostCryptoHelper and any other type
        // WesternCryptoHelperV6. For example, key version 5 with type 1 still uses
        // WesternCryptoHelper.
        if (backupData.keyVersion < 6)
            crHelper = WesternCryptoHelper.getInstance();
        else if (backupData.type == PCUser.PCUSER_TYPE_GOST)
            crHelper = GostCryptoHelper.getInstance();
        else crHelper = WesternCryptoHelperV6.getInstance();


        // derive the key from the password with the user id as a salt
        CryptoHelper.KEKGenerationResult genResult = crHelper.generateKEKFromPassword(
                password.getBytes(StandardCharsets.UTF_8),
                backupData.getUserId().getBytes(StandardCharsets.UTF_8)
        );

        if (genResult.error != null) {
            PCSDK.runCallback(() -> callback.error(genResult.error,null));
            return;
        }

        // Decrypts with the IV stored in the backup, which is null when the backup JSON had no
        // "iv".
        CryptoHelper.CryptographyOperationResult result = crHelper.decryptData(genResult.key, ByteConverter.base64ToByte(backupData.getEncodedCodeword()), backupData.getIV());

        if (result.error != null) {
            Logger.logError("PCUserRestore", "Failed to decrypt codeword: " + result.error);
            PCSDK.runCallback(() -> callback.error(result.error, null));
            return;
        }
        if (result.result == null) {
            PCSDK.runCallback(() -> callback.error(new PCError(7), null));
            return;
        }

        // force set codeword as the extended auth method
        PCUser.ExtendedAuthMethods extAuthCodeword = PCUser.ExtendedAuthMethods.PC_CODEWORD;
        // new String(bytes) decodes with the platform default charset.
        CodewordExtendedAuth codeword = (CodewordExtendedAuth) PCExtendedAuth.getPCExtendedAuth(extAuthCodeword, new String(result.result));

        // The callback is wrapped, so on success the restored user is activated before the caller
        // hears of it.
        startRestore(backupData, codeword, callback);
    }

    private static void startRestore(PCUserBackupData userBackupData, PCExtendedAuth extendedAuth, PCRestoreCallback callback) {
        final PCSDK sdk = PCSDK.getInstance();
        sdk.interactionManager.restoreUser(userBackupData, extendedAuth, new PCUserRestoreForwarder(callback));
    }
}

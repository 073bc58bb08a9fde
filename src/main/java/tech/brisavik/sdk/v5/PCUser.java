package tech.brisavik.sdk.v5;

import android.os.Build;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import javax.crypto.SecretKey;

import org.json.JSONException;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCError;

/**
 * Class to represent BrisaVik user
 */
public class PCUser implements Serializable {

    /**
     * Changing this value makes previously serialized users fail to deserialize, because all
     * non-transient fields below, including the key bundles, are stored with the object.
     */
    private static final long serialVersionUID = 325432598344979011L;

    /** User type for ECDSA and western cryptography */
    public static final int PCUSER_TYPE_ECDSA = 0;
    /** User type for GOST cryptography */
    public static final int PCUSER_TYPE_GOST = 1;

    /**
     * Represents key type
     */
    enum KeyPairType {
        /** Key is for signing */
        SIGNATURE,
        /** Key is for autosigning */
        AUTO_SIGNATURE
    }

    /**
     * Represents key activation state
     */
    enum KeyActivationState {
        NOT_ACTIVATED,
        ACTIVATED
    }

    /**
     * Represents activation state of user
     */
    public enum ActivationState {
        /** User reference is just created */
        NOT_INITIALIZED,
        /** User is not activated */
        NOT_ACTIVATED,
        /** User is activated */
        ACTIVATED
    }

    /**
     * One permit with fair ordering, so it acts as a mutex and waiting threads acquire it in
     * arrival order.
     */
    protected static final Semaphore lock = new Semaphore(1, true);

    /** User id */
    protected String userId;
    /** Version of client api */
    protected int apiVersion;
    /** Index of BrisaVik user key */
    protected int keyIndex;
    /** Date of expiration */
    protected Date expirationDate;
    protected String description;

    /** User display name */
    protected String name;
    /** Suggested user display name */
    protected String suggestedUserName;
    /** External BrisaVik URL */
    protected String pcExternalUrl;
    /** Protection flags */
    protected int flags;
    /** Key version */
    protected int keyVersion;
    /** User key type (1 - GOST, 0 - Western) */
    protected int type;
    /** System id */
    protected String systemId;
    /** System name */
    protected String systemName;
    /** Storage id */
    protected String storageId;
    /** Symmetric key to authenticate on server */
    protected byte[] kAuth;
    /** Activation state of kAuth */
    protected KeyActivationState keyState;
    /** Additional data for application */
    protected String appExtra;
    /** Array of available methods for extended authentication on server */
    protected ExtendedAuthMethods[] extAuthAvailableMethods;
    protected String extraData;
    /** Base64 salt of the online credentials, from the server's get_salt */
    protected String credentialsSalt;
    /** Code expiration intervals by code type */
    protected HashMap codeExpirationIntervals = new HashMap<PCCodeType, Integer>();
    /** Boolean value of key value change fact */
    protected boolean kAuthChanged;
    /** Activation state of user */
    protected ActivationState activationState = ActivationState.NOT_INITIALIZED;

    /** User public key */
    protected byte[] publicKey;
    /** AutoSign public key */
    protected byte[] autoSignPublicKey;
    /** Alias to private user key in key store */
    protected String signKeyAlias;
    /** Alias to private autoSing key in key store */
    protected String autoSignKeyAlias;
    /** Client key alias in key keystore */
    protected String externalKeyAlias;
    /** Encrypted HMAC key (key version below 6) */
    protected byte[] legacyHmacKey;
    /** Encrypted private key (key version below 6) */
    protected byte[] legacyPrivateKey;
    /** Encrypted autosign private key (key version below 6) */
    protected byte[] legacyAutoSignPrivateKey;
    /** Is there a pair of keys */
    protected boolean hasSignaturePair;
    /** Boolean value of pending renewal */
    protected boolean pendingRenewal;
    /** Bundle of encrypted HMAC key and it's value properties */
    EncryptedKeyBundle signKeyBundle;
    /** Bundle of private key and it's value properties */
    EncryptedKeyBundle ecdsaKeyBundle;
    /** Bundle of autoSign key and it's value properties */
    EncryptedKeyBundle autoSignKeyBundle;

    /** Used to decrypt imported keys */
    protected byte[] kekIv;
    /** Used to decrypt imported keys */
    protected byte[] kekHmac;
    /** Length of activation code */
    int activationCodeLength;
    /** Handle for password */
    protected long passwordHandle;
    /** Handle for credentials */
    protected long credentialsHandle;
    /** Not used */
    protected String encryptingAlgorithm;
    protected boolean isFingerPrintSet;

    protected String hmacChecksum;
    protected String ecdsaChecksum;
    protected String autoSignChecksum;
    protected String handleSeed;
    protected String registeredPushToken;
    PCPushServiceType registeredPushServiceType;

    /**
     * The three bundles are created here because setEncryptedHmacKey writes into signKeyBundle
     * without a null check for key version 6 and later. An activation code length of -1 means no
     * length has been set.
     */
    public PCUser() {
        activationState = PCUser.ActivationState.NOT_INITIALIZED;
        initDefaultCodeIntervals();
        signKeyBundle = new EncryptedKeyBundle();
        autoSignKeyBundle = new EncryptedKeyBundle();
        ecdsaKeyBundle = new EncryptedKeyBundle();
        activationCodeLength = -1;
    }

    /**Default cryptographic codes parameters */
    private void initDefaultCodeIntervals() {
        // 180 matches the fallback in getCodeExpirationInterval, so a missing entry and a default
        // entry behave the same.
        setCodeExpirationInterval(PCCodeType.PC_CODE_TYPE_AUTH, 180); // 3 min
        setCodeExpirationInterval(PCCodeType.PC_CODE_TYPE_SIGN, 180); // 3 min
    }

    /**
     * Gets an instance of {@link CryptoHelper} it can return either a cipher for Western cryptography
     * (ECDSA) or for GOST.
     *
     * @return an instance of {@link CryptoHelper}.
     */
    CryptoHelper getCryptoHelper() {
        // Only version 6 and later honour the user type. Below 6 the Western helper is used even
        // when type is GOST.
        if (this.keyVersion >= 6) {
            return type == PCUSER_TYPE_GOST ? GostCryptoHelper.getInstance() : WesternCryptoHelperV6.getInstance();
        }
        return WesternCryptoHelper.getInstance();
    }

    /**
     * Gets an instance of {@link CryptoSessionBase} depending of algorithm version.
     *
     * @return an instance of {@link CryptoSessionBase}.
     */
    CryptoSessionBase getKeyCipher() {
        // Data wrapped by one store can only be unwrapped by the same store. Changing these
        // thresholds would make previously wrapped keys unreadable for existing users.
        if (this.keyVersion >= 6) {
            return CryptoStoreAESWithCBC.getInstance();
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                return AesEcbCryptoStore.getInstance();
            } else {
                return RsaKeyStoreCryptoStore.getInstance();
            }
        }
    }

    /**
     * Decrypts a key with the KEK using the cipher of the user's key version.
     *
     * @param kek Key encryption key.
     * @param encryptedKey Encrypted key.
     * @param type Key type (1 - HMAC, 6 - private key, 7 - autosign private key).
     * @return CryptographyOperationResult
     */
    CryptoHelper.CryptographyOperationResult decryptKey(SecretKey kek, byte[] encryptedKey, int type) {

        // Errors are never thrown from here. Any exception, including an unknown key type, comes
        // back as PCError(7) in the result.
        CryptoHelper.CryptographyOperationResult result;
        CryptoHelper crypto = getCryptoHelper();
        try {
            // Version 6 helpers need the IV and HMAC saved with the key when it was encrypted. The
            // bundle is chosen by key type: 1 is HMAC, 6 is the private key, 7 is the autosign
            // key.
            if (crypto instanceof WesternCryptoHelperV6 || crypto instanceof GostCryptoHelper) {

                EncryptedKeyBundle bundle;

                switch (type) {
                    case 7:
                        bundle = autoSignKeyBundle;
                        break;
                    case 1:
                        bundle = signKeyBundle;
                        break;
                    case 6:
                        bundle = ecdsaKeyBundle;
                        break;
                    default:
                        throw new IllegalStateException("Undefined key type " + type);
                }

                result = crypto.decryptWithKey(kek, encryptedKey, bundle.iv, bundle.hmac);
            } else if (crypto instanceof WesternCryptoHelper) {
                // Legacy keys carry no IV or HMAC, so null is passed for both.
                result = crypto.decryptWithKey(kek, encryptedKey, null, null);
            } else {
                throw new IllegalStateException("Undefined type of crypto helper: " + (crypto == null? "null" : crypto.getClass().getName()));
            }
        } catch (Exception e) {

            Logger.logErrorWithThrowable("PCUser", "Caught exception while decrypting key", e);
            result = new CryptoHelper.CryptographyOperationResult();
            result.error = new PCError(7, e);
        }
        return result;
    }

    /**
     * Encrypts a key with the KEK and stores the result by key type
     *
     * @param kek Key encryption key
     * @param keyToBeEncrypted Key to be encrypted
     * @param type Key type (1 - HMAC, 6 - private key, 7 - autosign private key)
     * @return PCError
     */
    PCError encryptKey(SecretKey kek, byte[] keyToBeEncrypted, int type) {

        // A bundle field or legacy field is replaced only after encryption succeeds, so a failure
        // leaves the previously stored key untouched. Returns null on success.
        try {
            CryptoHelper crypto = getCryptoHelper();
            if (crypto instanceof WesternCryptoHelperV6 || crypto instanceof GostCryptoHelper) {
                EncryptedKeyBundle bundle = new EncryptedKeyBundle();
                // A fresh random 16-byte IV is drawn for every call, so encrypting the same key
                // twice gives different stored data.
                bundle.iv = new byte[16];
                (new SecureRandom()).nextBytes(bundle.iv);
                // This 32-byte buffer is handed to the helper together with the IV, and the bundle
                // keeps whatever it holds afterwards.
                bundle.hmac = new byte[32];

                CryptoHelper.CryptographyOperationResult result = crypto.encryptWithKey(kek, keyToBeEncrypted, bundle.iv, bundle.hmac);
                if (result.error != null)
                    return result.error;

                bundle.encryptedData = result.result;
                switch (type) {
                    case 7:
                        autoSignKeyBundle = bundle;
                        break;
                    case 1:
                        signKeyBundle = bundle;
                        break;
                    case 6:
                        ecdsaKeyBundle = bundle;
                        break;
                    default:
                        // Thrown after encryption has run. It is caught below and returned as
                        // PCError(7), and nothing is stored.
                        throw new IllegalStateException("Undefined key type " + type);
                }
            } else if (crypto instanceof WesternCryptoHelper) {
                CryptoHelper.CryptographyOperationResult result = crypto.encryptWithKey(kek, keyToBeEncrypted, null, null);
                if (result.error != null) {
                    return result.error;
                }

                switch (type) {

                    case 7:
                        legacyAutoSignPrivateKey = result.result;
                        break;
                    case 1:
                        legacyHmacKey = result.result;
                        break;
                    case 6:
                        legacyPrivateKey = result.result;
                        break;
                    default:
                        throw new IllegalArgumentException("Undefined key type " + type);
                }
            } else {
                throw new IllegalStateException("Undefined type of crypto helper: " + (crypto == null? "null" : crypto.getClass().getName()));
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCUser", "Caught exception while encrypting key", e);
            return new PCError(7, e);
        }

        return null;
    }

    /**
     * Getter for encrypted HMAC key
     *
     * @return byte array of encrypted HMAC key
     */
    byte[] getEncryptedHmacKey() {

        if (keyVersion < 6) {
            return legacyHmacKey;
        } else {
            return signKeyBundle == null ? null : signKeyBundle.encryptedData;
        }
    }

    /**
     * Writes to the legacy field or to the sign bundle depending on keyVersion, so keyVersion must
     * be final before keys are set.
     */
    void setEncryptedHmacKey(byte[] value) {

        if (keyVersion < 6) {
            legacyHmacKey = value;
        }
        else {
            signKeyBundle.encryptedData = value;
        }
    }

    byte[] getEncryptedEcdsaKey() {
        if (keyVersion < 6) {
            return legacyPrivateKey;
        } else {
            return ecdsaKeyBundle == null ? null : ecdsaKeyBundle.encryptedData;
        }
    }

    /** Wraps the encrypted private key with the hardware layer */
    void protectEcdsaKey() {

        // Wraps in place. Calling it twice wraps the data twice, and a single unwrap will then no
        // longer recover it.
        if (keyVersion < 6) {
            legacyPrivateKey = getKeyCipher().wrap(legacyPrivateKey);
        } else {
            if (ecdsaKeyBundle != null) {
                ecdsaKeyBundle.encryptedData = getKeyCipher().wrap(ecdsaKeyBundle.encryptedData);
            }
        }
    }

    /** Wraps the encrypted autoSign private key with the hardware layer */
    void protectAutoSignKey() {

        // Wraps in place, like protectEcdsaKey. Must run exactly once per export.
        if (keyVersion < 6) {
            legacyAutoSignPrivateKey = getKeyCipher().wrap(legacyAutoSignPrivateKey);
        } else {
            if (autoSignKeyBundle != null) {
                autoSignKeyBundle.encryptedData = getKeyCipher().wrap(autoSignKeyBundle.encryptedData);
            }
        }
    }

    /** Returns the encrypted AutoSign private key */
    public byte[] getEncryptedAutoSignPrivateKey() {

        if (keyVersion < 6) {
            return legacyAutoSignPrivateKey;
        } else {
            return autoSignKeyBundle == null ? null : autoSignKeyBundle.encryptedData;
        }
    }

    /**
     * Splits key value into the HMAC key (first half) and kAuth (second half).
     *
     * @param keyValue bytes array of key.
     */
    protected void setKeyValue(byte[] keyValue) {
        // A null keyValue throws here. With an odd length the extra byte goes to kAuth, e.g. 65
        // bytes gives 32 for HMAC and 33 for kAuth.
        setEncryptedHmacKey(KeyHandleStore.copyRange(keyValue, 0, keyValue.length / 2));
        setKAuth(KeyHandleStore.copyRange(keyValue, keyValue.length / 2, keyValue.length));
    }

    /**
     * Sets kAuth and tracks whether it changed for an activated key.
     *
     * @param kAuth bytes array of key.
     */
    protected void setKAuth(byte[] kAuth) {
        // Computed before keyState is updated. The first assignment leaves keyState unchanged, and
        // the second marks it ACTIVATED without reporting a change. Only assignments after that
        // can set kAuthChanged to true, and only when the bytes differ.
        kAuthChanged = (this.kAuth != null && keyState == KeyActivationState.ACTIVATED && !Arrays.equals(this.kAuth, kAuth));
        if (this.kAuth != null) {
            keyState = KeyActivationState.ACTIVATED;
        }

        this.kAuth = kAuth;
    }

    /**
     * Concatenation of plain byte arrays
     *
     * @param keyHmac byte array of HMAC key
     * @param keyAuth byte array of kAuth
     * @return combined byte array
     */
    protected byte[] concatKeys(byte[] keyHmac, byte[] keyAuth) {
        // Returns null if either part is missing, so callers that hash the result must expect
        // null. Empty arrays are concatenated normally.
        if (keyHmac == null || keyAuth == null) return null;
        final byte[] result = new byte[keyHmac.length + keyAuth.length];
        System.arraycopy(keyHmac, 0, result, 0, keyHmac.length);
        System.arraycopy(keyAuth, 0, result, keyHmac.length, keyAuth.length);

        return result;
    }


    /**
     * Generate encrypted confirmation code from encrypted keys by entered PIN
     *
     * @param keyType key type for code extraction (2 - kAuth, 1 - HMAC key)
     * @param provider provides key values for code generation
     * @return CryptographyOperationResult
     */
    protected CryptoHelper.CryptographyOperationResult generateConfirmationCode(int keyType, PCDataProvider provider) {
        CryptoHelper.CryptographyOperationResult result;

        Logger.logInfo("PCUser", "   --- generateHMAC");

        // Key type 2 uses kAuth alone and needs no PIN. Key type 1 requires credentials in the
        // handle store.
        if (keyType == 2) {
            result = getCryptoHelper().calculateConfirmationCode(getKeyCipher().unwrap(kAuth), provider);
        } else if (keyType == 1) {

            // When the user is not ready this returns null rather than a result with an error, so
            // callers must check for null.
            if (isReadyToSign()) {

                result = new CryptoHelper.CryptographyOperationResult();

                byte[] crHmac = getKeyCipher().unwrap(getEncryptedHmacKey());
                if (crHmac == null) {
                    result.error = new PCError(47);
                    return result;
                }

                // The KEK is derived from the stored credentials with userId as salt. A different
                // PIN yields a different KEK, and decryption then fails.
                CryptoHelper.KEKGenerationResult kekResult = getCryptoHelper().generateKEKFromPassword(KeyHandleStore.getKeyBytes(credentialsHandle), userId.getBytes());

                SecretKey kek = kekResult.key;
                if (kek != null) {
                    result = decryptKey(kek, crHmac, 1);

                    if (result.error == null) {
                        result = getCryptoHelper().calculateConfirmationCode(result.result, provider);
                    } else {
                        Logger.logError("PCUser", "Failed to decrypt key with generated KEK");
                    }
                } else {
                    Logger.logError("PCUser", "Failed to generate KEK");
                    result.error = kekResult.error;
                }
            } else {
                Logger.logError("PCUser", "User is not ready to sign");
                return null;
            }
        } else {
            Logger.logError("PCUser", "Unknown key type " + keyType);

            result = new CryptoHelper.CryptographyOperationResult();
            result.error = new PCError(7, new IllegalStateException("Undefined key type " + keyType));
        }

        return result;
    }

    /**
     * Compiles hash and signs it based on cryptographic method specificity
     *
     * @param transaction Transaction to be signed
     */
    protected CryptoHelper.CryptographyOperationResult signTransaction(PCTransaction transaction, long time, byte[] predefinedPrivateKey, boolean isEncrypted) {

        // Requires credentials in the handle store even when a predefined private key is supplied.
        CryptoHelper.CryptographyOperationResult result = new CryptoHelper.CryptographyOperationResult();
        if (!isReadyToSign()) {
            Logger.logError("PCUser", "User is not ready to sign");
            result.error = new PCError(13);
            return result;
        }

        PCDataProvider data = transaction.toDataProvider(this, time);

        byte[] passwordBytes = KeyHandleStore.getKeyBytes(credentialsHandle);

        // Case where the private key has already been decrypted
        if (predefinedPrivateKey != null) {
            // An already decrypted private key skips KEK derivation and the hardware layer
            // entirely.
            return getCryptoHelper().generateSignature(null, predefinedPrivateKey, null, data, hasSignaturePair, isEncrypted);
        } else {
            // The KEK is derived before the alias check, so a KEK failure also stops signing with
            // a key store alias.
            CryptoHelper.KEKGenerationResult kekResult = getCryptoHelper().generateKEKFromPassword(passwordBytes, userId.getBytes());
            SecretKey kek = kekResult.key;

            if (kek == null) {
                Logger.logError("PCUser", "Failed to generate KEK");
                result.error = kekResult.error;
                return result;
            }

            // When an alias is set, the key lives in the key store and is unlocked with the raw
            // password bytes instead of the KEK.
            if (signKeyAlias != null) {
                // Case of keys imported to crypto storage
                return getCryptoHelper().generateSignature(signKeyAlias, null, passwordBytes, data, hasSignaturePair, isEncrypted);
            } else {

                byte[] eEcdsa = getEncryptedEcdsaKey();
                if (eEcdsa != null) {
                    // The hardware layer is removed first and the password layer second, the
                    // reverse of the order used in exportEcdsaKey.
                    byte[] crPrivate = getKeyCipher().unwrap(getEncryptedEcdsaKey());
                    if (crPrivate == null) {
                        result.error = new PCError(16);
                        return result;
                    }
                    CryptoHelper.CryptographyOperationResult decryptResult = decryptKey(kek, crPrivate, 6);

                    if (decryptResult.result != null)
                        return getCryptoHelper().generateSignature(null, decryptResult.result, null, data, hasSignaturePair, isEncrypted);
                    else {
                        Logger.logError("PCUser", "Private key cannot be decrypted");
                        return decryptResult;
                    }
                } else {
                    Logger.logWarning("PCUser", "No private key available");
                    result.error = new PCError(39);
                }
            }
        }
        return result;
    }

    /**
     * Compiles hash and signs it with autosign key
     *
     * @param transaction Transaction to be signed
     * @param time time passed to the data provider
     */
    protected CryptoHelper.CryptographyOperationResult signWithAutoSignKey(PCTransaction transaction, long time) {
        // Does not check isReadyToSign: the autosign key is protected by the default password, not
        // by the user's PIN.
        CryptoHelper.CryptographyOperationResult result = new CryptoHelper.CryptographyOperationResult();

        PCDataProvider data = transaction.toDataProvider(this, time);
        byte[] password = PasswordPolicy.DEFAULT_PASSWORD.getBytes(StandardCharsets.UTF_8);

        // Case of keys imported into storage
        if (autoSignKeyAlias != null) {
            // Always signs with isEncrypted set to true, whatever the caller's mode.
            return getCryptoHelper().generateSignature(autoSignKeyAlias, null, password, data, hasSignaturePair, true);
        } else {

            byte[] encryptedAutoSignKey = getEncryptedAutoSignPrivateKey();
            if (encryptedAutoSignKey != null) {
                byte[] crAutoSign = getKeyCipher().unwrap(getEncryptedAutoSignPrivateKey());
                if (crAutoSign == null) {
                    result.error = new PCError(16);
                    return result;
                }

                CryptoHelper.KEKGenerationResult kekResult = getCryptoHelper().generateKEKFromPassword(password, userId.getBytes());
                SecretKey kek = kekResult.key;

                if (kek != null) {
                    CryptoHelper.CryptographyOperationResult decryptResult = decryptKey(kek, crAutoSign, 7);

                    if (decryptResult.result != null)
                        return getCryptoHelper().generateSignature(null, decryptResult.result, password, data, hasSignaturePair, true);
                    else {
                        Logger.logError("PCUser", "AutoSign private key cannot be decrypted");
                        return decryptResult;
                    }
                } else {
                    Logger.logError("PCUser", "Failed to generate KEK");
                    result.error = kekResult.error;
                    return result;
                }
            } else {
                Logger.logWarning("PCUser", "No AutoSign private key available");
                result.error = new PCError(39);
            }
        }
        return result;
    }

    /**
     * Imports raw key bytes array to user
     *
     * @param rawKeys byte array with key value
     */
    protected PCError importRawKeys(byte[] rawKeys) {
        Logger.logInfo("PCUser", "   --- importRawKeys");

        // Returns PCError(7) for null input. For 64 bytes, the HMAC key is bytes 0..31 and kAuth
        // is bytes 32..63.
        if (rawKeys == null) {
            Logger.logError("PCUser", "Nothing to import");
            return new PCError(7, new IllegalArgumentException("Raw keys are null"));
        }

        byte[] key_auth = Arrays.copyOfRange(rawKeys, rawKeys.length / 2, rawKeys.length);
        byte[] key_hrmac = Arrays.copyOfRange(rawKeys, 0, rawKeys.length / 2);
        // Both handles receive the default password, so exportKeys encrypts with it until
        // changePassword stores other credentials. This must run before exportKeys, which reads
        // the credentials handle.
        KeyHandleStore.putKey(calculatePasswordHandle(), PasswordPolicy.DEFAULT_PASSWORD.getBytes(StandardCharsets.UTF_8));
        KeyHandleStore.putKey(calculateCredentialsHandle(), PasswordPolicy.DEFAULT_PASSWORD.getBytes(StandardCharsets.UTF_8));

        return exportKeys(key_hrmac, key_auth);
    }

    /**
     * Imports key by password to user
     *
     * @param encryptedKey byte array with key value
     * @param securePassword key password
     */
    protected PCError importKeysWithPassword(byte[] encryptedKey, String securePassword) {
        Logger.logInfo("PCUser", "   --- importEncryptedKeys");

        // A null password throws here rather than returning a PCError.
        byte[] passwordBytes = securePassword.getBytes(StandardCharsets.UTF_8);

        CryptoHelper.KEKGenerationResult kekResult = getCryptoHelper().generateKEKFromPassword(passwordBytes, userId.getBytes());
        SecretKey kek = kekResult.key;
        if (kek != null) {

            CryptoHelper.CryptographyOperationResult result = getCryptoHelper().decryptWithKey(kek, encryptedKey, kekIv, kekHmac);
            if (result.error != null) {
                return result.error;
            } else {
                return importRawKeys(result.result);
            }
        } else {
            Logger.logError("PCUser", "Failed to generate KEK");
            return kekResult.error;
        }
    }

    /**
     * Decrypts the user keys with a KEK derived from the credentials and imports them
     *
     * @param encryptedKey byte array with encrypted key value
     * @param base64credentials credentials in Base64
     */
    protected PCError activate(byte[] encryptedKey, String base64credentials) {

        Logger.logInfo("PCUser", "Activating user");

        byte[] credentialsBytes = ByteConverter.base64ToByte(base64credentials);

        // Unlike the other import paths, this KEK comes from PBKDF2 over the decoded credentials
        // with 2000 iterations and userId as salt. Changing the count makes existing activation
        // data undecryptable.
        CryptoHelper.KEKGenerationResult kekResult = getCryptoHelper().PBKDF2(credentialsBytes, userId.getBytes(), 2000);
        SecretKey kek = kekResult.key;
        if (kek != null) {

            // kekIv and kekHmac must already be set from the activation data before this call.
            CryptoHelper.CryptographyOperationResult result = getCryptoHelper().decryptWithKey(kek, encryptedKey, kekIv, kekHmac);
            if (result.error != null) {
                return result.error;
            }

            return importRawKeys(result.result);
        } else {
            Logger.logError("PCUser", "Failed to generate KEK");

            return kekResult.error;
        }
    }

    /**
     * Change user PIN
     *
     * @param credentials byte array with new PIN
     */
    protected PCError changePassword(byte[] credentials) {

        // The old PIN comes from the handle store. Without it nothing can be decrypted, so
        // PCError(13) is returned.
        byte[] oldPasswd = KeyHandleStore.getKeyBytes(credentialsHandle);

        if (oldPasswd == null) {
            return new PCError(13);
        }

        CryptoHelper.KEKGenerationResult kekResult = getCryptoHelper().generateKEKFromPassword(oldPasswd, userId.getBytes());
        SecretKey kek = kekResult.key;
        if (kek == null) {
            Logger.logError("PCUser", "No previous KEK available to decrypt keys, password must be submitted");
            return kekResult.error;
        }

        // decrypt keys with previous Password
        CryptoHelper.CryptographyOperationResult result;
        byte[] ecdsaKey = null;

        byte[] eHmac = getEncryptedHmacKey();
        if (eHmac == null) {
            Logger.logError("PCUser", "No encrypted HMAC key available");
            return new PCError(37, new IllegalStateException("No encrypted HMAC available"));
        }

        byte[] crHmac = getKeyCipher().unwrap(eHmac);
        byte[] rawKAuth = getKeyCipher().unwrap(kAuth);
        if (rawKAuth == null) {
            return new PCError(16, new  IllegalStateException("Hardware-decrypted KAuth is null"));
        }
        // The stored checksum covers the password-encrypted HMAC key plus the raw kAuth, so it is
        // checked after unwrapping and before password decryption. An empty or missing checksum
        // passes.
        if (!verifyChecksum(hmacChecksum, concatKeys(crHmac, rawKAuth))) {
            Logger.logError("PCUser", "kAuth and kHMAC cannot be decrypted with a hardware level");
            return new PCError(16, new  IllegalStateException("Checksums do not match for hardware-decrypted KAuth is null"));
        }

        result = decryptKey(kek, crHmac, 1);
        if (result.error == null) {
            crHmac = result.result;
        } else {
            Logger.logError("PCUser", "kHmac cannot be decrypted with last submitted password");
            return result.error;
        }

        byte[] eEcdsa = getEncryptedEcdsaKey();
        if (eEcdsa != null) {
            byte[] crEcdsaKey = getKeyCipher().unwrap(getEncryptedEcdsaKey());
            if (crEcdsaKey == null) {
                return new PCError(16, new  IllegalStateException("Hardware-decrypted private key is null"));
            }
            // ecdsaChecksum was computed over the password-encrypted key before wrapping, so it is
            // compared against the unwrapped value.
            if (!verifyChecksum(ecdsaChecksum, crEcdsaKey)) {
                Logger.logError("PCUser", "ECDSA cannot be decrypted with a hardware level");
                return new PCError(16, new  IllegalStateException("Checksums do not match for hardware-decrypted key"));
            } else {
                // decrypting key pair with users previous password
                result = decryptKey(kek, crEcdsaKey, 6);
                if (result.error == null)
                    ecdsaKey = result.result;
                else {
                    Logger.logError("PCUser", "ECDSA private key cannot be decrypted with last submitted password");
                    return result.error;
                }
            }
        }

        // Re-encrypting keys with the new credentials
        KeyHandleStore.putKey(calculateCredentialsHandle(), credentials);
        // From here on the store holds the new credentials under the same handle. If a later step
        // fails, the keys may still be encrypted under the old PIN while the store holds the new
        // one.
        PCError error = exportKeys(crHmac, rawKAuth);
        if (error != null) {
            Logger.logError("PCUser", "Cannot export symmetric with a new password");
            return error;
        }

        // The autosign key is not re-encrypted: it uses the default password, so a PIN change does
        // not affect it.
        if (ecdsaKey != null) {

            error = exportEcdsaKey(ecdsaKey);
            if (error != null) {
                Logger.logError("PCUser", "Cannot export ECDSA private key on a new password");
                return error;
            }
        }

        CryptoHelper crypto = getCryptoHelper();
        // Only GOST key store entries carry their own PIN protection, and it is changed last,
        // after local re-encryption succeeds.
        if (signKeyAlias != null && crypto instanceof GostCryptoHelper) {
            Logger.logInfo("PCUser", "Changing protection in key store");
            return ((GostCryptoHelper) crypto).changeProtection(signKeyAlias, oldPasswd, credentials);
        }
        return null;
    }

    // Encrypts kHmac with user credentials and wraps keys with the hardware layer
    protected PCError exportKeys(byte[] kHmac, byte[] kAuth) {
        // Order matters. First kHmac is encrypted with the credentials KEK, then the checksum is
        // taken over that result plus the raw kAuth, and only then are both wrapped.
        // changePassword checks the checksum in the reverse order.
        Logger.logInfo("PCUser", "   --- exportKeys");

        CryptoHelper.KEKGenerationResult result = getCryptoHelper().generateKEKFromPassword(KeyHandleStore.getKeyBytes(credentialsHandle),
                userId.getBytes());
        SecretKey kek = result.key;
        if (kek != null) {
            PCError error = encryptKey(kek, kHmac, 1);
            if (error != null) {
                Logger.logError("PCUser", "Cannot encrypt kHmac with password");
                return error;
            }
            Logger.logInfo("PCUser", "kHmac encrypted with password");
            byte[] rawHmac = getEncryptedHmacKey();
            byte[] keysBuffer = concatKeys(rawHmac, kAuth);

            CryptoHelper.CryptographyOperationResult res;
            res = getCryptoHelper().generateHash(keysBuffer);
            if (res.error != null) {
                return res.error;
            }
            hmacChecksum = ByteConverter.byteToBase64String(res.result);

            // Password encrypted HMAC wrapping in hardware and saving kAuth in hardware
            byte[] encryptedWithHardwareLayer = getKeyCipher().wrap(rawHmac);
            setEncryptedHmacKey(encryptedWithHardwareLayer);
            // setKAuth may mark the key state ACTIVATED or report kAuthChanged, depending on the
            // previous kAuth.
            setKAuth(getKeyCipher().wrap(kAuth));

            Logger.logInfo("PCUser", "Password-encrypted kHmac encrypted with hardware layer");
        } else {
            Logger.logError("PCUser", "Failed to generate KEK");
            return result.error;
        }
        return null;
    }

    /**
     * Encrypts ECDSA (Elliptic curve digital signature algorithm) private key for user.
     *
     * @param ecdsaKey byte array of private key value
     */
    protected PCError exportEcdsaKey(byte[] ecdsaKey) {
        Logger.logInfo("PCUser", "   --- exportECDSAKey");

        CryptoHelper.KEKGenerationResult result = getCryptoHelper().generateKEKFromPassword(KeyHandleStore.getKeyBytes(credentialsHandle),
                userId.getBytes());
        SecretKey kek = result.key;
        if (kek != null) {

            PCError error = encryptKey(kek, ecdsaKey, 6);

            // A null checksum makes verifyChecksum pass for whatever key is later stored, instead
            // of keeping a stale value.
            if (error != null) {
                // A problem with the encryption of a private key
                this.ecdsaChecksum = null;
                Logger.logError("PCUser", "Failed to encrypt ECDSA private key");
                return error;
            }

            Logger.logInfo("PCUser", "ECDSA private key encrypted with password");

            // Calculating the checksum for the encrypted private key (for future comparing)
            CryptoHelper.CryptographyOperationResult res;
            // Hashed before protectEcdsaKey, so the checksum always refers to the
            // password-encrypted form, not the wrapped one.
            res = getCryptoHelper().generateHash(getEncryptedEcdsaKey());
            if (res.error != null) {
                return res.error;
            }
            this.ecdsaChecksum = ByteConverter.byteToBase64String(res.result);
            // Wrapping a private key in safe with a hardware layer (in one of the two ways)
            protectEcdsaKey();

            Logger.logInfo("PCUser", "Password-encrypted ECDSA key encrypted with hardware layer");
        } else {
            Logger.logError("PCUser", "Failed to generate KEK");
            return result.error;
        }
        return null;
    }

    protected PCError exportAutoSignKey(byte[] autoSignKey) {
        Logger.logInfo("PCUser", "   --- exportAutoSignKey");

        Logger.logInfo("PCUser", "   --- exportECDSAKey");

        // Uses the default password rather than the user's credentials, so this key survives PIN
        // changes and can sign without the PIN.
        CryptoHelper.KEKGenerationResult result = getCryptoHelper().generateKEKFromPassword(PasswordPolicy.DEFAULT_PASSWORD.getBytes(StandardCharsets.UTF_8),
                userId.getBytes());
        SecretKey kek = result.key;
        if (kek != null) {
            PCError error = encryptKey(kek, autoSignKey, 7);

            if (error != null) {
                // A problem with the encryption of a private key
                this.autoSignChecksum = null;
                Logger.logError("PCUser", "Failed to encrypt AutoSign private key");
                return error;
            }

            Logger.logInfo("PCUser", "AutoSign private key encrypted with password");

            // Calculating the checksum for the encrypted private key (for future comparing)
            CryptoHelper.CryptographyOperationResult res;
            // Hashed before wrapping, matching the order used for the ECDSA key.
            res = getCryptoHelper().generateHash(getEncryptedAutoSignPrivateKey());
            if (res.error != null) {
                return res.error;
            }
            this.autoSignChecksum = ByteConverter.byteToBase64String(res.result);
            // Wrapping a private key in safe with a hardware layer (in one of the two ways)
            protectAutoSignKey();

            Logger.logInfo("PCUser", "Password-encrypted AutoSign private key encrypted with hardware layer");
        } else {
            Logger.logError("PCUser", "Failed to generate KEK");
            return result.error;
        }
        return null;
    }

    /**
     * Joint key data with symmetric key
     *
     * @return byte array of combined key
     */
    protected byte[] getCombinedKeyValue() {
        // Returns the HMAC key and kAuth in their wrapped form, not the plaintext keys.
        return concatKeys(getEncryptedHmacKey(), kAuth);
    }

    /**
     * Import from byte array to user key
     *
     * @param encryptedKey byte array of key value
     * @param credentials byte array of credentials value
     */
    protected PCError importKeys(byte[] encryptedKey, byte[] credentials) {
        Logger.logInfo("PCUser", "   --- importEncryptedKeys");

        CryptoHelper.KEKGenerationResult result = getCryptoHelper().generateKEKFromPassword(credentials, userId.getBytes());
        SecretKey kek = result.key;
        if (kek != null) {
            CryptoHelper.CryptographyOperationResult applyResult = decryptKey(kek, encryptedKey, 1);
            if (applyResult.error != null) {
                return applyResult.error;
            }

            // Credentials are stored only after decryption succeeds, so a wrong password leaves
            // the handle store unchanged.
            KeyHandleStore.putKey(calculateCredentialsHandle(), credentials);

            byte[] result_bytes = applyResult.result;

            // kAuth is updated only for exactly 64 bytes, taking bytes 32..63. Any other length
            // still returns success but leaves kAuth unchanged.
            if (result_bytes.length == 64) {
                setKAuth(Arrays.copyOfRange(result_bytes, result_bytes.length / 2, result_bytes.length));
            }
        } else {
            return result.error;
        }
        return null;
    }

    /**
     * creating signature and autosignature keys
     *
     * @param typeGenerate type of key to generate
     */
    protected PCError generateKeyPair(KeyPairType typeGenerate) {
        try {
            Logger.logInfo("PCUser", "   --- generateKeyPair with type " + typeGenerate);

            switch (typeGenerate) {
                case SIGNATURE:
                    // A pair counts as existing only when the public key and private material are
                    // both present. A public key alone allows regeneration.
                    if (publicKey != null && (signKeyAlias != null || (getEncryptedEcdsaKey() != null))) {
                        Logger.logError("PCUser", "    keypair exists, return with error");
                        return new PCError(14);
                    }

                    // Only the signature key needs the user's credentials. The autosign key uses
                    // the default password.
                    if (!isReadyToSign()) {
                        Logger.logError("PCUser", "    handle not valid, return with error");
                        return new PCError(13);
                    }
                    break;
                case AUTO_SIGNATURE:
                    if (autoSignPublicKey != null && (autoSignKeyAlias != null || (getEncryptedAutoSignPrivateKey() != null))) {
                        Logger.logError("PCUser", "    keypair exists, return with error");
                        return new PCError(14);
                    }
                    break;
                default:
                    return new PCError(15, new IllegalStateException("Undefined key pair type " + typeGenerate));
            }

            if (!isActivated()) {
                Logger.logError("PCUser", "    key not completed, return with error");
                return new PCError(20);
            }

            // The password given to the generator decides what protects a key store entry, so it
            // must match what signTransaction or signWithAutoSignKey later pass.
            byte[] password = typeGenerate == KeyPairType.SIGNATURE ? KeyHandleStore.getKeyBytes(credentialsHandle) : PasswordPolicy.DEFAULT_PASSWORD.getBytes(StandardCharsets.UTF_8);
            CryptoHelper.KeyPairGenerationResult keypairResult = getCryptoHelper().generateKeyPair(password);
            if (keypairResult.error != null) {
                return keypairResult.error;
            }

            switch (typeGenerate) {
                case SIGNATURE:
                    publicKey = keypairResult.publicKey;
                    // Set before exportEcdsaKey runs. If the export fails, publicKey and
                    // hasSignaturePair stay set without a stored private key.
                    hasSignaturePair = true;

                    byte[] privateKey = keypairResult.privateKey;
                    // A returned private key is encrypted and kept locally. Otherwise the
                    // generator kept the key in the key store and only the alias is saved.
                    if (privateKey != null) {
                        signKeyAlias = null;
                        return exportEcdsaKey(privateKey);
                    } else {
                        signKeyAlias = keypairResult.keyAlias;
                        legacyPrivateKey = null; // key is kept in the key store, encrypted copy is cleared
                    }
                    break;
                case AUTO_SIGNATURE:

                    autoSignPublicKey = keypairResult.publicKey;

                    byte[] autoSignPrivateKey = keypairResult.privateKey;
                    if (autoSignPrivateKey != null) {
                        autoSignKeyAlias = null;
                        return exportAutoSignKey(autoSignPrivateKey);
                    } else {
                        autoSignKeyAlias = keypairResult.keyAlias;
                        legacyAutoSignPrivateKey = null; // key is kept in the key store, encrypted copy is cleared
                    }
                    break;
                default:
                    return new PCError(15, new IllegalStateException("Undefined key pair type " + typeGenerate));
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCUser", "Caught exception while generating key pair", e);
            return new PCError(45, e);
        }

        return null;
    }

    /**
     * Clear key pair
     */
    protected void clearKeyPair(KeyPairType typeGenerate) {
        Logger.logInfo("PCUser", "   --- clearKeyPair");

        if (typeGenerate == KeyPairType.SIGNATURE) {
            legacyPrivateKey = null;
            ecdsaKeyBundle = new EncryptedKeyBundle();
            publicKey = null;

            if (signKeyAlias != null) {
                CryptoHelper crypto = getCryptoHelper();
                // The alias is cleared only when deleteKey returns null. Otherwise it is kept,
                // even though the local key material is already gone.
                if (crypto.deleteKey(signKeyAlias) == null) {
                    signKeyAlias = null;
                }
            }
        } else if (typeGenerate == KeyPairType.AUTO_SIGNATURE) {
            legacyAutoSignPrivateKey = null;
            autoSignKeyBundle = new EncryptedKeyBundle();
            autoSignPublicKey = null;

            if (autoSignKeyAlias != null) {
                CryptoHelper crypto = getCryptoHelper();
                if (crypto.deleteKey(autoSignKeyAlias) == null) {
                    autoSignKeyAlias = null;
                }
            }
        }
    }

    protected boolean hasAutoSignPrivateKey(){
        return legacyAutoSignPrivateKey != null || getEncryptedAutoSignPrivateKey() != null || autoSignKeyAlias != null;
    }

    /**
     * Check if user key is valid
     *
     * @param checkSum checksum of user key
     * @param keyValue byte array of key value for checksum calculation
     */
    protected boolean verifyChecksum(String checkSum, byte[] keyValue) {
        // With no saved checksum, the check passes. A hash failure always counts as a mismatch.
        boolean result = true;
        if (checkSum != null && !checkSum.isEmpty()) {
            // checksum is not null, which means that there is a value to compare with
            CryptoHelper.CryptographyOperationResult res;
            res = getCryptoHelper().generateHash(keyValue);
            if (res.error != null) { // error while calculating the hash
                Logger.logError("PCUser", "Failed to verify checksum: " + res.error);
                result = false;
            } else {
                byte[] calculatedChecksum = res.result; // obtaining checksum (before converting the value and comparing)
                byte[] savedChecksum = ByteConverter.base64ToByte(checkSum);

                Logger.logVerbose("PCUser", " ---         Saved checksum: " + ByteConverter.byteToHex(savedChecksum));
                Logger.logVerbose("PCUser", " ---    Calculated checksum: " + ByteConverter.byteToHex(calculatedChecksum));

                result = Arrays.equals(savedChecksum, calculatedChecksum);
            }
        }
        // else - no checksum data (first data entry)
        return result;
    }

    /**
     * Creates handle for password
     *
     * Handle is the hash code of the hex hash of the handle seed with offset 4.
     */
    protected long calculatePasswordHandle() {
        Logger.logDebug("PCUser", "Calculating handle for password");

        // 0 means "not yet computed". The handle is a String hashCode widened to long, and is
        // cached until reset sets it back to 0. A failed hash returns 0, which isReadyToSign
        // treats as not ready.
        if (passwordHandle == 0) {
            // Suffixes 4 and 5 keep the password and credentials handles distinct for the same
            // seed.
            CryptoHelper.CryptographyOperationResult result = getCryptoHelper().generateHash(handleSeed + 4);
            if (result.error != null) {
                Logger.logError("PCUser", "Failed to calculate handle: " + result.error);
                return 0;
            }

            passwordHandle = ByteConverter.byteToHex(result.result).hashCode();
        }

        if (Logger.errorEnabled) Logger.logDebug("PCUser", "  -- handle: " + passwordHandle);

        return passwordHandle;
    }

    protected long calculateCredentialsHandle() {
        Logger.logDebug("PCUser", "Calculating handle for credentials value");

        if (credentialsHandle == 0) {
            CryptoHelper.CryptographyOperationResult result = getCryptoHelper().generateHash(handleSeed + 5);
            if (result.error != null) {
                Logger.logError("PCUser", "Failed to calculate handle: " + result.error);
                return 0;
            }

            credentialsHandle = ByteConverter.byteToHex(result.result).hashCode();
        }

        if (Logger.errorEnabled) Logger.logDebug("PCUser", "  -- handle: " + credentialsHandle);

        return credentialsHandle;
    }

    // getting current code tick
    protected long getCodeTicks() {
        // Integer division, so all clock values within one AUTH interval share a tick. With 180, a
        // value of 540 gives tick 3. An interval of 0 throws ArithmeticException.
        return SdkHelper.totpClock.getMillisToSeconds() / getCodeExpirationInterval(PCCodeType.PC_CODE_TYPE_AUTH);
    }

    public boolean hasKeyPair() {
        return publicKey != null;
    }

    public boolean hasAutoSignKeyPair() {
        return autoSignPublicKey != null;
    }

    public int reset() {
        Logger.logInfo("PCUser", "   --- free");

        // Handles are reset after key removal, so the next calculate call derives them again from
        // handleSeed.
        KeyHandleStore.removeKeys(this);

        passwordHandle = 0;
        credentialsHandle = 0;

        return 0;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getSuggestedUserName() {
        return suggestedUserName;
    }

    public String getSystemId() { return systemId; }
    public String getSystemName() { return systemName; }

    public ExtendedAuthMethods[] getExtAuthAvailableMethods() {
        return extAuthAvailableMethods;
    }

    public int getCodeExpirationInterval(PCCodeType code_type) {
        // A missing type falls back to 180, the same value set by default in the constructor.
        if (codeExpirationIntervals.containsKey(code_type)) {
            return (Integer) codeExpirationIntervals.get(code_type);
        } else {
            return 180;
        }
    }

    public void setCodeExpirationInterval(PCCodeType code_type, int interval) {
        codeExpirationIntervals.put(code_type, interval);
    }

    public String getPCExternalUrl() {
        return pcExternalUrl;
    }
    public String getStorageId() {
        return storageId;
    }
    public int getApiVersion() {
        return apiVersion;
    }
    public int getKeyIndex() {
        return keyIndex;
    }

    public boolean isActivated() {
        return activationState == ActivationState.ACTIVATED;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public int getType() {
        return type;
    }

    public boolean isReadyToSign() {
        // While the app is in the background, expired entries are pruned first, so this can return
        // false where it returned true in the foreground.
        if (PCSDK.getInstance().appIsInBackground()) {
            KeyHandleStore.removeExpired(System.currentTimeMillis());
        }

        if (credentialsHandle == 0) {
            calculateCredentialsHandle();
        }

        // This has side effects: it may compute the handle and prune the store. toString calls it
        // as well.
        return credentialsHandle != 0 && KeyHandleStore.getKeyBytes(credentialsHandle) != null;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public String getRegisteredPushToken() { return registeredPushToken; }

    public PCPushServiceType getRegisteredPushServiceType() {
        return registeredPushServiceType;
    }

    public String getExternalKeyAlias() {
        return externalKeyAlias;
    }

    public boolean isWithFingerPrint() {
        return KeyFlags.hasFingerPrint(this.flags);
    }

    public boolean isDenyRenewPubKey() {
        return KeyFlags.hasDenyRenewPubKey(this.flags);
    }

    public boolean isCollectEvents() {
        return KeyFlags.hasEventCollection(this.flags);
    }

    public boolean isCollectDeviceInfo() {
        return KeyFlags.hasDeviceInfoCollection(this.flags);
    }

    public boolean isCollectSIMInfo() {
        return KeyFlags.hasSIMInfoCollection(this.flags);
    }

    public boolean isCollectLocation() {
        return KeyFlags.hasLocationCollection(this.flags);
    }

    public int getPasswordPolicy() {
        return KeyFlags.getPasswordPolicy(this.flags);
    }

    public int getKeysProcessorPolicy() {
        return KeyFlags.getExtraPolicy(this.flags);
    }

    public String getAppExtra() { return appExtra; }

    public boolean isDenyStoreWithOSProtection() {
        return KeyFlags.hasDenyStoreWithOSProtection(this.flags);
    }

    public boolean isScoringEnabled() {return  KeyFlags.isScoringEnabled(this.flags);}

    public boolean isAutosignEnabled() {return KeyFlags.isAutosignEnabled(this.flags);}

    public boolean isRemoteUpdateEnabled() {return KeyFlags.isRemoteUpdateEnabled(this.flags);}

    public boolean areOnlineCredentialsRequired() {return KeyFlags.areOnlineCredentialsRequired(this.flags);}

    /**
     * Returns the hash of the decrypted kHmac and kAuth used as activation code for renewal
     * @return result with hash bytes or error
     */
    public @NonNull CryptoHelper.CryptographyOperationResult getActivationCodeForRenewal() {

        CryptoHelper.CryptographyOperationResult proofOfCodeResult = new CryptoHelper.CryptographyOperationResult();
        if (!isReadyToSign()) {
            Logger.logError("PCUser", "User is not ready to sign");
            proofOfCodeResult.error = new PCError(13);
            return proofOfCodeResult;
        }

        byte[] passwordBytes = KeyHandleStore.getKeyBytes(credentialsHandle);
        // Holds the unwrapped, still password-encrypted HMAC key.
        byte[] wrappedKey = getKeyCipher().unwrap(getEncryptedHmacKey());

        CryptoHelper.KEKGenerationResult kekResult = getCryptoHelper().generateKEKFromPassword(passwordBytes, userId.getBytes());
        SecretKey kek = kekResult.key;
        if (kek == null) {
            Logger.logError("PCUser", "Failed to generate KEK: " + kekResult.error);
            proofOfCodeResult.error = kekResult.error;
            return proofOfCodeResult;
        }

        CryptoHelper.CryptographyOperationResult res = decryptKey(kek, wrappedKey, 1);
        if (res.result == null) {
            Logger.logError("PCUser", "Failed to decrypt jey with generated KEK: " + res.error);
            proofOfCodeResult.error = res.error;
            return proofOfCodeResult;
        }

        // The hash covers the decrypted HMAC key plus the raw kAuth. A hash failure is returned as
        // the result itself, with its error set.
        CryptoHelper.CryptographyOperationResult hashResult = getCryptoHelper().generateHash(concatKeys(res.result, getKeyCipher().unwrap(kAuth)));
        if (hashResult.result == null) {
            Logger.logError("PCUser", "Failed to generate hash with error: " + hashResult.error);
        }

        return hashResult;
    }

    public int getActivationCodeLength() {
        return activationCodeLength;
    }

    @Override
    public @NonNull  String toString() {
        // Calls isReadyToSign, so logging a user can prune expired keys from the handle store.
        return "PCUser { id = " + userId +
                "; name = " + name +
                "; flags = " + flags +
                "; type = " + type +
                "; public key is set = " + (publicKey != null) +
                "; ready to sign = " + isReadyToSign() +
                "}";
    }

    public enum PCCodeType {
        PC_CODE_TYPE_SIGN, PC_CODE_TYPE_AUTH
    }

    /** Possible types of extended authorization on the server */
    public enum ExtendedAuthMethods {
        PC_CODEWORD("codeword"), PC_OZ_BIOMETRY("oz_biometry");

        private final String value;

        ExtendedAuthMethods(String value) {
            this.value = value;
        }

        protected static ExtendedAuthMethods fromValue(String value) {
            ExtendedAuthMethods res = null;
            for (ExtendedAuthMethods v : ExtendedAuthMethods.values()) {
                // Matching ignores case, and a null or unknown value yields null.
                if (v.getValue().equalsIgnoreCase(value)) {
                    res = v;
                    break;
                }
            }

            return res;
        }

        protected String getValue() {
            return value;
        }
    }

    static class EncryptedKeyBundle implements Serializable {
        byte[] encryptedData;
        byte[] iv;
        byte[] hmac;

        JSONObject toJson() {
            // Returns null unless all three parts are present, so a freshly constructed bundle
            // serializes to null.
            if (encryptedData == null || hmac == null || iv == null) return null;

            try {
                JSONObject obj = new JSONObject();
                obj.put("data", ByteConverter.byteToBase64String(encryptedData));
                obj.put("hmac", ByteConverter.byteToBase64String(hmac));
                obj.put("iv", ByteConverter.byteToBase64String(iv));

                return obj;
            } catch (JSONException e) {
                Logger.logErrorWithThrowable("PCUser", "Failed to construct json for encrypted key", e);
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof EncryptedKeyBundle)) return false;
            EncryptedKeyBundle that = (EncryptedKeyBundle) o;
            // Compares contents, not array references, so two bundles with equal bytes are equal.
            // hashCode follows the same rule.
            return Arrays.equals(encryptedData, that.encryptedData) &&
                    Arrays.equals(iv, that.iv) &&
                    Arrays.equals(hmac, that.hmac);
        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(encryptedData);
            result = 31 * result + Arrays.hashCode(iv);
            result = 31 * result + Arrays.hashCode(hmac);
            return result;
        }
    }

}

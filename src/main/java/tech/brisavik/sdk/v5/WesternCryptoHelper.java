/*
 * Supplies the SHA-256, HMAC-SHA256, AES, PBKDF2 and EC P-256 operations for the SDK's
 * CryptoHelper contract, using the platform JCA providers and, on Android 6 and later, the Android
 * KeyStore. Every public operation returns a result object that carries either a value or a
 * PCError, so no checked exception reaches the caller. Key material travels in one of two forms: a
 * KeyStore alias, where the private key never leaves the store, or raw PKCS#8/X.509 bytes held in
 * memory. generateKeyPair and exportKeyPair choose the form, and generateSignature accepts either.
 * The shared private helpers signCheck, padData/unpadData and the HMAC routines tie the operations
 * together.
 */
package tech.brisavik.sdk.v5;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import tech.brisavik.sdk.v5.utils.PCError;

/**
 * Keeps no per-call state beyond the cached instance, so every method builds fresh Cipher, Mac,
 * Signature and KeyStore objects each time it is called.
 */
public class WesternCryptoHelper extends CryptoHelper {

    /**
     * Created by getInstance on its first call and returned on every later call.
     */
    private static WesternCryptoHelper instance;

    /**
     * Creates the instance on first use and returns the same object afterwards.
     */
    public static WesternCryptoHelper getInstance() {
        if (instance == null)
            instance = new WesternCryptoHelper();
        return instance;
    }

    // P is password, S is salt, c is number of iterations and i is block index
    private byte[] computeBlock(byte[] P, byte[] S, int c, int i) throws InvalidKeyException, NoSuchAlgorithmException {
        // Computes one PBKDF2-HMAC-SHA256 block F(P, S, c, i). The HMAC input for the first round
        // is the salt followed by the block index as a 4-byte big-endian integer.
        byte[] inputData = new byte[S.length + 4]; // S || Int(i), 4 bytes for i (32-bit number)

        System.arraycopy(S, 0, inputData, 0, S.length);

        // Big-endian encoding of i, most significant byte first. For example, i = 1 gives the
        // bytes 00 00 00 01, and i = 258 gives 00 00 01 02.
        inputData[S.length] = (byte) (i >> 24 & 0xFF);
        inputData[S.length + 1] = (byte) (i >> 16 & 0xFF);
        inputData[S.length + 2] = (byte) (i >> 8 & 0xFF);
        inputData[S.length + 3] = (byte) (i & 0xFF);

        // Each U is a 32-byte HMAC-SHA256 output keyed with the password, so T is always 32 bytes
        // long.
        byte[] U = hmacSha256(P, inputData); // U_1
        byte[] T = U; // T_i = U_1 ^ U_2 ^ ... ^ U_c

        // The loop runs c - 1 times. When c is 1, and likewise when c is 0 or negative, the loop
        // body never runs and the block is just U_1.
        for (int j = 2; j <= c; j++) {
            U = hmacSha256(P, U); // U for iteration j
            T = xorBytes(T, U); // XOR accumulated result
        }

        return T; // f(P, S, c, i) == T
    }

    /**
     * Creates and initialises a new Mac on every call. computeBlock calls it c times per block, so
     * the cost grows linearly with the iteration count.
     */
    private byte[] hmacSha256(byte[] key, byte[] data) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256");
        mac.init(secretKey);
        return mac.doFinal(data);
    }

    /**
     * The output length follows a, so b must be at least as long as a or the loop throws
     * ArrayIndexOutOfBoundsException. In computeBlock both arrays are 32-byte HMAC outputs.
     */
    private byte[] xorBytes(byte[] a, byte[] b) {
        byte[] result = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            result[i] = (byte) (a[i] ^ b[i]);
        }
        return result;
    }

    /**
     * Returns the 32-byte SHA-256 digest of the whole array, computed in one pass. A null input is
     * reported as error 51 rather than thrown.
     */
    @NonNull
    @Override
    public CryptographyOperationResult generateHash(byte[] initialData) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        try {
            // An empty but non-null array is still hashed and yields the SHA-256 digest of empty
            // input.
            if (initialData != null) {
              MessageDigest localMessageDigest = MessageDigest.getInstance("SHA-256");
              localMessageDigest.update(initialData);
              result.result = localMessageDigest.digest();
            } else {
              Logger.logWarning("WesternCryptoHelper","Given data to be hashed is null, returning null");
              result.error = new PCError(51, new IllegalArgumentException("Data for hashing is null"));
            }
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
            Logger.logErrorWithThrowable("WesternCryptoHelper","Got exception generating hash", e);
            result.error = new PCError(50, e);
        }
        return result;
    }

    /**
     * Streaming variant: it drains the provider block by block into a single digest. The provider
     * is consumed, so the same provider cannot be hashed again afterwards.
     */
    @NonNull
    public CryptographyOperationResult generateHash(@NonNull PCDataProvider initialData) {
    CryptographyOperationResult result = new CryptographyOperationResult();
    try {
      MessageDigest localMessageDigest = MessageDigest.getInstance("SHA-256");
      // Null or empty blocks are skipped, which does not change the digest. A provider that yields
      // no data produces the digest of empty input.
      while (initialData.hasMoreData()) {
        byte[] segment = initialData.getNextDataBlock();
        if (segment != null && segment.length > 0) {
          localMessageDigest.update(segment);
        }
      }
      result.result = localMessageDigest.digest();
    } catch (NoSuchAlgorithmException e) {
      result.error = new PCError(42, e);
    } catch (Exception e) {
      Logger.logErrorWithThrowable("WesternCryptoHelper","Got exception generating hash", e);
      result.error = new PCError(50, e);
    }
    return result;
}

    /**
     * Returns an HMAC-SHA256 Mac keyed with the raw bytes and ready for update/doFinal calls. The
     * caller owns it and must not share it across threads.
     */
    @Override
    Mac createMac(byte[] key) throws InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        SecretKeySpec secretKey = new SecretKeySpec(key, "HmacSHA256"); // Create key from byte array
        mac.init(secretKey); // Init mac with key
        return mac;
    }

    /**
     * Expects data laid out as AES ciphertext followed by a 32-byte HMAC-SHA256, the same layout
     * encryptWithKey produces. It decrypts the ciphertext, recomputes the HMAC over the padded
     * plaintext with the same AES key, and unpads only if the two HMACs match.
     */
    @Override
    CryptographyOperationResult decryptWithKey(SecretKey key, byte[] data, byte[] sourceMac, byte[] hmacSecret) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        // Requires at least 32 bytes of ciphertext plus the 32-byte HMAC. For example, an 80-byte
        // input splits into 48 ciphertext bytes and 32 HMAC bytes.
        if (data.length < 64) {
            Logger.logError("WesternCryptoHelper","Data to be decrypted is too short");
            result.error = new PCError(51, new IllegalArgumentException("Encrypted key length is less than 64 bytes which is weird"));
        } else {
            // Everything except the last 32 bytes is ciphertext. With NoPadding its length must be
            // a multiple of 16, otherwise doFinal throws and the catch below reports error 47.
            byte[] dataToDecrypt = new byte[data.length - 32];
            System.arraycopy(data, 0, dataToDecrypt, 0, data.length - 32);
            String algo = "AES/ECB/NoPadding";
            try {
                Cipher cipher = Cipher.getInstance(algo);
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] decryptedKey = cipher.doFinal(dataToDecrypt);
                if (decryptedKey != null) {
                    // Validate against HMACSHA256
                    Mac sha256HMAC = Mac.getInstance("HmacSHA256");
                    // The AES key itself keys the HMAC, which matches how encryptWithKey built the
                    // tag.
                    sha256HMAC.init(key);
                    byte[] calculatedMac = sha256HMAC.doFinal(decryptedKey);
                    if (calculatedMac == null) {
                      Logger.logError("WesternCryptoHelper","Calculated hmac is null");
                      result.error = new PCError(47, new IllegalStateException("Calculated HMAC for decrypted key is null"));
                    } else {
                        byte[] sourceHmac = new byte[32];
                        System.arraycopy(data, data.length - 32, sourceHmac, 0, 32);
                        // MessageDigest.isEqual compares every byte regardless of where the first
                        // difference lies. A mismatch yields error 5 and no plaintext is returned.
                        if (MessageDigest.isEqual(sourceHmac, calculatedMac)) {
                            // The HMAC was computed over the padded block, so padding is removed
                            // only after verification succeeds.
                            result.result = unpadData(decryptedKey);
                        } else {
                          Logger.logError("WesternCryptoHelper","HMACs do not match");
                          result.error = new PCError(5);
                        }
                    }
                } else {
                  Logger.logError("WesternCryptoHelper","Decrypted data is null");
                  result.error = new PCError(47, new IllegalStateException("Decrypted key is null"));
                }
            } catch (NoSuchAlgorithmException e) {
                result.error = new PCError(42, e);
            } catch (Exception e) {
              Logger.logErrorWithThrowable("WesternCryptoHelper","Got exception while decrypting key", e);
                result.error = new PCError(47, e);
            }
        }
        return result;
    }

    /**
     * Produces AES ciphertext of the padded input followed by a 32-byte HMAC-SHA256 of that same
     * padded input, keyed with the AES key. decryptWithKey reverses exactly this layout.
     */
    @Override
    CryptographyOperationResult encryptWithKey(SecretKey key, byte[] keyToEncrypt, byte[] targetMac, byte[] hmacSecret) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        // padData is called with block size 32. Its output has to be a multiple of 16 bytes,
        // because NoPadding rejects any other length.
        byte[] data = padData(keyToEncrypt, 32);
        Logger.logDebug("WesternCryptoHelper","Data size: " + data.length);
        String algo = "AES/ECB/NoPadding";
        try {
            Cipher cipher = Cipher.getInstance(algo);
            // Do not use iv because we will use ECB
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedKey = cipher.doFinal(data);
          Logger.logInfo("WesternCryptoHelper","Ciphering done");
            if (encryptedKey != null) {
                // Create HMAC
                Mac sha256HMAC = Mac.getInstance("HmacSHA256");
                sha256HMAC.init(key);
                // The tag covers the padded plaintext, not the ciphertext, so decryptWithKey must
                // decrypt first and check second.
                byte[] calculatedMac = sha256HMAC.doFinal(data);
                if (calculatedMac == null) {
                  Logger.logError("WesternCryptoHelper","Calculated hmac is null");
                  result.error = new PCError(46, new IllegalStateException("Calculated HMAC for key is null"));
                } else {
                  if (Logger.errorEnabled)
                    Logger.logVerbose("WesternCryptoHelper","Generated HMAC = " + ByteConverter.byteToHex(calculatedMac));
                    // Output length equals the ciphertext length plus 32. For example, 32 padded
                    // bytes give 64 bytes in total, which is exactly the minimum that
                    // decryptWithKey accepts.
                    byte[] combinedData = new byte[encryptedKey.length + calculatedMac.length];
                    System.arraycopy(encryptedKey, 0, combinedData, 0, encryptedKey.length);
                    System.arraycopy(calculatedMac, 0, combinedData, encryptedKey.length, calculatedMac.length);
                  Logger.logDebug("WesternCryptoHelper","Hmac appended to encrypted data");
                  result.result = combinedData;
                }
            } else {
              Logger.logError("WesternCryptoHelper","Encrypted data is null");
              result.error = new PCError(46, new IllegalStateException("Encrypted key is null"));
            }
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
          Logger.logErrorWithThrowable("WesternCryptoHelper","Got exception while encrypting key", e);
            result.error = new PCError(46, e);
        }
        return result;
    }

    /**
     * Creates an EC P-256 key pair. It tries the Android KeyStore first, returning the public key
     * and an alias with no private bytes. If that fails it generates the pair in software,
     * returning PKCS#8 private and X.509 public bytes with no alias.
     */
    @NonNull
    @Override
    public KeyPairGenerationResult generateKeyPair(@Nullable byte[] derivedKey) {
        PublicKey publicKey;
        PrivateKey privateKey;
        KeyPairGenerationResult result = new KeyPairGenerationResult();
        //try to use android KeyStore first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          Logger.logInfo("WesternCryptoHelper","Running on Android 6+, trying to use KeyStore for key pair generation");
            // A random UUID plus the current time in milliseconds gives each key a fresh alias, so
            // a new pair never overwrites an existing entry.
            String keyAlias = UUID.randomUUID().toString() + "_" + System.currentTimeMillis();
          Logger.logInfo("WesternCryptoHelper","Alias will be used to store a key: " + keyAlias);
            try {
              Logger.logInfo("WesternCryptoHelper","get KeyPairGenerator instance");
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
              Logger.logInfo("WesternCryptoHelper","initialize");
                // DIGEST_NONE is authorised alongside SHA-256, because generateSignature signs an
                // already computed hash with NONEwithECDSA when generateHash is true. SHA-256 is
                // also what signCheck uses.
                kpg.initialize(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("prime256v1"))
                    .build());
              Logger.logInfo("WesternCryptoHelper","generate");
                KeyPair keyPair = kpg.generateKeyPair();
              Logger.logInfo("WesternCryptoHelper","extracting values");
                publicKey = keyPair.getPublic();
                privateKey = keyPair.getPrivate();
                //convert keys to bytes
                byte[] publicKeyBytes;
                publicKeyBytes = publicKey.getEncoded();
              Logger.logInfo("WesternCryptoHelper","public key is " + ByteConverter.byteToHex(publicKeyBytes));
                //validate key pair
                if (!signCheck(privateKey, publicKey)) {
                  // A pair that fails the sign/verify test is deleted from the store before the
                  // exception, so no unusable alias is left behind.
                  Logger.logError("WesternCryptoHelper","Generated key pair produces invalid signature, throwing exception");
                  Logger.logInfo("WesternCryptoHelper","Invalid key pair was removed: " + (deleteKey(keyAlias) == null));
                    // Throwing here falls into the catch below, which only logs. Execution then
                    // continues into the software path instead of returning an error.
                    throw new Exception("Generated key pair is invalid, trying to use default programmatic provider instead");
                }
              Logger.logInfo("WesternCryptoHelper","The key is generated in KeyStore");
                result.error = null;
                result.publicKey = publicKeyBytes;
                // The private key stays inside the KeyStore. Callers must keep keyAlias to sign
                // later.
                result.privateKey = null;
                result.keyAlias = keyAlias;
                return result;
            } catch (Exception e) {
              Logger.logErrorWithThrowable("WesternCryptoHelper","Failed to generate KeyPair in Android Key store, programmatic implementation will be used", e);
            }
        }
        // Reached on API levels below 23 and also after any KeyStore failure above.
        try {
            //use default programmatic implementation
          Logger.logInfo("WesternCryptoHelper","Building ECGenParameterSpec with prime256v1");
            ECGenParameterSpec ecGenParameterSpec = new ECGenParameterSpec("prime256v1");
          Logger.logInfo("WesternCryptoHelper","get KeyPairGenerator instance");
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
          Logger.logInfo("WesternCryptoHelper","initialize");
            kpg.initialize(ecGenParameterSpec, new SecureRandom());
          Logger.logInfo("WesternCryptoHelper","generate");
            KeyPair keyPair = kpg.genKeyPair();
          Logger.logInfo("WesternCryptoHelper","extracting values");
            publicKey = keyPair.getPublic();
            privateKey = keyPair.getPrivate();
            //convert keys to bytes
            byte[] publicKeyBytes;
            publicKeyBytes = publicKey.getEncoded();
          Logger.logInfo("WesternCryptoHelper","public key is " + ByteConverter.byteToHex(publicKeyBytes));
            // getEncoded on an EC private key gives PKCS#8 bytes. Wrapping them lets the same
            // bytes be returned and checked.
            PKCS8EncodedKeySpec pkcs8 = new PKCS8EncodedKeySpec(privateKey.getEncoded());
            // Round-trips both keys through their byte encodings before testing them, which proves
            // that the returned bytes can be imported again by generateSignature.
            if (!verifyKeyPair(pkcs8.getEncoded(), publicKey.getEncoded())) {
              Logger.logError("WesternCryptoHelper","Generated key pair produces invalid signature");
                result.error = new PCError(15);
                result.privateKey = null;
                result.publicKey = null;
                result.keyAlias = null;
                return result;
            }
            result.error = null;
            // The software pair is returned as raw bytes. The caller owns the private key material
            // from here on.
            result.privateKey = pkcs8.getEncoded();
            result.publicKey = publicKey.getEncoded();
            result.keyAlias = null;
            return result;
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
            result.privateKey = null;
            result.publicKey = null;
            result.keyAlias = null;
            return result;
        } catch (Exception e) {
          Logger.logErrorWithThrowable("WesternCryptoHelper","Got exception while generating key pair with SC", e);
            result.error = new PCError(39, e);
            result.privateKey = null;
            result.publicKey = null;
            result.keyAlias = null;
            return result;
        }
    }

    /**
     * Creates an ECDSA signature over all of the provider's data. A KeyStore alias takes
     * precedence over raw PKCS#8 bytes when both are given. The data provider is drained exactly
     * once, in whichever branch runs.
     */
    @NonNull
    @Override
    public CryptographyOperationResult generateSignature(@Nullable String keyAlias, @Nullable byte[] privateKey, @Nullable byte[] hashingSecret, @NonNull PCDataProvider data, boolean generateHash, boolean useAlternativeEncryption) {
        CryptographyOperationResult result = new CryptographyOperationResult();
      Logger.logInfo("WesternCryptoHelper","Generating signature");
        // At least one key source is required. With neither, the method returns error 51 without
        // touching the provider.
        if (keyAlias != null || privateKey != null) {
            try {
                // Stays null if getPrivateKey fails or the alias is unknown. That case ends in
                // error 39 below.
                PrivateKey pinPK = null;
                //obtain a private key
                if (keyAlias != null) {
                  Logger.logInfo("WesternCryptoHelper","Extracting key from KeyStore");
                    //we are working with Android Key Store
                    pinPK = getPrivateKey(keyAlias);
                } else {
                  Logger.logInfo("WesternCryptoHelper","Extracting key from RAM");
                    //we are working with exported key pair
                    KeyFactory keyFactory = KeyFactory.getInstance("EC");
                  Logger.logInfo("WesternCryptoHelper","Factory created for algorithm EC");
                    PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey);
                    pinPK = keyFactory.generatePrivate(pkcs8EncodedKeySpec);
                }
                //generate signature
                if (pinPK != null) {
                  Logger.logInfo("WesternCryptoHelper","Private key imported");
                  // NONEwithECDSA signs the 32-byte SHA-256 digest computed here as-is. The result
                  // therefore verifies in the same way as SHA256withECDSA over the raw data, so
                  // both branches yield compatible signatures.
                  String algorithm = generateHash ? "NONEwithECDSA" : "SHA256withECDSA";
                  Signature ecdsaSign = Signature.getInstance(algorithm);
                  Logger.logInfo("WesternCryptoHelper","Signer created for algorithm " + algorithm);
                  ecdsaSign.initSign(pinPK);
                  if (generateHash) {
                    // calculate hash and sign it
                    Logger.logInfo("WesternCryptoHelper", "Generating hash before signing");
                    try {
                      MessageDigest localMessageDigest = MessageDigest.getInstance("SHA-256");
                      while (data.hasMoreData()) {
                        byte[] segment = data.getNextDataBlock();
                        if (segment != null && segment.length > 0) {
                          // Chunks are written to the log only when verbose logging is on and the
                          // chunk is at most 1024 bytes. Larger chunks are hashed without being
                          // logged.
                          if (Logger.verboseEnabled) {
                            if (segment.length <= 1024) {
                              Logger.logVerbose("WesternCryptoHelper", "Adding data chunk: " + ByteConverter.byteToHex(segment));
                            }
                          }
                          localMessageDigest.update(segment);
                        }
                      }
                      byte[] initialData = localMessageDigest.digest();
                      Logger.logDebug("WesternCryptoHelper", "Generated hash: " + ByteConverter.byteToHex(initialData));
                      // Only the 32-byte digest reaches the signer in this branch.
                      ecdsaSign.update(initialData);
                    } catch (NoSuchAlgorithmException e) {
                      result.error = new PCError(42, e);
                      return result;
                    } catch (Exception e) {
                      Logger.logErrorWithThrowable("WesternCryptoHelper", "Got exception generating hash", e);
                      result.error = new PCError(50, e);
                      return result;
                    }
                  } else {
                    // generate signature of raw data
                    while (data.hasMoreData()) {
                      // Null or empty blocks are skipped, matching the hashing branch.
                      byte[] segment = data.getNextDataBlock();
                      if (segment != null && segment.length > 0) {
                        if (Logger.verboseEnabled) {
                          if (segment.length <= 1024) {
                            Logger.logVerbose("WesternCryptoHelper", "Adding data chunk: " + ByteConverter.byteToHex(segment));
                          }
                        }
                        ecdsaSign.update(segment);
                      }
                    }
                  }
                    // sign() returns the signature in the encoding produced by the provider. Its
                    // length can vary from call to call for ECDSA.
                    byte[] signature = ecdsaSign.sign();
                    if (signature == null || signature.length == 0) {
                        result.error = new PCError(49, new IllegalStateException("Generated signature is null or empty"));
                    } else {
                      Logger.logInfo("WesternCryptoHelper","Signature generated: " + signature.length + " bytes");
                        result.result = signature;
                    }
                } else {
                  Logger.logError("WesternCryptoHelper","Private key is null, cannot continue");
                    result.error = new PCError(39);
                }
            } catch (NoSuchAlgorithmException e) {
                result.error = new PCError(42, e);
            } catch (Exception e) {
              Logger.logErrorWithThrowable("WesternCryptoHelper","Got exception while generating signature", e);
                result.error = new PCError(49, e);
            }
        } else {
            result.error = new PCError(51, new IllegalArgumentException("Both key alias and key value are null"));
        }
        return result;
    }

    /**
     * Returns null on success, and also when no key has that alias, which is only logged as a
     * warning. Any KeyStore error is returned as error 39 instead of being thrown.
     */
    @Override
    PCError deleteKey(String keyAlias) {
      Logger.logInfo("WesternCryptoHelper","Trying to delete key from KeyStore with alias " + keyAlias);
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded with a null parameter before any lookup.
            keyStore.load(null);
            if (keyStore.containsAlias(keyAlias))
                keyStore.deleteEntry(keyAlias);
            else
                Logger.logWarning("WesternCryptoHelper","No key with alias " + keyAlias + " found in key store");
            return null;
        } catch (Exception e) {
          Logger.logErrorWithThrowable("WesternCryptoHelper","Got exception trying to delete key", e);
            return new PCError(39, e);
        }
    }

    /**
     * Reads the X.509-encoded public key from the certificate stored with the alias. A missing
     * certificate, a missing key or an empty encoding all throw inside the try and end as error
     * 39.
     */
    @NonNull
    @Override
    public CryptographyOperationResult getPublicKey(String keyAlias) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            Certificate certificate = keyStore.getCertificate(keyAlias);
            if (certificate != null) {
                PublicKey publicKey = certificate.getPublicKey();
                if (publicKey != null) {
                    byte[] encodedPK = publicKey.getEncoded();
                    if (encodedPK == null || encodedPK.length == 0) {
                        throw new IllegalStateException("Encoded public key for alias " + keyAlias + " is null or empty");
                    }
                    result.result = encodedPK;
                } else {
                    throw new IllegalStateException("Public key for alias " + keyAlias + " is null");
                }
            } else {
                throw new IllegalStateException("Certificate for alias " + keyAlias + " is null");
            }
        } catch (Exception e) {
          Logger.logErrorWithThrowable("WesternCryptoHelper","Cannot extract public key by alias " + keyAlias, e);
            result.error = new PCError(39, e);
        }
        return result;
    }

    /**
     * Pads the input with block size 32 and encrypts it with AES. Unlike encryptWithKey, it
     * appends no HMAC, so decryptData has nothing to verify.
     */
    @NonNull
    @Override
    public CryptographyOperationResult encryptData(@NonNull SecretKey storageKey, @NonNull byte[] dataToEncrypt, @Nullable byte[] encryptionSecret) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        // The padded length must be a multiple of 16 for NoPadding to accept it.
        byte[] data = padData(dataToEncrypt, 32);
        Logger.logDebug("WesternCryptoHelper","Data size: " + data.length);
        String algo = "AES/ECB/NoPadding";
        try {
            Cipher cipher = Cipher.getInstance(algo);
            cipher.init(Cipher.ENCRYPT_MODE, storageKey);
            byte[] encryptedData = cipher.doFinal(data);
          Logger.logInfo("WesternCryptoHelper","Ciphering done");
            if (encryptedData == null) {
              Logger.logError("WesternCryptoHelper","Encrypted data is null");
              result.error = new PCError(46, new IllegalStateException("Encrypted data is null"));
            } else  {
                result.result = encryptedData;
            }
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
          Logger.logErrorWithThrowable("WesternCryptoHelper","Got exception while encrypting data", e);
            result.error = new PCError(46, e);
        }
        return result;
    }

    /**
     * Reverses encryptData: it decrypts the whole array and strips the padding. The input length
     * must be a multiple of 16, otherwise doFinal throws and the method returns error 47.
     */
    @NonNull
    @Override
    public CryptographyOperationResult decryptData(@NonNull SecretKey storageKey, @NonNull byte[] encryptedData, @Nullable byte[] encryptionSecret) {
        CryptographyOperationResult result = new CryptographyOperationResult();
        String algo = "AES/ECB/NoPadding";
        try {
            Cipher cipher = Cipher.getInstance(algo);
            cipher.init(Cipher.DECRYPT_MODE, storageKey);
            byte[] decryptedData = cipher.doFinal(encryptedData);
            if (decryptedData != null) {
                // No integrity check runs, so a wrong key still decrypts to bytes. Whether those
                // bytes are accepted depends on what unpadData does with them.
                result.result = unpadData(decryptedData);
            } else {
              Logger.logError("WesternCryptoHelper","Decrypted data is null");
              result.error = new PCError(47, new IllegalStateException("Decrypted key is null"));
            }
        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
          Logger.logErrorWithThrowable("WesternCryptoHelper","Got exception while decrypting data", e);
            result.error = new PCError(47, e);
        }
        return result;
    }

    @NonNull
    @Override
    public CryptographyOperationResult decryptLicense(byte[] encryptedLicense, byte[] privateKey, byte[] publicKey) {
        return new CryptographyOperationResult();
    }

    @Override
    public boolean hasValidLicense() {
        return true;
    }

    @Override
    public boolean installAndSaveLicenses(@NonNull List<PCLicense> sdkLicensesList) {
        return true;
    }

    /**
     * Imports a PKCS#8 EC private key, together with the certificate carrying its public key, into
     * the Android KeyStore under a fresh alias. If the import or its sign/verify test fails, it
     * returns the raw private bytes instead. Both outcomes report no error and return the
     * certificate's public key.
     */
    public KeyPairGenerationResult exportKeyPair(byte[] privateKey, Certificate certificate) {
        KeyPairGenerationResult result = new KeyPairGenerationResult();
        //try to export the keys to Android Key Store if possible
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          Logger.logInfo("WesternCryptoHelper","Running on Android 6+, trying to use KeyStore for key pair generation");
            // Built like the aliases in generateKeyPair, so an import never replaces an existing
            // entry.
            String keyAlias = UUID.randomUUID().toString() + "_" + System.currentTimeMillis();
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                KeyFactory keyFactory = KeyFactory.getInstance("EC");
                PrivateKey key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
                // No protection parameter is passed, so the entry is stored with the store's
                // default settings.
                keyStore.setEntry(keyAlias, new KeyStore.PrivateKeyEntry(key, new Certificate[]{certificate}), null);
                //Validate imported values
                PrivateKey pk = (PrivateKey) keyStore.getKey(keyAlias, null);
                // The key is read back from the store and tested against the certificate's public
                // key, which proves that the stored entry, not the in-memory key, can sign.
                if (!signCheck(pk, certificate.getPublicKey())) {
                  Logger.logError("WesternCryptoHelper","Imported key pair produces invalid signature, throwing exception");
                  Logger.logInfo("WesternCryptoHelper","Invalid key pair was removed: " + (deleteKey(keyAlias) == null));
                  // The bad entry is already deleted at this point. The throw leads to the
                  // raw-bytes fallback after the catch.
                  throw new Exception("Imported key pair is invalid, trying to use default programmatic provider instead");
                }
                result.error = null;
                result.privateKey = null;
                result.publicKey = null;
                result.keyAlias = keyAlias;
              Logger.logInfo("WesternCryptoHelper","Successfully exported key to key store");
                result.publicKey = certificate.getPublicKey().getEncoded();
                return result;
            } catch (Exception e) {
              Logger.logErrorWithThrowable("WesternCryptoHelper","Failed to export key pair to Android key store. Will return original values", e);
            }
        }
        //Either Android version is too low to save keys to Android KeyStore, or the keys are invalid. Must return them as byte values
      Logger.logWarning("WesternCryptoHelper","Could not export keys to Android KeyStore, returning raw keys");
        // Fallback path: the caller keeps the private bytes it passed in, and no alias exists.
        result.error = null;
        result.privateKey = privateKey;
        result.publicKey = certificate.getPublicKey().getEncoded();
        result.keyAlias = null;
        return result;
    }

    /**
     * PBKDF2 with HMAC-SHA256, producing a 32-byte key. Because one HMAC-SHA256 output is exactly
     * 32 bytes, a single block T_1 makes up the whole derived key.
     */
    @NonNull
    @Override
    public KEKGenerationResult PBKDF2(byte[] password, byte[] salt, int iterations) {
        KEKGenerationResult result = new KEKGenerationResult();
        try {
          if (Logger.errorEnabled) {
            Logger.logVerbose("WesternCryptoHelper","S = " + ByteConverter.byteToHex(salt));
          }
          Logger.logVerbose("WesternCryptoHelper","c = " + iterations + "; dkLen = " + 32);

            // l is the number of blocks, ceil(32 / 32) = 1, and r is the byte length of the last
            // block, 32, so no truncation is needed.
            int l = 1;
            int r = 256 / 8;
          Logger.logVerbose("WesternCryptoHelper","l = " + l + "; r = " + r);
            byte[] dk = new byte[256 / 8];
            int dkOffset = 0;

            int i = 1;
            // Block indices start at 1 in PBKDF2, so T_1 is computed with i = 1.
            byte[] ti = computeBlock(password, salt, iterations, i); // T_i = f(P, S, c, i)
            System.arraycopy(ti, 0, dk, dkOffset, ti.length);

            // The 32 derived bytes become an AES-256 key for use with encryptData, decryptData and
            // the key-wrapping methods.
            result.key = new SecretKeySpec(dk, "AES");

        } catch (NoSuchAlgorithmException e) {
            result.error = new PCError(42, e);
        } catch (Exception e) {
          Logger.logErrorWithThrowable("WesternCryptoHelper","Caught exception computing PBKDF2",e);
            result.error = new PCError(44, e);
        }
        return result;
    }

    /**
     * Parses PKCS#8 private and X.509 public bytes as EC keys, then runs signCheck. Any parse
     * failure is logged and reported as false instead of being thrown.
     */
    boolean verifyKeyPair(byte[] privateKey, byte[] publicKey) {
        try {
            PrivateKey pk = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(privateKey));
            PublicKey ppk = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey));
            return signCheck(pk, ppk);
        } catch (Exception e) {
          Logger.logErrorWithThrowable("WesternCryptoHelper","Exception caught while getting keys from byte values", e);
        }
        return false;
    }

    /**
     * Signs a fixed 32-character ASCII string with SHA256withECDSA and verifies it with the public
     * key. The method returns true only when verification succeeds and reports every exception as
     * false.
     */
    boolean signCheck(PrivateKey privateKey, PublicKey publicKey) {
        try {
            //fixed test data
            String data = "12345678901234567890123456789012";

            //try to sign data
            Signature ecdsaSign = Signature.getInstance("SHA256withECDSA");
            ecdsaSign.initSign(privateKey);
            // The string holds only digits, so getBytes yields the same 32 bytes whatever the
            // default charset is.
            ecdsaSign.update(data.getBytes());
            byte[] signature = ecdsaSign.sign();

            //validate signed data
            Signature ecdsaVerify = Signature.getInstance("SHA256withECDSA");
            ecdsaVerify.initVerify(publicKey);
            ecdsaVerify.update(data.getBytes());
            if (ecdsaVerify.verify(signature))
                return true;
          Logger.logError("WesternCryptoHelper", "signCheck failed, verify result is negative");
        } catch (Exception e) {
            Logger.logErrorWithThrowable("WesternCryptoHelper","Exception caught while signCheck", e);
        }
        return false;
    }

    /**
     * Returns null when the alias has no key or when loading fails, so callers must check for
     * null. generateSignature does this and reports error 39.
     */
    PrivateKey getPrivateKey(String keyAlias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return (PrivateKey) keyStore.getKey(keyAlias, null);
        } catch (Exception e) {
          Logger.logErrorWithThrowable("WesternCryptoHelper","Cannot extract key by alias " + keyAlias, e);
        }
        return null;
    }
}

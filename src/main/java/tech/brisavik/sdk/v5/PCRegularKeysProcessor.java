/*
 * Provides the key-processing operations for regular users: generating a signature key pair and
 * returning its public key, confirming and declining batches of transactions, and building a
 * renewal request. Both process and renew follow the same first steps. They unwrap the user's
 * encrypted HMAC key, derive a key from the stored credential bytes and the user id, and decrypt
 * the HMAC key with it. Process then shares that HMAC key, and the optional private key, with
 * every transaction task it submits to a fixed thread pool sized by threadCountFor. Errors and
 * most results go through PCSDK.runCallback, but per-transaction results are delivered straight
 * from the pool threads.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetPublicKeyCallback;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCMultipleProcessingCallback;
import tech.brisavik.sdk.v5.utils.PCRenewRequestCallback;

public final class PCRegularKeysProcessor implements PCKeysProcessor {

  private static final String LOG_TAG = "PCRegularKeysProcessor";

  /**
   * Created lazily by getInstance; the private constructor leaves getInstance as the only way to
   * obtain an instance.
   */
  private static PCRegularKeysProcessor instance;

  @NonNull
  public static PCRegularKeysProcessor getInstance() {
    if (null == instance) {
      instance = new PCRegularKeysProcessor();
    }

    return instance;
  }

  private PCRegularKeysProcessor() {
  }

  /**
   * Returns at once because key generation runs on a new thread. The callback receives
   * user.publicKey only when generateKeyPair returned no error, and receives that error otherwise.
   */
  @Override
  public void getPublicKey(@NonNull PCUser user, @NonNull PCGetPublicKeyCallback callback) {
    new Thread(() -> {
      Logger.logInfo(LOG_TAG, "Generating keypair");
      PCError error = user.generateKeyPair(PCUser.KeyPairType.SIGNATURE);
      Logger.logInfo(LOG_TAG, "Done with result " + error);
      if (null == error) {
        PCSDK.runCallback(() -> callback.success(user.publicKey));
      } else {
        PCSDK.runCallback(() -> callback.error(error));
      }
    }).start();
  }

  /**
   * Blocks the calling thread until every confirmation result is built, so it belongs on a worker
   * thread. Declination tasks are only submitted, and shutdown lets them keep running after this
   * method returns. A null list counts as empty.
   */
  @WorkerThread
  @Override
  public void process(
      @NonNull PCUser user,
      @Nullable List<PCTransaction> transactionsToConfirm,
      @Nullable List<PCTransaction> transactionsToDecline,
      @NonNull PCMultipleProcessingCallback callback) {
    Logger.logInfo(LOG_TAG, " --- processing transactions: " + (transactionsToConfirm == null ? 0 : transactionsToConfirm.size()) + " to be confirmed; " + (transactionsToDecline == null ? 0 : transactionsToDecline.size()) + " to be declined");
    Logger.logInfo(LOG_TAG, "STEP 1. Checking if PCUser is in valid state");
    // Any nonzero code stops processing before any key material is touched and is reported wrapped
    // in a PCError.
    int validationError = SdkHelper.validateUserForSigning(user);
    if (validationError != 0) {
      Logger.logError(LOG_TAG, "User " + user.userId + " is in inappropriate state to perform confirmation or declination");
      PCSDK.runCallback(() -> callback.error(new PCError(validationError)));
      return;
    }

    Logger.logInfo(LOG_TAG, "STEP 2. Extracting kHMAC to reuse for processing all transactions");
    // The HMAC key is decrypted once here and shared by every confirmation and declination task
    // below.
    byte[] hmacKeyBlob = user.getKeyCipher().unwrap(user.getEncryptedHmacKey());
    if (null == hmacKeyBlob) {
      PCSDK.runCallback(() -> callback.error(new PCError(16)));
      return;
    }

    // The derived key decrypts both the HMAC key and, further down, the optional private key; its
    // inputs are the bytes behind credentialsHandle and the user id bytes.
    CryptoHelper.KEKGenerationResult kek = user.getCryptoHelper().generateKEKFromPassword(KeyHandleStore.getKeyBytes(user.credentialsHandle), user.userId.getBytes());
    if (null != kek.error) {
      Logger.logError(LOG_TAG, "Failed to generate KEK");
      PCSDK.runCallback(() -> callback.error(kek.error));
      return;
    }

    CryptoHelper.CryptographyOperationResult hmacKeyBytes = user.decryptKey(kek.key, hmacKeyBlob, 1);
    if (null != hmacKeyBytes.error) {
      PCSDK.runCallback(() -> callback.error(hmacKeyBytes.error));
      return;
    }

    Logger.logInfo(LOG_TAG, "STEP 3. Preparing thread pool to process transactions in parallel");
    // Null and empty lists are treated alike; for example, 3 to confirm and null to decline give a
    // transactionsCount of 3.
    boolean hasTransactionsToConfirm = transactionsToConfirm != null && transactionsToConfirm.size() > 0;
    boolean hasTransactionsToDecline = transactionsToDecline != null && transactionsToDecline.size() > 0;
    int transactionsCount = 0;
    if (hasTransactionsToConfirm) {
      transactionsCount += transactionsToConfirm.size();
    }
    if (hasTransactionsToDecline) {
      transactionsCount += transactionsToDecline.size();
    }
    int availableProcessors = threadCountFor(transactionsCount);
    Logger.logInfo(LOG_TAG, "Processing " + transactionsCount + " transactions in " + availableProcessors + " threads");
    ExecutorService threadPool;
    // If the fixed pool cannot be created, processing falls back to a single worker thread instead
    // of failing.
    try {
      threadPool = Executors.newFixedThreadPool(availableProcessors);
    } catch (Exception e) {
      Logger.logErrorWithThrowable(LOG_TAG, "Failed to allocate " + availableProcessors + " threads", e);
      threadPool = Executors.newSingleThreadExecutor();
    }

    Logger.logInfo(LOG_TAG, "STEP 4. Executing confirmation tasks");
    if (hasTransactionsToConfirm) {
      // Stays null when the user has no legacy private key and is then passed as null to
      // buildSignedConfirmation.
      byte[] transactionPrivateKeyBlob = null;
      if (user.legacyPrivateKey != null) {
        Logger.logInfo(LOG_TAG, "STEP 4.1. Extracting private key to sign all the transactions");
        transactionPrivateKeyBlob = user.getKeyCipher().unwrap(user.getEncryptedEcdsaKey());
        if (null == transactionPrivateKeyBlob) {
          PCSDK.runCallback(() -> callback.error(new PCError(16)));
          // Every early return made after the pool exists shuts the pool down first.
          threadPool.shutdown();
          return;
        }
        CryptoHelper.CryptographyOperationResult transactionPrivateKeyBytes = user.decryptKey(kek.key, transactionPrivateKeyBlob, 6);
        Logger.logInfo(LOG_TAG, "Private key was extracted: " + (transactionPrivateKeyBytes.result != null));
        if (null != transactionPrivateKeyBytes.error) {
          PCSDK.runCallback(() -> callback.error(transactionPrivateKeyBytes.error));
          threadPool.shutdown();
          return;
        }
        // The variable is reused to hold the decrypted key bytes rather than the unwrapped blob.
        transactionPrivateKeyBlob = transactionPrivateKeyBytes.result;
      }
      // For GOST users the key lock is held from the cryptContainer call with false until the call
      // with true after all confirmations finish. It is released on the error, completion and
      // interruption paths below.
      if (user.type == PCUser.PCUSER_TYPE_GOST) {
        GostCryptoHelper.keyLock.acquireUninterruptibly();
        PCError e = GostCryptoHelper.getInstance().cryptContainer(user.signKeyAlias, false);
        if (null != e) {
          GostCryptoHelper.keyLock.release();
          threadPool.shutdown();
          PCSDK.runCallback(() -> callback.error(e));
          return;
        }
      }
      // Effectively final copy so that the task lambdas can capture it.
      final byte[] transactionKey = transactionPrivateKeyBlob;
      // One count per confirmation. Each task counts down once its result is built, so the await
      // below returns when every result exists.
      CountDownLatch countDownLatch = new CountDownLatch(transactionsToConfirm.size());
      for (final PCTransaction tr : transactionsToConfirm) { // confirm each currently available transaction
        threadPool.submit(() -> {
          Logger.logDebug(LOG_TAG, "Getting confirmation result for transaction " + tr.transactionId);
          PCConfirmationResult confirmationResult = PCTransactionsManager.buildSignedConfirmation(user, tr, hmacKeyBytes.result, transactionKey, false);
          Logger.logDebug(LOG_TAG, "Got confirmation result for transaction " + tr.transactionId);
          countDownLatch.countDown();
          callback.onNextConfirmationResult(confirmationResult);
        });
      }

      // waiting for completion of all tasks
      try {
        countDownLatch.await();
        if (user.type == PCUser.PCUSER_TYPE_GOST) {
          PCError error = GostCryptoHelper.getInstance().cryptContainer(user.signKeyAlias, true);
          GostCryptoHelper.keyLock.release();
          if (null != error) {
            PCSDK.runCallback(() -> callback.error(error));
            threadPool.shutdown();
            return;
          }
        }
      } catch (InterruptedException e) {
        Logger.logErrorWithThrowable(LOG_TAG, "Interrupted: ", e);
        // Restores the interrupt flag for callers. Processing then stops without submitting any
        // declinations and without reporting an error through the callback.
        Thread.currentThread().interrupt();
        if (user.type == PCUser.PCUSER_TYPE_GOST) {
          GostCryptoHelper.keyLock.release();
        }
        threadPool.shutdown();
        return;
      }
    }

    Logger.logInfo(LOG_TAG, "STEP 5. Executing declination tasks");
    if (hasTransactionsToDecline) {
      // Declinations need only the HMAC key and use no latch, so nothing waits for them here.
      for (final PCTransaction tr : transactionsToDecline) { // decline each currently available transaction
        threadPool.submit(() -> {
          Logger.logDebug(LOG_TAG, "Getting declination result for transaction " + tr.transactionId);
          PCDeclinationResult declinationResult = PCTransactionsManager.prepareDeclination(user, tr, hmacKeyBytes.result);
          Logger.logDebug(LOG_TAG, "Got declination result for transaction " + tr.transactionId);
          callback.onNextDeclinationResult(declinationResult);
        });
      }
    }
    // Already-queued tasks still run after shutdown, but no new tasks are accepted.
    threadPool.shutdown();
  }

  /**
   * Runs synchronously and reports only through the callback. It builds a request holding the HMAC
   * and signature of the transaction, signed with the last argument true. The request also carries
   * a hex activation code and, when the user has a public key, a new key pair whose public key is
   * signed with the current key.
   */
  @Override
  public void renew(
      @NonNull PCUser user,
      @NonNull PCTransaction transaction,
      @NonNull String externalAlias,
      @NonNull PCRenewRequestCallback callback) {
    if (!user.isReadyToSign()) {
      PCSDK.runCallback(() -> callback.error(new PCError(13)));
      return;
    }

    // Read once and used both to derive the key here and to sign the new public key further down.
    byte[] credentials = KeyHandleStore.getKeyBytes(user.credentialsHandle);

    Logger.logInfo(LOG_TAG, "Getting HMAC and signature with existing keys");
    byte[] hmacKeyBlob = user.getKeyCipher().unwrap(user.getEncryptedHmacKey());
    if (null == hmacKeyBlob) {
      PCSDK.runCallback(() -> callback.error(new PCError(16)));
      return;
    }

    CryptoHelper.KEKGenerationResult kek = user.getCryptoHelper().generateKEKFromPassword(credentials, user.userId.getBytes());
    if (null != kek.error) {
      Logger.logError(LOG_TAG, "Failed to generate KEK");
      PCSDK.runCallback(() -> callback.error(kek.error));
      return;
    }

    CryptoHelper.CryptographyOperationResult hmacKey = user.decryptKey(kek.key, hmacKeyBlob, 1);
    if (null != hmacKey.error) {
      PCSDK.runCallback(() -> callback.error(hmacKey.error));
      return;
    }

    byte[] privateKeyBytes = null;
    // Here the presence of the encrypted key decides whether a private key is decrypted, whereas
    // process checks legacyPrivateKey; without the key, privateKeyBytes stays null.
    if (user.getEncryptedEcdsaKey() != null) {
      Logger.logInfo(LOG_TAG, "Extracting encrypted private key");
      byte[] privateKeyBlob = user.getKeyCipher().unwrap(user.getEncryptedEcdsaKey());
      if (null == privateKeyBlob) {
        PCSDK.runCallback(() -> callback.error(new PCError(16)));
        return;
      }
      CryptoHelper.CryptographyOperationResult key = user.decryptKey(kek.key, privateKeyBlob, 6);
      if (null != key.error) {
        PCSDK.runCallback(() -> callback.error(key.error));
        return;
      }
      privateKeyBytes = key.result;
    }

    PCConfirmationResult confirmationResult = PCTransactionsManager.buildSignedConfirmation(user, transaction, hmacKey.result, privateKeyBytes, true);
    if (confirmationResult.error != null) {
      Logger.logError(LOG_TAG, "Failed to get HMAC and signature, result = " + confirmationResult.error);
      PCSDK.runCallback(() -> callback.error(confirmationResult.error));
      return;
    }

    PCRenewRequest renewRequest = new PCRenewRequest();
    renewRequest.setHmac(confirmationResult.confirmation.confirmCode);
    renewRequest.setSignature(confirmationResult.confirmation.signature);
    CryptoHelper.CryptographyOperationResult activationCode = user.getActivationCodeForRenewal();
    if (null != activationCode.error) {
      Logger.logError(LOG_TAG, "Failed to calculate activation code");
      PCSDK.runCallback(() -> callback.error(activationCode.error));
      return;
    }
    renewRequest.setActivationCode(ByteConverter.byteToHex(activationCode.result));

    if (user.publicKey != null) { // replace the existing key pair with a newly generated one
      Logger.logInfo(LOG_TAG, "Public key exists, generating new key pair for the replacement");
      // The new pair is generated with the UTF-8 bytes of PasswordPolicy.DEFAULT_PASSWORD, not
      // with the user's credentials.
      CryptoHelper.KeyPairGenerationResult newKeyPair = user.getCryptoHelper().generateKeyPair(PasswordPolicy.DEFAULT_PASSWORD.getBytes(StandardCharsets.UTF_8));
      if (null != newKeyPair.error) {
        Logger.logError(LOG_TAG, "Failed to generate new key pair, result = " + newKeyPair.error);
        PCSDK.runCallback(() -> callback.error(newKeyPair.error));
        return;
      }
      Logger.logInfo(LOG_TAG, "New key pair is generated, signing new public key with a new private key");
      renewRequest.setNewPublicKey(newKeyPair.publicKey);
      renewRequest.setNewPrivateKey(newKeyPair.privateKey);
      renewRequest.setNewKeyAlias(newKeyPair.keyAlias);
      PCPlainDataProvider dataProvider = new PCPlainDataProvider(newKeyPair.publicKey);
      // Signs the new public key with the user's existing key alias, decrypted private key and
      // credentials, passing hasSignaturePair through unchanged.
      CryptoHelper.CryptographyOperationResult cryptographyOperationResult = user.getCryptoHelper().generateSignature(user.signKeyAlias, privateKeyBytes, credentials, dataProvider, user.hasSignaturePair, true);
      if (null != cryptographyOperationResult.error) {
        PCSDK.runCallback(() -> callback.error(cryptographyOperationResult.error));
        return;
      }
      renewRequest.setNewPublicKeySignature(ByteConverter.byteToHex(cryptographyOperationResult.result));
    }

    PCSDK.runCallback(() -> callback.success(renewRequest));
  }

  /**
   * Leaves one processor free, never exceeds the number of actions and never goes below one. For
   * example, 8 processors and 3 actions give min(7, 3) = 3. A single processor gives 0, which is
   * raised to 1, and 0 actions also yield 1.
   */
  int threadCountFor(int numberOfActions) {
    int availableProcessors = Runtime.getRuntime().availableProcessors();
    int maxThreadCount = availableProcessors - 1;
    maxThreadCount = Math.min(maxThreadCount, numberOfActions);
    if (maxThreadCount == 0) {
      maxThreadCount = 1;
    }
    return maxThreadCount;
  }
}

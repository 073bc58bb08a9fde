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

public final class PCRegularKeysProcessor implements PCKeysProcessor
{

    private static PCRegularKeysProcessor instance;

    @NonNull
    public static PCRegularKeysProcessor getInstance()
    {
        if (instance == null)
            instance = new PCRegularKeysProcessor();
        return instance;
    }

    private PCRegularKeysProcessor()
    {
    }

    @Override
    public void getPublicKey(@NonNull PCUser user, @NonNull PCGetPublicKeyCallback callback)
    {

        new Thread(() ->
        {
            Logger.info("PCRegularKeysProcessor", "Generating keypair");
            final PCError error = user.generateKeyPairFor(PCUser.KeyPurpose.SIGNATURE);
            Logger.info("PCRegularKeysProcessor", "Done with result " + error);
            if (error == null)
                PCSDK.runOnCallbackThread(() -> callback.success(user.publicKey));
            else
                PCSDK.runOnCallbackThread(() -> callback.error(error));
        }).start();
    }

    /**
     * Creates confirmations and declinations for transactions. Invokes callback for every result,
     * or with an error if the user's state or keys can't be used.
     *
     * @param transactionsToConfirm transactions to be confirmed
     * @param transactionsToDecline transactions to be declined
     * @param callback functor which will be invoked upon successfully creating confirmation/declination, or in error case
     */
    @Override
    @WorkerThread
    public void process(@NonNull PCUser user,
                        @Nullable List<PCTransaction> transactionsToConfirm,
                        @Nullable List<PCTransaction> transactionsToDecline,
                        @NonNull final PCMultipleProcessingCallback callback)
    {

        Logger.info("PCRegularKeysProcessor", " --- processing transactions: " + (transactionsToConfirm == null ? 0 : transactionsToConfirm.size()) + " to be confirmed; " + (transactionsToDecline == null ? 0 : transactionsToDecline.size()) + " to be declined");

        Logger.info("PCRegularKeysProcessor", "STEP 1. Checking if PCUser is in valid state");
        int errorCode;
        if ((errorCode = FingerprintConfig.checkUserState(user)) != 0)
        {
            Logger.warn("PCRegularKeysProcessor", "User is in inappropriate state to perform confirmation or declination");
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(errorCode)));
            return;
        }

        Logger.info("PCRegularKeysProcessor", "STEP 2. Extracting kHMAC to reuse for processing all transactions");
        final byte[] encHmacKek = user.getKeyStorage().getKey(user.getHmacAlias());
        if (encHmacKek == null)
        {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(16)));
            return;
        }
        final CryptoHelper.KEKGenerationResult kekResult = user.getCryptoHelper().generateKEKFromPassword(KeyStorage.getSalt(user.saltData), user.credentials.getBytes());
        if (kekResult.error != null)
        {
            Logger.warn("PCRegularKeysProcessor", "Failed to generate KEK");
            PCSDK.runOnCallbackThread(() -> callback.error(kekResult.error));
            return;
        }
        final CryptoHelper.CryptographyOperationResult hmacKekResult = user.decryptWithKey(kekResult.key, encHmacKek, 1);
        if (hmacKekResult.error != null)
        {
            PCSDK.runOnCallbackThread(() -> callback.error(hmacKekResult.error));
            return;
        }

        Logger.info("PCRegularKeysProcessor", "STEP 3. Preparing thread pool to process transactions in parallel");
        final boolean needToProcessConfirmations = transactionsToConfirm != null && transactionsToConfirm.size() > 0;
        final boolean needToProcessDeclinations  = transactionsToDecline != null && transactionsToDecline.size() > 0;
        int totalActions = 0;
        if (needToProcessConfirmations)
            totalActions += transactionsToConfirm.size();
        if (needToProcessDeclinations)
            totalActions += transactionsToDecline.size();
        final int numberOfThreads = calculateThreadCount(totalActions);
        Logger.info("PCRegularKeysProcessor", "Processing " + totalActions + " transactions in " + numberOfThreads + " threads");
        ExecutorService pool;
        try
        {
            pool = Executors.newFixedThreadPool(numberOfThreads);
        }
        catch (Exception e)
        {
            Logger.debug("PCRegularKeysProcessor", "Failed to allocate " + numberOfThreads + " threads", e);
            pool = Executors.newSingleThreadExecutor();
        }

        Logger.info("PCRegularKeysProcessor", "STEP 4. Executing confirmation tasks");
        if (needToProcessConfirmations)
        {
            final byte[] kPrivate;
            if (user.privateKeyData != null)
            {
                Logger.info("PCRegularKeysProcessor", "STEP 4.1. Extracting private key to sign all the transactions");
                final byte[] privateKeyKekEncrypted = user.getKeyStorage().getKey(user.getPrivateKeyAlias());
                if (privateKeyKekEncrypted == null)
                {
                    PCSDK.runOnCallbackThread(() -> callback.error(new PCError(16)));
                    pool.shutdown();
                    return;
                }
                final CryptoHelper.CryptographyOperationResult privateKey = user.decryptWithKey(kekResult.key, privateKeyKekEncrypted, 6);
                Logger.info("PCRegularKeysProcessor", "Private key was extracted: " + (privateKey.result != null));
                if (privateKey.error != null)
                {
                    PCSDK.runOnCallbackThread(() -> callback.error(privateKey.error));
                    pool.shutdown();
                    return;
                }
                kPrivate = privateKey.result;
            }
            else
                kPrivate = null;

            // GOST storage: the container semaphore is held while the confirmations are signed
            // and released after all of them have completed.
            if (user.storageType == 1)
            {
                GostCryptoHelper.semaphore.acquireUninterruptibly();
                final PCError containerValidation = GostCryptoHelper.getInstance().validateContainer(user.containerName, false);
                if (containerValidation != null)
                {
                    GostCryptoHelper.semaphore.release();
                    pool.shutdown();
                    PCSDK.runOnCallbackThread(() -> callback.error(containerValidation));
                    return;
                }
            }

            final CountDownLatch latch = new CountDownLatch(transactionsToConfirm.size());
            for (final PCTransaction pcTransaction : transactionsToConfirm)
            {
                pool.submit(() ->
                {

                    Logger.debug("PCRegularKeysProcessor", "Getting confirmation result for transaction " + pcTransaction.transactionId);
                    final PCConfirmationResult confirmationResult = PCTransactionsManager.signConfirmation(
                            user,
                            pcTransaction,
                            hmacKekResult.result,
                            kPrivate,
                            false
                    );
                    Logger.debug("PCRegularKeysProcessor", "Got confirmation result for transaction " + pcTransaction.transactionId);
                    latch.countDown();
                    callback.onNextConfirmationResult(confirmationResult);
                });
            }

            try
            {
                latch.await();

                // GOST storage: finishes the container access and releases the semaphore.
                if (user.storageType == 1)
                {
                    final PCError containerValidation = GostCryptoHelper.getInstance().validateContainer(user.containerName, true);
                    GostCryptoHelper.semaphore.release();
                    if (containerValidation != null)
                    {
                        PCSDK.runOnCallbackThread(() -> callback.error(containerValidation));
                        pool.shutdown();
                        return;
                    }
                }
            }
            catch (InterruptedException e)
            {
                Logger.debug("PCRegularKeysProcessor", "Interrupted: ", e);
                Thread.currentThread().interrupt();
                if (user.storageType == 1)
                    GostCryptoHelper.semaphore.release();
                pool.shutdown();
                return;
            }
        }

        Logger.info("PCRegularKeysProcessor", "STEP 5. Executing declination tasks");
        if (needToProcessDeclinations)
        {
            for (final PCTransaction pcTransaction : transactionsToDecline)
                pool.submit(() ->
                {
                    Logger.debug("PCRegularKeysProcessor", "Getting declination result for transaction " + pcTransaction.transactionId);
                    final PCDeclinationResult declinationResult = PCTransactionsManager.prepareDeclination(
                            user,
                            pcTransaction,
                            hmacKekResult.result
                    );
                    Logger.debug("PCRegularKeysProcessor", "Got declination result for transaction " + pcTransaction.transactionId);
                    callback.onNextDeclinationResult(declinationResult);
                });
        }
        pool.shutdown();
    }

    /**
     * Builds a renewal request: signs the transaction with the current keys, calculates the activation code
     * and, if the user has a public key, generates a new key pair and signs the new public key.
     * Errors are delivered through the callback.
     *
     * @param user user whose keys are renewed
     * @param transaction transaction data to sign
     * @param externalAlias external key alias
     * @param callback functor which will be invoked upon successfully creating the request, or in error case
     */
    @Override
    public void renew(@NonNull PCUser user, @NonNull PCTransaction transaction, @NonNull String externalAlias, @NonNull PCRenewRequestCallback callback)
    {
        if (!user.isReadyToSign())
        {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(13)));
            return;
        }

        final byte[] salt = KeyStorage.getSalt(user.saltData);

        Logger.info("PCRegularKeysProcessor", "Getting HMAC and signature with existing keys");

        final byte[] kEncHmac = user.getKeyStorage().getKey(user.getHmacAlias());
        if (kEncHmac == null)
        {
            PCSDK.runOnCallbackThread(() -> callback.error(new PCError(16)));
            return;
        }
        final CryptoHelper.KEKGenerationResult kekResult = user.getCryptoHelper().generateKEKFromPassword(salt, user.credentials.getBytes());
        if (kekResult.error != null)
        {
            Logger.warn("PCRegularKeysProcessor", "Failed to generate KEK");
            PCSDK.runOnCallbackThread(() -> callback.error(kekResult.error));
            return;
        }
        final CryptoHelper.CryptographyOperationResult kHmac = user.decryptWithKey(kekResult.key, kEncHmac, 1);
        if (kHmac.error != null)
        {
            PCSDK.runOnCallbackThread(() -> callback.error(kHmac.error));
            return;
        }
        final byte[] kPrivate;
        if (user.getPrivateKeyAlias() != null)
        {
            Logger.info("PCRegularKeysProcessor", "Extracting encrypted private key");
            final byte[] kEncPrivate = user.getKeyStorage().getKey(user.getPrivateKeyAlias());
            if (kEncPrivate == null)
            {
                PCSDK.runOnCallbackThread(() -> callback.error(new PCError(16)));
                return;
            }

            final CryptoHelper.CryptographyOperationResult cryptoResult = user.decryptWithKey(kekResult.key, kEncPrivate, 6);
            if (cryptoResult.error != null)
            {
                PCSDK.runOnCallbackThread(() -> callback.error(cryptoResult.error));
                return;
            }
            kPrivate = cryptoResult.result;
        }
        else
            kPrivate = null;


        final PCConfirmationResult confirmationResult = PCTransactionsManager.signConfirmation(
                user,
                transaction,
                kHmac.result,
                kPrivate,
                true
        );
        if (confirmationResult.error != null)
        {
            Logger.warn("PCRegularKeysProcessor", "Failed to get HMAC and signature, result = " + confirmationResult.error);
            PCSDK.runOnCallbackThread(() -> callback.error(confirmationResult.error));
            return;
        }

        final PCRenewRequest renewRequest = new PCRenewRequest();
        renewRequest.confirmCode = confirmationResult.confirmation.confirmCode;
        renewRequest.signature = confirmationResult.confirmation.signature;

        final CryptoHelper.CryptographyOperationResult activationCode = user.getActivationCodeForRenewal();
        if (activationCode.error != null)
        {
            Logger.warn("PCRegularKeysProcessor", "Failed to calculate activation code");
            PCSDK.runOnCallbackThread(() -> callback.error(activationCode.error));
            return;
        }
        renewRequest.activationCode = ByteConverter.byteToHex(activationCode.result);

        if (user.publicKey != null)
        {
            Logger.info("PCRegularKeysProcessor", "Public key exists, generating new key pair for the replacement");
            final CryptoHelper.KeyPairGenerationResult newKeyPairResult = user.getCryptoHelper().generateKeyPair(KeyAliasConstants.KEY_ALIAS.getBytes(StandardCharsets.UTF_8));
            if (newKeyPairResult.error != null)
            {
                Logger.warn("PCRegularKeysProcessor", "Failed to generate new key pair, result = " + newKeyPairResult.error);
                PCSDK.runOnCallbackThread(() -> callback.error(newKeyPairResult.error));
                return;
            }
            Logger.info("PCRegularKeysProcessor", "New key pair is generated, signing new public key with a new private key");
            renewRequest.publicKey = newKeyPairResult.publicKey;
            renewRequest.privateKey = newKeyPairResult.privateKey;
            renewRequest.keyAlias = newKeyPairResult.keyAlias;
            final PCPlainDataProvider data = new PCPlainDataProvider(renewRequest.publicKey);
            final CryptoHelper.CryptographyOperationResult signature = user.getCryptoHelper().generateSignature(user.containerName, kPrivate, salt, data, user.legacyFlag, true);
            if (signature.error != null)
            {
                PCSDK.runOnCallbackThread(() -> callback.error(signature.error));
                return;
            }
            renewRequest.publicKeySignature = ByteConverter.byteToHex(signature.result);
        }

        PCSDK.runOnCallbackThread(() -> callback.success(renewRequest));
    }

    /**
     * Calculates how many threads to use for processing multiple transactions: one fewer than the
     * available processors, capped by the number of actions. If that gives 0, returns 1 and all the
     * transactions are processed one after another.
     * @param numberOfActions number of available transactions to process.
     * @return number of threads to use for the multiple processing.
     */
    int calculateThreadCount(int numberOfActions)
    {
        final int availableProcessors = Runtime.getRuntime().availableProcessors();
        final int threads = Math.min(availableProcessors - 1, numberOfActions);

        if (threads == 0)
            return 1;

        return threads;
    }
}

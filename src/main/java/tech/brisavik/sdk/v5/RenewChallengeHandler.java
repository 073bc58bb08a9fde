/*
 * Receives the server's renew challenge and starts key renewal. It builds a transaction from the
 * challenge plus fresh random data and hands it to the keys processor, whose result goes to a
 * RenewRequestCallback. Errors from the challenge request are forwarded to the renew callback.
 */
package tech.brisavik.sdk.v5;

import java.util.UUID;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;

class RenewChallengeHandler implements InteractionManager.DataCallback {
    final PCRenewCallback callback;
    final PCKeysProcessor keysProcessor;
    final PCUser user;

    RenewChallengeHandler(PCRenewCallback callback, PCKeysProcessor keysProcessor, PCUser user) {
        this.callback = callback;
        this.keysProcessor = keysProcessor;
        this.user = user;
    }

    @Override
    public void success(AuthChallengeData keyChallenge) {
        Logger.logInfo(PCUsersManager.TAG, " -- Challenge from server successfully received");
        // Composing the transaction and calling keysProcessor.renew run on a new thread, not on
        // the thread that delivered the challenge.
        new Thread(() -> {
            Logger.logInfo(PCUsersManager.TAG, " -- STEP 2. Composing transaction...");
            //Transaction in form of binaryData
            String requestId = UUID.randomUUID().toString();
            // This random data is also kept as the nonce in RenewRequestCallback, which later
            // sends it hex-encoded along with the HMAC and signature.
            byte[] randomData = RandomStrings.randomString(32).getBytes();
            byte[] challenge = ByteConverter.hexStr2Bytes(keyChallenge.getChallenge());
            // Challenge bytes come first, then the random bytes, so a 16-byte challenge gives 16 +
            // randomData.length bytes.
            byte[] binaryData = new byte[challenge.length + randomData.length];

            System.arraycopy(challenge, 0, binaryData, 0, challenge.length);
            System.arraycopy(randomData, 0, binaryData, challenge.length, randomData.length);

            PCTransaction transaction = new PCTransaction();
            transaction.appendBinaryData(binaryData);

            Logger.logInfo(PCUsersManager.TAG, " -- Transaction composed");
            Logger.logInfo(PCUsersManager.TAG, " -- STEP 3. Getting HMAC and signature, generating new key pair");
            keysProcessor.renew(user, transaction, requestId, new RenewRequestCallback(this, user, randomData, requestId, callback));
        }).start();
    }

    @Override
    public void error(PCError error, PCNetError netError) {
        // A request error takes precedence; netError is passed only when error is null.
        PCSDK.runCallback(() -> callback.error(error != null ? error: netError));
    }

}

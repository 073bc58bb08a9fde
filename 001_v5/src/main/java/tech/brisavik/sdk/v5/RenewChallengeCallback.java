/*
 * Handles the server's reply to the renewal challenge request: an error goes to the app's
 * PCRenewCallback. A received challenge is turned, on a new thread, into a renewal transaction
 * that the keys processor signs. The random user data appended to the challenge is handed to
 * RenewRequestCallback, which later sends it back with the HMAC and signature.
 */
package tech.brisavik.sdk.v5;

import java.util.UUID;

import androidx.annotation.Nullable;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;

class RenewChallengeCallback implements InteractionManager.ChallengeCallback {
    final PCRenewCallback callback;
    final PCKeysProcessor processor;
    final PCUser user;

    RenewChallengeCallback(PCRenewCallback callback, PCKeysProcessor processor, PCUser user) {
        this.callback = callback;
        this.processor = processor;
        this.user = user;
    }

    @Override
    public void error(@Nullable PCError errorFromServer, @Nullable PCNetError netError) {
        // A server error takes precedence; the network error is reported only when the server gave
        // none.
        PCSDK.runOnCallbackThread(() -> callback.error((errorFromServer == null) ? netError : errorFromServer));
    }

    @Override
    public void onChallenge(ChallengeData keyChallenge) {
        Logger.info(PCUsersManager.class.getSimpleName(), " -- Challenge from server successfully received");
        Thread t = new Thread(() -> {
            Logger.info(PCUsersManager.class.getSimpleName(), " -- STEP 2. Composing transaction...");

            String transactionId = UUID.randomUUID().toString();
            String userData = RandomStringGenerator.generate(32);
            byte[] userDataArray = userData.getBytes();
            byte[] keyChallengeArray = ByteConverter.hexStr2Bytes(keyChallenge.getChallenge());
            // The payload is the hex-decoded challenge followed by the user data bytes; for
            // example, 16 challenge bytes plus 32 single-byte characters give 48 bytes.
            byte[] payload = new byte[keyChallengeArray.length + userDataArray.length];

            System.arraycopy(keyChallengeArray, 0, payload, 0, keyChallengeArray.length);
            System.arraycopy(userDataArray, 0, payload, keyChallengeArray.length, userDataArray.length);

            PCTransaction renewTransactionDetails = new PCTransaction();
            renewTransactionDetails.appendBinaryData(payload);

            Logger.info(PCUsersManager.class.getSimpleName(), " -- Transaction composed");
            Logger.info(PCUsersManager.class.getSimpleName(), " -- STEP 3. Getting HMAC and signature, generating new key pair");

            // A fresh random UUID names the renewal transaction, and the processor's result
            // continues in RenewRequestCallback.
            processor.renew(user, renewTransactionDetails, transactionId, new RenewRequestCallback(this, user, userDataArray, transactionId, callback));
        });

        t.start();
    }
}

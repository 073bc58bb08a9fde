/*
 * Receives the renewal request built by the keys processor and sends it to the server; a processor
 * error goes to the app's PCRenewCallback on the callback thread. It holds the renewal state
 * gathered so far and is passed on to RenewUserCallback, which reads the app callback from it.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCRenewRequestCallback;

class RenewRequestCallback implements PCRenewRequestCallback {
    final PCUser user;
    final byte[] userData;
    final String transactionId;
    final PCRenewCallback callback;
    final RenewChallengeCallback challengeCallback;

    RenewRequestCallback(RenewChallengeCallback challengeCallback, PCUser user, byte[] userData, String renewTransactionId, PCRenewCallback callback) {
        this.challengeCallback = challengeCallback;
        this.user = user;
        this.userData = userData;
        this.transactionId = renewTransactionId;
        this.callback = callback;
    }

    @Override
    public void success(PCRenewRequest renewRequest) {
        Logger.info(PCUsersManager.class.getSimpleName(), " -- Renew request is ready");
        Logger.info(PCUsersManager.class.getSimpleName(), " -- STEP 4. Sending HMAC and signature to get symmetric keys");

        // The random bytes appended to the challenge are sent back as hex with the HMAC and
        // signature. The request is kept for its activation code.
        PCSDK.getInstance().eventSender.renewResponse(user, ByteConverter.byteToHex(this.userData), renewRequest.hmac, renewRequest.signature, new RenewUserCallback(this, renewRequest));
    }

    @Override
    public void error(PCAbstractError error) {
        PCSDK.runOnCallbackThread(() -> callback.error(error));
    }
}

/*
 * Takes the signed renew request from the keys processor and submits its HMAC and signature to the
 * server, together with the nonce. The server's response goes to a RenewSubmitCallback that also
 * keeps the request. Errors from the keys processor go straight to the renew callback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;
import tech.brisavik.sdk.v5.utils.PCRenewRequestCallback;

class RenewRequestCallback implements PCRenewRequestCallback {
    final RenewChallengeHandler handler;
    final PCUser user;
    /**
     * The random bytes that were appended to the challenge; renewResponse receives them
     * hex-encoded.
     */
    final byte[] nonce;
    final String requestId;
    final PCRenewCallback callback;

    RenewRequestCallback(RenewChallengeHandler handler, PCUser user, byte[] nonce, String requestId, PCRenewCallback callback) {
        this.handler = handler;
        this.user = user;
        this.nonce = nonce;
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override
    public void success(PCRenewRequest renewRequest) {
        Logger.logInfo(PCUsersManager.TAG, " -- Renew request is ready");
        Logger.logInfo(PCUsersManager.TAG, " -- STEP 4. Sending HMAC and signature to get symmetric keys");
        PCSDK.getInstance().interactionManager.renewResponse(user, ByteConverter.byteToHex(nonce), renewRequest.hmac,
                renewRequest.signature, new RenewSubmitCallback(this, renewRequest));
    }

    @Override
    public void error(PCAbstractError error) {
        PCSDK.runCallback(() -> callback.error(error));
    }

}

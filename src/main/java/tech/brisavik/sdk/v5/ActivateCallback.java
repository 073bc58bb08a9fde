/*
 * Continues a renew chain once the renewed user is activated. It either stores that user at once
 * or first registers its new public key, and it sends any failure to the callback given when the
 * renew started.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCActivateCallback;

/**
 * Renew step 6: once the renewed user is activated, replaces the old user with it. When the renew
 * request carries a new key pair, its public key is first registered on the server through
 * AsymStoreCallback; otherwise SymRenewCallback receives the store outcome.
 */
class ActivateCallback implements PCActivateCallback {

    /**
     * Carries the renew request and, through requestCallback, the old user and the caller's
     * callback.
     */
    final RenewSubmitCallback submitCallback;
    final PCUser user;

    ActivateCallback(RenewSubmitCallback submitCallback, PCUser user) {
        this.submitCallback = submitCallback;
        this.user = user;
    }

    @Override
    public void success() {
        Logger.logInfo(PCUsersManager.TAG, " -- Renewed PCUser activated");
        PCRenewRequest request = submitCallback.request;
        // A null newPublicKey sends the chain straight to the store step; otherwise the key goes
        // to the server hex-encoded, with its signature as given.
        if (request.newPublicKey == null) {
            Logger.logInfo(PCUsersManager.TAG, " -- STEP 6. Storing renewed PCUser");
            PCUsersManager.replaceUserAfterRenew(submitCallback.requestCallback.user, user, request, new SymRenewCallback(this));
        } else {
            Logger.logInfo(PCUsersManager.TAG, " -- STEP 6. Registering new public key");
            PCSDK.getInstance().interactionManager.renewAutoSignKey(user, ByteConverter.byteToHex(request.newPublicKey),
                    request.newPublicKeySignature, new AsymStoreCallback(this));
        }
    }

    @Override
    public void error(PCAbstractError error) {
        PCSDK.runCallback(() -> submitCallback.requestCallback.callback.error(error));
    }

}

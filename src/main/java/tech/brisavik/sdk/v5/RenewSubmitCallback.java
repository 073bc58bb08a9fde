/*
 * Handles the server's answer to the renew submission by activating the new user with the
 * activation code carried in the renew request. Errors go to the original renew callback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;

class RenewSubmitCallback implements InteractionManager.CredentialsDataCallback {

    final RenewRequestCallback requestCallback;
    final PCRenewRequest request;

    RenewSubmitCallback(RenewRequestCallback requestCallback, PCRenewRequest request) {
        this.requestCallback = requestCallback;
        this.request = request;
    }

    @Override
    public void success(PCUser newUser) {
        Logger.logInfo(PCUsersManager.TAG, " -- Successfully got new PCUser " + newUser);
        Logger.logInfo(PCUsersManager.TAG, " -- STEP 5. Activating renewed PCUser");
        // PCUsersManager.activate chooses offline or online activation from the new user's
        // settings, and completes at once if the user is already activated.
        PCUsersManager.activate(newUser, request.activationCode, new ActivateCallback(this, newUser));
    }

    @Override
    public void error(PCError error, PCNetError netError) {
        PCRenewCallback finalCallback = requestCallback.callback;
        // error wins over netError whenever it is non-null.
        PCSDK.runCallback(() -> finalCallback.error(error != null ? error : netError));
    }

}

/*
 * Handles the server's answer to the renewal response. The new PCUser it returns is activated with
 * the activation code from the renewal request, continuing in RenewActivateCallback. Errors go to
 * the app's PCRenewCallback, reached through the request callback.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.Nullable;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRenewCallback;

class RenewUserCallback implements InteractionManager.UserCallback {
    final PCRenewRequest request;
    final RenewRequestCallback requestCallback;

    RenewUserCallback(RenewRequestCallback requestCallback, PCRenewRequest request) {
        this.requestCallback = requestCallback;
        this.request = request;
    }

    @Override
    public void success(PCUser user) {
        Logger.info(PCUsersManager.class.getSimpleName(), " -- Successfully got new PCUser " + user);
        Logger.info(PCUsersManager.class.getSimpleName(), " -- STEP 5. Activating renewed PCUser");

        PCUsersManager.activate(user, this.request.activationCode, new RenewActivateCallback(this, user));
    }

    @Override
    public void error(@Nullable PCError errorFromServer, @Nullable PCNetError netError) {
        PCRenewCallback callback = requestCallback.callback;
        // A server error wins over a network error, as in RenewChallengeCallback.
        PCSDK.runOnCallbackThread(() -> callback.error((errorFromServer == null) ? netError : errorFromServer));
    }
}

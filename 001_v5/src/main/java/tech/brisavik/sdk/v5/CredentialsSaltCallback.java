/*
 * Runs the second step of the online password change that PCUsersManager.store starts. When the
 * salt arrives, it records the salt on the user and asks the server to set the credentials. It
 * passes itself to SetCredentialsCallback, so the password, key name and store callback stay
 * reachable. A salt error goes straight to the store callback on the callback thread.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;

class CredentialsSaltCallback implements PCCredentialsCallback {
    final PCUser user;
    final String password;
    final String keyName;
    final PCStoreCallback callback;

    CredentialsSaltCallback(PCUser user, String password, String keyName, PCStoreCallback callback) {
        this.user = user;
        this.password = password;
        this.keyName = keyName;
        this.callback = callback;
    }

    @Override
    public void success(String salt) {
        Logger.debug(PCUsersManager.class.getSimpleName(), "Got salt: " + salt);
        user.credentialsSalt = salt;
        PCSDK.getInstance().eventSender.setCredentials(user, password, new SetCredentialsCallback(this));
    }

    @Override
    public void error(PCAbstractError error) {
        PCSDK.runOnCallbackThread(() -> callback.error(error));
    }
}

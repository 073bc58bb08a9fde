/*
 * Continues an online password store. On receiving the credentials salt, it saves the salt on the
 * user and sets the credentials online, with a SaltSubmitCallback that receives this object. A
 * failure to get the salt goes to the store callback.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCStoreCallback;

class SaltCallback implements PCCredentialsCallback {

    final PCUser user;
    final String password;
    final String keyName;
    final PCStoreCallback callback;

    SaltCallback(PCUser user, String password, String keyName, PCStoreCallback callback) {
        this.user = user;
        this.password = password;
        this.keyName = keyName;
        this.callback = callback;
    }

    @Override
    public void success(String salt) {
        Logger.logDebug(PCUsersManager.TAG, "Got salt: " + salt);
        // The salt is set on the user before setCredentials, so that call sees it on the user.
        user.credentialsSalt = salt;
        PCSDK.getInstance().interactionManager.setCredentials(user, password, new SaltSubmitCallback(this));
    }

    @Override
    public void error(PCAbstractError error) {
        PCSDK.runCallback(() -> callback.error(error));
    }

}

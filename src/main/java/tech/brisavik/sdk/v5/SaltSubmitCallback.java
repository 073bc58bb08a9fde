/*
 * Finishes storing a user once the server has accepted the credentials. success decodes the
 * returned base64 value, stores the record under saltCallback.keyName and only then caches the
 * typed password. Success, a store failure and a server error each reach saltCallback.callback
 * through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import java.nio.charset.StandardCharsets;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCCredentialsCallback;
import tech.brisavik.sdk.v5.utils.PCError;

/**
 * Last step of the online store flow. The base64 credentials value returned by the server becomes
 * the key password of the stored record, and the typed password is cached under the user's
 * password handle, as submitPassword does for an online check.
 */
class SaltSubmitCallback implements PCCredentialsCallback {

    final SaltCallback saltCallback;

    SaltSubmitCallback(SaltCallback saltCallback) {
        this.saltCallback = saltCallback;
    }

    @Override
    public void success(String credentials) {
        Logger.logInfo(PCUsersManager.TAG, "Credentials set online, storing user");
        PCUser user = saltCallback.user;
        PCError error = PCUsersManager.storeUserRecord(user, saltCallback.keyName, ByteConverter.base64ToByte(credentials));
        // The password is cached only after storeUserRecord returned no error, so putKey is never
        // reached when storing the record fails.
        if (error == null) {
            KeyHandleStore.putKey(user.calculatePasswordHandle(), saltCallback.password.getBytes(StandardCharsets.UTF_8));
            PCSDK.runCallback(saltCallback.callback::success);
        } else {
            PCSDK.runCallback(() -> saltCallback.callback.error(error));
        }
    }

    @Override
    public void error(PCAbstractError error) {
        PCSDK.runCallback(() -> saltCallback.callback.error(error));
    }

}

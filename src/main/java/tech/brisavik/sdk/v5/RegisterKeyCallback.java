/*
 * Receives the result of public-key generation started by NetworkInteractorV3.registerUser and
 * finishes the registration. It carries the request body, the optional-part flags, the user and
 * the caller's callback from registerUser to registerUser2. On error the registration stops and
 * the error goes to the caller.
 */
package tech.brisavik.sdk.v5;

import android.os.Bundle;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCGetPublicKeyCallback;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

class RegisterKeyCallback implements PCGetPublicKeyCallback {
    final Bundle bundle;
    final boolean assignPublicKey;
    final PCUser user;
    final boolean hasFingerprint;
    final boolean hasPushAddress;
    final PCRegisterCallback callback;
    final NetworkInteractorV3 interactor;

    RegisterKeyCallback(NetworkInteractorV3 interactor, Bundle bundle, boolean assignPublicKey, PCUser user, boolean hasFingerprint, boolean hasPushAddress, PCRegisterCallback callback) {
        this.interactor = interactor;
        this.bundle = bundle;
        this.assignPublicKey = assignPublicKey;
        this.user = user;
        this.hasFingerprint = hasFingerprint;
        this.hasPushAddress = hasPushAddress;
        this.callback = callback;
    }

    /**
     * Adds the key to the shared bundle in hex. The key is stored on the user only when
     * assignPublicKey is set, which registerUser sets for every processor that is not a
     * PCRegularKeysProcessor. It then calls registerUser2 with true for the newly generated key.
     */
    @Override
    public void success(byte[] key) {
        String hexKey = ByteConverter.byteToHex(key);
        bundle.putString("public_key", hexKey);

        if (assignPublicKey) {
            user.publicKey = key;
        }
        interactor.registerUser2(user, bundle, hasFingerprint, hasPushAddress, true, assignPublicKey, callback);
    }

    @Override
    public void error(PCAbstractError error) {
        // Logs the message and forwards the same error; registerUser2 is never called on this
        // path.
        Logger.logError("PCNetworkInteractorV3", "Key pair generation is done with result " + error.getMessage());
        PCSDK.runCallback(() -> callback.error(error));
    }
}

package tech.brisavik.sdk.v5;

import android.os.Bundle;

import tech.brisavik.sdk.v5.utils.PCAbstractError;
import tech.brisavik.sdk.v5.utils.PCGetPublicKeyCallback;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

class PublicKeyRegistrationCallback implements PCGetPublicKeyCallback {
    final Bundle body;
    final boolean isCustomKeys;
    final PCUser user;
    final boolean fingerprintAdded;
    final boolean pushTokenAdded;
    final PCRegisterCallback callback;

    final NetworkInteractorV3 outer;

    PublicKeyRegistrationCallback(NetworkInteractorV3 outerParam, Bundle b, boolean ick, PCUser pcu, boolean fa, boolean pta, PCRegisterCallback prc) {
        outer = outerParam;

        body = b;
        isCustomKeys = ick;
        user = pcu;
        fingerprintAdded = fa;
        pushTokenAdded = pta;
        callback = prc;
    }

    @Override
    public void success(byte[] publicKey) {
        String publicKeyStr = ByteConverter.byteToHex(publicKey);
        body.putString("public_key", publicKeyStr);
        boolean resultWithCustomKeys = isCustomKeys;
        if (resultWithCustomKeys) {
            user.publicKey = publicKey;
        }
        outer.registerUser2(user, body, fingerprintAdded, pushTokenAdded,
                true, resultWithCustomKeys, callback);
    }

    @Override
    public void error(PCAbstractError error) {
        Logger.logWarning("PCNetworkInteractorV3", "Key pair generation is done with result " + error.getMessage());
        PCSDK.runCallback(() -> callback.error(error));
    }
}

/*
 * Applies the same request chain to registering a user. This object carries pushID,
 * pushServiceType and keysProcessor forward, because onInteractor receives only the interactor and
 * passes this request on to RegisterUserLicenseCallback together with it.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCKeysProcessor;
import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

/**
 * Holds the arguments of the user registration (push ID, push service and keys processor) until the
 * interactor is known, then runs the license check with RegisterUserLicenseCallback. A detection
 * failure is posted to callback via PCSDK.runCallback.
 */
class RegisterUserRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final String pushID;
    final PCPushServiceType pushServiceType;
    final PCKeysProcessor keysProcessor;
    final PCRegisterCallback callback;

    RegisterUserRequest(InteractionManager interactionManager, PCUser user, String pushID, PCPushServiceType pushServiceType, PCKeysProcessor keysProcessor, PCRegisterCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.pushID = pushID;
        this.pushServiceType = pushServiceType;
        this.keysProcessor = keysProcessor;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        // No registration data is sent on this line. The callback constructed with this request
        // holds everything the steps after the license check need.
        interactionManager.checkLicenseAsync(interactor, user, new RegisterUserLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> callback.error(error));
    }
}

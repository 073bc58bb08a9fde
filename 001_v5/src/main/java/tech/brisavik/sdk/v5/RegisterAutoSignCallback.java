package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Registers the auto-sign key once the license step passes. A license error reaches owner.callback
 * unchanged on the callback thread.
 */
class RegisterAutoSignCallback implements InteractionManager.ProceedCallback {
    final RegisterAutoSignInteractorCallback owner;
    final PCNetworkInteractor interactor;

    RegisterAutoSignCallback(RegisterAutoSignInteractorCallback owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onProceed() {
        interactor.registerAutoSignPublicKey(owner.user, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runOnCallbackThread(() -> owner.callback.error(error));
    }
}

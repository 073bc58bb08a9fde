package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Sets credentials once the license step passes. A license error reaches owner.callback unchanged
 * on the callback thread.
 */
class SetCredentialsCallback implements InteractionManager.ProceedCallback {
    final SetCredentialsInteractorCallback owner;
    final PCNetworkInteractor interactor;

    SetCredentialsCallback(SetCredentialsInteractorCallback owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onProceed() {
        interactor.setCredentials(owner.user, owner.credentials, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runOnCallbackThread(() -> owner.callback.error(error));
    }
}

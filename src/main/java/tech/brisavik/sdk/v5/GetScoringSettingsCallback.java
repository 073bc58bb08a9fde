/*
 * Continues a scoring settings request: onSuccess forwards the request's user and callback to the
 * interactor, and error passes the failure through PCSDK.runCallback to the callback's two-slot
 * error, with null first.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCNetError;

class GetScoringSettingsCallback implements InteractionManager.LicenseCallback {
    final ScoringSettingsRequest owner;
    final PCNetworkInteractor interactor;

    GetScoringSettingsCallback(ScoringSettingsRequest owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.getScoringSettings(owner.user, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> owner.callback.error(null, error));
    }
}

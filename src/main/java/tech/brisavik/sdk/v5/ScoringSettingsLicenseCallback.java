/*
 * Requests scoring settings for the user after a successful license check. A license failure goes
 * to the PCGetScoringSettingsCallback with its PCError slot null.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGetScoringSettingsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class ScoringSettingsLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final ScoringSettingsRequest request;

    ScoringSettingsLicenseCallback(ScoringSettingsRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        interactor.getScoringSettings(request.user, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCGetScoringSettingsCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}

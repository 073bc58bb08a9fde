/*
 * Applies the request chain to scoring settings. The user and callback are held across the
 * asynchronous interactor lookup, and onInteractor passes this object with the interactor to
 * ScoringSettingsLicenseCallback, which continues after the license check.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCGetScoringSettingsCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Holds the arguments of fetching scoring settings until the interactor is known, then runs the
 * license check with ScoringSettingsLicenseCallback. A detection failure is posted to callback via
 * PCSDK.runCallback.
 */
class ScoringSettingsRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final PCGetScoringSettingsCallback callback;

    ScoringSettingsRequest(InteractionManager interactionManager, PCUser user, PCGetScoringSettingsCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        interactionManager.checkLicenseAsync(interactor, user, new ScoringSettingsLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // The first argument of PCGetScoringSettingsCallback.error is null; only the network error
        // of the failed lookup is reported.
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}

/*
 * Continues user registration once it may go ahead. It may first report device risk events, then
 * hands the owner's user, push id, push service type, keys processor and callback to the
 * interactor's registerUser.
 */
package tech.brisavik.sdk.v5;

import java.util.HashMap;

import tech.brisavik.sdk.v5.utils.PCNetError;

class RegisterUserCallback implements InteractionManager.ProceedCallback {
    final RegisterUserInteractorCallback owner;
    final PCNetworkInteractor interactor;

    RegisterUserCallback(RegisterUserInteractorCallback owner, PCNetworkInteractor interactor) {
        this.owner = owner;
        this.interactor = interactor;
    }

    @Override
    public void onProceed() {
        // Risk events are sent only when the interactor speaks API 3 or later and the user
        // collects events.
        if ((interactor.getApiVersion() >= 3) && owner.user.isCollectEvents()) {
            if (PCSDK.checkRoot()) {
                Logger.warning("PCInteractionManager", "Root access detected, sending event for user " + owner.user.userId);
                owner.manager.sendEvent(owner.user, new PCEvent(PCEvent.Type.RootDetected), new RootDetectedEventCallback(this));
            }

            // The list is refreshed before it is read.
            PCSDK.updateSpyAppsList();
            HashMap spyApps = PCSDK.getSpyAppsList();
            if (!spyApps.isEmpty()) {
                Logger.warning("PCInteractionManager", "High risk apps detected, sending event for user " + owner.user.userId);
                owner.manager.sendEvent(owner.user, new PCEvent(PCEvent.Type.HighRiskAppsDetected, spyApps), new HighRiskAppsEventCallback(this));
            }
        }
        // Registration starts whether or not the event sends succeed; their results go only to the
        // dedicated event callbacks.
        interactor.registerUser(owner.user, owner.pushID, owner.pushServiceType, owner.keysProcessor, owner.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runOnCallbackThread(() -> owner.callback.error(error));
    }
}

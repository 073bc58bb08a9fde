/*
 * Registers a user after the license check and may first report device risk. From API 3, with
 * event collection enabled, a rooted device or a non-empty high-risk app list each triggers an
 * event through the request's InteractionManager before registration starts.
 */
package tech.brisavik.sdk.v5;

import java.util.HashMap;

import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCRegisterCallback;

class RegisterUserLicenseCallback implements InteractionManager.LicenseCallback {
    final PCNetworkInteractor interactor;
    final RegisterUserRequest request;

    RegisterUserLicenseCallback(RegisterUserRequest request, PCNetworkInteractor interactor) {
        this.request = request;
        this.interactor = interactor;
    }

    @Override
    public void onSuccess() {
        // Registration below does not depend on these event sends. Their outcomes are only logged
        // by RootAccessEventCallback and HighRiskAppsEventCallback.
        if (interactor.getApiVersion() >= 3 && request.user.isCollectEvents()) {
            if (PCSDK.checkRoot()) {
                Logger.logWarning("PCInteractionManager", "Root access detected, sending event for user " + request.user.userId);
                // sendEvent runs its own checks, including the event-collection flag in
                // user.flags, and resolves its own interactor.
                request.interactionManager.sendEvent(request.user, new PCEvent(PCEvent.Type.RootDetected), new RootAccessEventCallback(this));
            }
            HashMap spyApps = PCSDK.getInstance().getSpyAppsList();
            if (!spyApps.isEmpty()) {
                Logger.logWarning("PCInteractionManager", "High risk apps detected, sending event for user " + request.user.userId);
                // The detected-app map is attached to the event as its payload.
                request.interactionManager.sendEvent(request.user, new PCEvent(PCEvent.Type.HighRiskAppsDetected, spyApps), new HighRiskAppsEventCallback(this));
            }
        }

        interactor.registerUser(request.user, request.pushID, request.pushServiceType, request.keysProcessor, request.callback);
    }

    @Override
    public void error(PCNetError error) {
        PCRegisterCallback callback = request.callback;
        PCSDK.runCallback(() -> callback.error(error));
    }
}

/*
 * Defers processing an operation's confirmations and declinations until a network interactor is
 * known, then starts the license check with this object. The object keeps the operation, both
 * lists and extAuth for the later steps.
 */
package tech.brisavik.sdk.v5;

import java.util.List;

import tech.brisavik.sdk.v5.utils.PCNetError;
import tech.brisavik.sdk.v5.utils.PCProcessOperationCallback;

/**
 * Holds the arguments of processing an operation's confirmations and declinations until the
 * interactor is known, then runs the license check with ProcessOperationLicenseCallback. A
 * detection failure is posted to callback via PCSDK.runCallback.
 */
class ProcessOperationRequest implements InteractionManager.InteractorCallback {
    final InteractionManager interactionManager;
    final PCUser user;
    final PCOperation operation;
    /**
     * Both lists are kept as the caller passed them, with no copy and no element type, and they
     * reach the license step through this object.
     */
    final List confirmations;
    final List declinations;
    final PCExtendedAuth extAuth;
    final PCProcessOperationCallback callback;

    ProcessOperationRequest(InteractionManager interactionManager, PCUser user, PCOperation operation, List confirmations, List declinations, PCExtendedAuth extAuth, PCProcessOperationCallback callback) {
        this.interactionManager = interactionManager;
        this.user = user;
        this.operation = operation;
        this.confirmations = confirmations;
        this.declinations = declinations;
        this.extAuth = extAuth;
        this.callback = callback;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        interactionManager.checkLicenseAsync(interactor, user, new ProcessOperationLicenseCallback(this, interactor));
    }

    @Override
    public void error(PCNetError error) {
        // A failure to obtain an interactor ends the chain here, before any confirmation or
        // declination is sent.
        PCSDK.runCallback(() -> callback.error(error));
    }
}

package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Result of confirming a transaction with extended auth, passed on to request.callback through PCSDK.runCallback. A server error
 * first goes through InteractionManager.checkTransactionStatus, which may replace it with a more
 * specific one; a device error is passed on as it is.
 */
class ConfirmTransactionCallback implements PCGeneralCallback {
    final ConfirmTransactionLicenseCallback owner;

    ConfirmTransactionCallback(ConfirmTransactionLicenseCallback owner) {
        this.owner = owner;
    }

    @Override
    public void success() {
        PCSDK.runCallback(owner.request.callback::success);
    }

    @Override
    public void error(PCError error, PCNetError netError) {
        PCGeneralCallback callback = owner.request.callback;
        if (netError != null) {
            owner.request.interactionManager.checkTransactionStatus(owner.interactor, owner.request.user, owner.request.transactionId, netError,
                    statusError -> PCSDK.runCallback(() -> callback.error(null, statusError)));
        } else {
            PCSDK.runCallback(() -> callback.error(error, null));
        }
    }

    @Override
    public void onTaskCreated(PCTask task) {
        PCSDK.runCallback(() -> owner.request.callback.onTaskCreated(task));
    }

    @Override
    public void onTaskCancelled() {
        PCSDK.runCallback(owner.request.callback::onTaskCancelled);
    }
}

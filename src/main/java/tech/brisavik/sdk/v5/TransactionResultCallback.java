/*
 * Relays the outcome of confirming or declining a transaction to the caller's PCGeneralCallback,
 * always through PCSDK.runCallback. The interactor, user and transaction id are kept only for the
 * status check on a server error. The class is abstract, so subclasses supply the constructor
 * arguments.
 */
package tech.brisavik.sdk.v5;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Result of confirming or declining a transaction, passed on to the request's callback through
 * PCSDK.runCallback. A server error first goes through InteractionManager.checkTransactionStatus,
 * which may replace it with a more specific one; a device error is passed on as it is.
 */
abstract class TransactionResultCallback implements PCGeneralCallback {
    private final InteractionManager interactionManager;
    private final PCNetworkInteractor interactor;
    private final PCUser user;
    private final String transactionId;
    private final PCGeneralCallback callback;

    TransactionResultCallback(InteractionManager interactionManager, PCNetworkInteractor interactor, PCUser user, String transactionId, PCGeneralCallback callback) {
        this.interactionManager = interactionManager;
        this.interactor = interactor;
        this.user = user;
        this.transactionId = transactionId;
        this.callback = callback;
    }

    @Override
    public void success() {
        PCSDK.runCallback(callback::success);
    }

    @Override
    public void error(PCError error, PCNetError netError) {
        // netError decides the path. When both errors are set, the server error wins and error is
        // dropped; the caller then gets null as its first argument and the checked error as its
        // second.
        if (netError != null) {
            interactionManager.checkTransactionStatus(interactor, user, transactionId, netError,
                    statusError -> PCSDK.runCallback(() -> callback.error(null, statusError)));
        } else {
            PCSDK.runCallback(() -> callback.error(error, null));
        }
    }

    @Override
    public void onTaskCreated(PCTask task) {
        PCSDK.runCallback(() -> callback.onTaskCreated(task));
    }

    @Override
    public void onTaskCancelled() {
        PCSDK.runCallback(callback::onTaskCancelled);
    }
}

/*
 * Carries the login, the caller's callback and the chosen user through the login transaction
 * fetch. When an interactor is available, it requests the transaction id and passes the rest of
 * the work to a TransactionIdHandler. A detection error reaches the caller as a null PCError plus
 * the net error.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.utils.PCNetError;

class LoginTransactionRequest implements InteractionManager.InteractorCallback{

    @NonNull
    final PCLogin login;
    @NonNull
    final PCLogin.GetLoginTransactionCallback callback;
    @NonNull
    final PCUser user;

    LoginTransactionRequest(@NonNull PCLogin login, @NonNull PCLogin.GetLoginTransactionCallback callback, @NonNull PCUser user) {
        this.login = login;
        this.callback = callback;
        this.user = user;
    }

    @Override
    public void onInteractor(PCNetworkInteractor interactor) {
        interactor.requestLoginTransactionId(login, new TransactionIdHandler(this));
    }

    @Override
    public void error(PCNetError error) {
        PCSDK.runCallback(() -> callback.error(null, error));
    }
}

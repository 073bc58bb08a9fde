/*
 * Sends the signed GET for a session's status once fetchChallenge has a usable challenge and
 * passes the reply to SessionStatusResponseHandler. Errors from fetching the challenge reach the
 * caller's callback unchanged.
 */
package tech.brisavik.sdk.v5;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

final class SessionStatusWrapper implements PCKYCManager.ChallengeCallback {

    final PCKYCManager.SessionStatusCallback callback;

    SessionStatusWrapper(PCKYCManager.SessionStatusCallback callback) {
        this.callback = callback;
    }

    @Override
    public void success(@NonNull PCKYCSession session) {
        // A fresh random salt is signed together with the challenge on every call, so a reused
        // challenge still produces new headers.
        Bundle authBundle = PCKYCManager.buildAuthBundle(session);
        PCNetwork requester = PCKYCManager.newRequestClient();
        requester.plainGetRequest(new Request(Request.RequestEnum.METHOD_KYC_GET_SESSION_STATUS, session.connectorUrl, session.sessionId),
                authBundle, new SessionStatusResponseHandler(this, session));
    }

    @Override
    public void error(@Nullable PCError e, @Nullable PCNetError netError) {
        callback.error(e, netError);
    }
}

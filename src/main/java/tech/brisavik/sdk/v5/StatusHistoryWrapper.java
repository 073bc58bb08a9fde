/*
 * Sends the signed GET for a session's status history once a challenge is available. It hands the
 * reply and the session to StatusHistoryResponseHandler, which stores and returns that session.
 * Challenge errors are forwarded unchanged.
 */
package tech.brisavik.sdk.v5;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

final class StatusHistoryWrapper implements PCKYCManager.ChallengeCallback {

    final PCKYCManager.StatusHistoryCallback callback;

    StatusHistoryWrapper(PCKYCManager.StatusHistoryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void success(@NonNull PCKYCSession session) {
        Bundle authBundle = PCKYCManager.buildAuthBundle(session);
        PCNetwork requester = PCKYCManager.newRequestClient();
        // session.sessionId is already known to be non-null here, because fetchChallenge reports
        // PCError 39 instead of calling success when it is null.
        requester.plainGetRequest(new Request(Request.RequestEnum.METHOD_KYC_GET_STATUS_HISTORY, session.connectorUrl, session.sessionId),
                authBundle, new StatusHistoryResponseHandler(this, session));
    }

    @Override
    public void error(@Nullable PCError e, @Nullable PCNetError netError) {
        callback.error(e, netError);
    }
}

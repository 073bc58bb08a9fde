/*
 * Continues the user-key flow once fetchChallenge has a usable challenge. It signs the challenge
 * into auth headers and sends the key request. It passes itself to the response handler so that
 * the handler can reach the caller's callback.
 */
package tech.brisavik.sdk.v5;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

final class GetPCUserWrapper implements PCKYCManager.ChallengeCallback {

    final PCKYCManager.GetPCUserCallback callback;
    /**
     * Read by the response handler for the session ID used to activate the imported user.
     */
    final PCKYCSession session;

    GetPCUserWrapper(PCKYCManager.GetPCUserCallback callback, PCKYCSession session) {
        this.callback = callback;
        this.session = session;
    }

    @Override
    public void success(@NonNull PCKYCSession session) {
        Logger.logInfo("PCKYCManager", "Challenge received, performing request");
        Bundle authBundle = PCKYCManager.buildAuthBundle(session);
        PCNetwork requester = PCKYCManager.newRequestClient();
        requester.plainGetRequest(new Request(Request.RequestEnum.METHOD_KYC_GET_PCKEY, session.connectorUrl, session.sessionId),
                authBundle, new GetPCUserResponseHandler(this, session));
    }

    @Override
    public void error(@Nullable PCError e, @Nullable PCNetError netError) {
        callback.error(e, netError);
    }
}

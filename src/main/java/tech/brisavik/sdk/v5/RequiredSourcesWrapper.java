/*
 * Builds the signed GET for a session's required sources once a challenge is ready and hands the
 * reply to RequiredSourcesResponseHandler. Challenge errors go straight to the caller.
 */
package tech.brisavik.sdk.v5;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

final class RequiredSourcesWrapper implements PCKYCManager.ChallengeCallback {

    final PCKYCManager.RequiredSourcesCallback callback;
    final PCKYCSession session;

    RequiredSourcesWrapper(PCKYCSession session, PCKYCManager.RequiredSourcesCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    public void success(@NonNull PCKYCSession session) {
        Logger.logInfo("PCKYCManager", "Challenge received, performing request");
        Bundle authBundle = PCKYCManager.buildAuthBundle(session);
        PCNetwork requester = PCKYCManager.newRequestClient();
        // The URL and session ID come from the session stored at construction, while signing and
        // the handler use the one passed to success. getRequiredSources hands fetchChallenge that
        // same object, and fetchChallenge passes it on to success.
        requester.plainGetRequest(new Request(Request.RequestEnum.METHOD_KYC_GET_REQUIRED_SOURCES, this.session.connectorUrl,
                        this.session.sessionId), authBundle,
                new RequiredSourcesResponseHandler(this, requester, session));
    }

    @Override
    public void error(@Nullable PCError e, @Nullable PCNetError netError) {
        callback.error(e, netError);
    }
}

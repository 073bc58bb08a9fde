/*
 * Sends the approve or decline call for a session's OCR results once a challenge is available,
 * signing the challenge into auth headers first. The flag chosen at construction picks the request
 * method. The same requester is handed to the response handler, which checks the reply with it.
 * Challenge errors reach the caller unchanged.
 */
package tech.brisavik.sdk.v5;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

final class HandleOCRResultsWrapper implements PCKYCManager.ChallengeCallback {

    final PCKYCSession session;
    final PCKYCManager.HandleOCRResultsCallback callback;
    final boolean approve;

    HandleOCRResultsWrapper(boolean approve, PCKYCManager.HandleOCRResultsCallback callback, PCKYCSession session) {
        this.approve = approve;
        this.callback = callback;
        this.session = session;
    }

    @Override
    public void success(@NonNull PCKYCSession session) {
        Logger.logInfo("PCKYCManager", "Challenge received, performing request");
        Bundle authBundle = PCKYCManager.buildAuthBundle(session);
        PCNetwork requester = PCKYCManager.newRequestClient();
        Request.RequestEnum req = approve ? Request.RequestEnum.METHOD_KYC_APPROVE_OCR_RESULTS :
                Request.RequestEnum.METHOD_KYC_DECLINE_OCR_RESULTS;
        // The POST carries an empty body, so only the chosen request method separates approving
        // from declining.
        requester.plainPostRequest(new Request(req, session.connectorUrl, session.sessionId), "",
                authBundle, new HandleOCRResultsResponseHandler(this, requester));
    }

    @Override
    public void error(@Nullable PCError e, @Nullable PCNetError netError) {
        callback.error(e, netError);
    }
}

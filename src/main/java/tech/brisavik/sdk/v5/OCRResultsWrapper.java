/*
 * Once fetchChallenge has a usable challenge, signs it into auth headers and sends a GET for the
 * session's OCR results. The handler reports back to the caller's callback, and errors from
 * fetching the challenge are forwarded unchanged.
 */
package tech.brisavik.sdk.v5;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

final class OCRResultsWrapper implements PCKYCManager.ChallengeCallback {

    final PCKYCManager.OCRResultsCallback callback;

    OCRResultsWrapper(PCKYCManager.OCRResultsCallback callback) {
        this.callback = callback;
    }

    @Override
    public void success(@NonNull PCKYCSession session) {
        Logger.logInfo("PCKYCManager", "Challenge received, performing request");
        Bundle authBundle = PCKYCManager.buildAuthBundle(session);
        PCNetwork requester = PCKYCManager.newRequestClient();
        // The requester is also passed to the handler, which uses it to check the reply.
        requester.plainGetRequest(new Request(Request.RequestEnum.METHOD_KYC_GET_OCR_RESULTS, session.connectorUrl, session.sessionId),
                authBundle, new OCRResultsResponseHandler(this, requester, session));
    }

    @Override
    public void error(@Nullable PCError e, @Nullable PCNetError netError) {
        callback.error(e, netError);
    }
}

/*
 * Handles the reply to the OCR results request. Cancellation and request failures go straight to
 * the wrapper's callback. A reply that passes isPCSuccess has its answer.ocrResults object
 * serialised to a string, and the session is stored before success delivers that string. Parse
 * errors and other exceptions become PCNetError 9.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCNetError;

class OCRResultsResponseHandler implements PCNetwork.ApiCallback {

    final OCRResultsWrapper wrapper;
    final PCKYCSession session;
    /**
     * Kept so the reply is checked by the same client that sent the request.
     */
    final PCNetwork requester;

    OCRResultsResponseHandler(OCRResultsWrapper wrapper, PCNetwork requester,
                              PCKYCSession session) {
        this.wrapper = wrapper;
        this.requester = requester;
        this.session = session;
    }

    @Override
    public void response(ResponseItem item) {
        try {
            if (item.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                wrapper.callback.onTaskCancelled();
            } else if (item.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                wrapper.callback.error(null, (PCNetError) item.getResult());
            } else {
                String result = (String) item.getResult();
                Logger.logInfo("PCKYCManager", "Got result " + result);
                // A response failing isPCSuccess is reported as PCNetError 9 without being parsed.
                if (!requester.isPCSuccess(result)) {
                    wrapper.callback.error(null, new PCNetError(9));
                } else {
                    JSONObject ocrResultsObj = Utilities.getNestedJson(result, "answer", "ocrResults");
                    // The results are returned as raw JSON text and no fields are read here, so
                    // whatever sits under ocrResults reaches the caller as is.
                    String ocrResults = ocrResultsObj.toString();
                    Logger.logInfo("PCKYCManager", "Raw OCR results: " + ocrResults);
                    // The result of storeSession is not checked, so success follows even if saving
                    // failed.
                    PCKYCManager.storeSession(session);
                    wrapper.callback.success(session, ocrResults);
                }
            }
        } catch (Exception e) {
            Logger.logErrorWithThrowable("PCKYCManager", "Error parsing result", e);
            wrapper.callback.error(null, new PCNetError(9));
        }
    }

    public void onTaskCreated(@NonNull PCTask task) {
        wrapper.callback.onTaskCreated(task);
    }
}

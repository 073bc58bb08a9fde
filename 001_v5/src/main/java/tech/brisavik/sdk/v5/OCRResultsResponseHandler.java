package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Passes the OCR results to the caller as the JSON text of the ocrResults object under answer.
 */
class OCRResultsResponseHandler implements NetworkRequester.RequestListener {

    final OCRResultsWrapper wrapper;
    final PCKYCSession session;
    final NetworkRequester requester;

    OCRResultsResponseHandler(OCRResultsWrapper wrapper, NetworkRequester requester,
                              PCKYCSession session) {
        this.wrapper = wrapper;
        this.requester = requester;
        this.session = session;
    }

    @Override
    public void onResponse(ResponseItem item) {
        try {
            if (item.getType() == ResponseItem.ResponseEnum.TaskCancelled) {
                wrapper.callback.onTaskCancelled();
            } else if (item.getType() == ResponseItem.ResponseEnum.RequestFail) {
                wrapper.callback.error(null, (PCNetError) item.getData());
            } else {
                String result = (String) item.getData();
                Logger.info("PCKYCManager", "Got result " + result);
                // A response failing isValid is reported as PCNetError 9 without being parsed.
                if (!requester.isValid(result)) {
                    wrapper.callback.error(null, new PCNetError(9));
                } else {
                    JSONObject ocrResultsObj = JsonResponseParser.parse(result, "answer", "ocrResults");
                    String ocrResults = ocrResultsObj.toString();
                    Logger.info("PCKYCManager", "Raw OCR results: " + ocrResults);
                    // The session fields are not changed; the session is saved as is, and a failed
                    // save is ignored.
                    PCKYCManager.storeSession(session);
                    wrapper.callback.success(session, ocrResults);
                }
            }
        } catch (Exception e) {
            Logger.error("PCKYCManager", "Error parsing result", e);
            wrapper.callback.error(null, new PCNetError(9));
        }
    }

    @Override
    public void onTaskCreated(@NonNull PCTask task) {
        wrapper.callback.onTaskCreated(task);
    }
}

package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Handles the approve or decline response. The body is only checked with isPCSuccess, and its content
 * is otherwise unused.
 */
class HandleOCRResultsResponseHandler implements PCNetwork.ApiCallback {

    /**
     * The requester that sent the request is kept because isPCSuccess is called on it.
     */
    final PCNetwork requester;
    final HandleOCRResultsWrapper wrapper;

    HandleOCRResultsResponseHandler(HandleOCRResultsWrapper wrapper, PCNetwork requester) {
        this.wrapper = wrapper;
        this.requester = requester;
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
                if (!requester.isPCSuccess(result)) {
                    wrapper.callback.error(null, new PCNetError(9));
                } else {
                    Logger.logInfo("PCKYCManager", "Got result " + result);
                    // The session held by the wrapper is returned unchanged and is not saved
                    // again.
                    wrapper.callback.success(wrapper.session);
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

package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Handles the approve or decline response. The body is only checked with isValid, and its content
 * is otherwise unused.
 */
class HandleOCRResultsResponseHandler implements NetworkRequester.RequestListener {

    /**
     * The requester that sent the request is kept because isValid is called on it.
     */
    final NetworkRequester requester;
    final HandleOCRResultsWrapper wrapper;

    HandleOCRResultsResponseHandler(HandleOCRResultsWrapper wrapper, NetworkRequester requester) {
        this.wrapper = wrapper;
        this.requester = requester;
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
                if (!requester.isValid(result)) {
                    wrapper.callback.error(null, new PCNetError(9));
                } else {
                    Logger.info("PCKYCManager", "Got result " + result);
                    // The session held by the wrapper is returned unchanged and is not saved
                    // again.
                    wrapper.callback.success(wrapper.session);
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

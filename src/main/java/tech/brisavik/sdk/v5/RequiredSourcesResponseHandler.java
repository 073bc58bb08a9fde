/*
 * Turns the reply to the required-sources request into a list of media source types and hands it,
 * with the session, to the caller's callback. Cancellation and request failures pass straight
 * through. A reply failing isPCSuccess, a missing required_sources array or any exception becomes
 * PCNetError 9.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCNetError;

class RequiredSourcesResponseHandler implements PCNetwork.ApiCallback {

    final RequiredSourcesWrapper wrapper;
    final PCNetwork requester;
    final PCKYCSession session;

    RequiredSourcesResponseHandler(RequiredSourcesWrapper wrapper, PCNetwork requester,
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
                if (!requester.isPCSuccess(result)) {
                    wrapper.callback.error(null, new PCNetError(9));
                } else {
                    // Here the array sits directly under answer, one level shallower than the
                    // session_created object read when a session is created.
                    JSONObject root = Utilities.getNestedJson(result, "answer");
                    JSONArray sources = root.getJSONArray("required_sources");
                    List<PCKYCSession.MediaSourceType> requiredSources = new ArrayList<>();
                    for (int i = 0; i < sources.length(); ++i) {
                        // valueOf throws for a name with no matching constant, so one unknown
                        // entry fails the whole reply with PCNetError 9 instead of being skipped;
                        // a reply with one valid name and one unknown name yields no list.
                        requiredSources.add(
                                PCKYCSession.MediaSourceType.valueOf(sources.getString(i)));
                    }
                    // The list is only returned: session.requiredSources is not updated and the
                    // session is not stored, so uploadMedia still checks against the list set at
                    // session creation.
                    wrapper.callback.success(session, requiredSources);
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

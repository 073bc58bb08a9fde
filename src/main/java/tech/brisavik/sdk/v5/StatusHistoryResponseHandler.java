/*
 * Converts the status-history reply into two parallel arrays, statuses and their created_at
 * timestamps, stores the session and reports both to the caller. Each entry's status code is
 * matched against the codes of SessionStatus. A bad field is patched per entry rather than failing
 * the reply. The reply is not checked with isPCSuccess. Cancellation and request failures pass
 * straight through, and a missing status_history array or another exception becomes PCNetError 9.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCNetError;

class StatusHistoryResponseHandler implements PCNetwork.ApiCallback {

    final StatusHistoryWrapper wrapper;
    final PCKYCSession session;

    StatusHistoryResponseHandler(StatusHistoryWrapper wrapper, PCKYCSession session) {
        this.wrapper = wrapper;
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
                JSONObject root = Utilities.getNestedJson(result, "answer");
                JSONArray statuses = root.getJSONArray("status_history");
                // Both arrays get one slot per history entry, so index i of states and times
                // describes the same entry.
                PCKYCSession.SessionStatus[] states =
                        new PCKYCSession.SessionStatus[statuses.length()];
                long[] times = new long[statuses.length()];
                PCKYCSession.SessionStatus[] sessionStatuses = PCKYCSession.SessionStatus.values();
                for (int i = 0; i < statuses.length(); ++i) {
                    JSONObject jobject = statuses.getJSONObject(i);
                    try {
                        int status = jobject.getInt("status");
                        // UNDEFINED is set only when getInt throws, so an integer code that
                        // matches no constant, such as 999 when no status has that code, leaves
                        // states[i] null.
                        for (PCKYCSession.SessionStatus candidate : sessionStatuses) {
                            if (candidate.code == status) {
                                states[i] = candidate;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Logger.logErrorWithThrowable("PCKYCManager", "Unknown session status", e);
                        states[i] = PCKYCSession.SessionStatus.UNDEFINED;
                    }
                    try {
                        times[i] = jobject.getLong("created_at");
                    } catch (Exception e) {
                        Logger.logErrorWithThrowable("PCKYCManager", "Cannot get timestamp for session status", e);
                        // A missing or non-numeric created_at becomes 0, so the caller sees 0
                        // wherever the time is unknown.
                        times[i] = 0;
                    }
                }
                // The return value of storeSession is ignored, so success is reported even if
                // saving failed.
                PCKYCManager.storeSession(session);
                wrapper.callback.success(session, states, times);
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

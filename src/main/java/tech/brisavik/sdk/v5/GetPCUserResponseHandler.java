/*
 * Handles the reply to the signed request for the user's key. A cancelled task or a failed request
 * goes straight to the wrapper's callback. A successful reply is parsed, imported as a user and
 * activated with the session ID. Only when activation returns 0 is the session stored and success
 * reported. A null import or any exception is reported as PCNetError 9.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCNetError;

class GetPCUserResponseHandler implements PCNetwork.ApiCallback {

    final GetPCUserWrapper wrapper;
    final PCKYCSession session;

    GetPCUserResponseHandler(GetPCUserWrapper wrapper, PCKYCSession session) {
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
                // the response carries the user's key, so it is not written to the log
                Logger.logInfo("PCKYCManager", "Got result");
                // getNestedJson descends into answer and then pc_key, and that whole object,
                // serialised back to a string, is what importUser receives.
                JSONObject pcKeyObj = Utilities.getNestedJson(result, "answer", "pc_key");
                String pcKey = pcKeyObj.toString();
                Logger.logInfo("PCKYCManager", "User source received");
                PCUser user = PCUsersManager.importUser(pcKey);
                if (user == null) {
                    wrapper.callback.error(null, new PCNetError(9));
                } else {
                    // The session ID comes from the wrapper's stored session, and any nonzero
                    // activation result is passed on unchanged as the PCError code.
                    int activationResult = PCUsersManager.activate(user, wrapper.session.sessionId);
                    if (activationResult != 0) {
                        wrapper.callback.error(new PCError(activationResult), null);
                    } else {
                        // The return value of storeSession is ignored, so success follows even
                        // when the session could not be saved.
                        PCKYCManager.storeSession(session);
                        wrapper.callback.success(session, user);
                    }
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

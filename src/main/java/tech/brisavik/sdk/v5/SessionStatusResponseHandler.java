/*
 * Handles the answer to the signed status request that SessionStatusWrapper sends after
 * fetchChallenge. Cancellation and request failures go straight to the caller's callback.
 * Otherwise the handler reads answer.session_status, writes the matched status onto the shared
 * session object and fills an ExtendedSessionStatus from the optional fields. It then saves the
 * session and passes both to the caller. Unlike the OCR and source handlers, this one does not
 * check the body with isPCSuccess, so only parsing decides between success and PCNetError 9.
 */
package tech.brisavik.sdk.v5;

import androidx.annotation.NonNull;

import org.json.JSONObject;

import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Parses the status response, updates and saves the session status, and builds the extended status
 * passed to the caller.
 */
class SessionStatusResponseHandler implements PCNetwork.ApiCallback {

    /**
     * Only its callback is used, and every outcome of this request is reported there.
     */
    final SessionStatusWrapper wrapper;
    /**
     * This is the caller's own session object, so the status written below is visible to the
     * caller even before success is called.
     */
    final PCKYCSession session;

    SessionStatusResponseHandler(SessionStatusWrapper wrapper, PCKYCSession session) {
        this.wrapper = wrapper;
        this.session = session;
    }
    @Override
    public void response(ResponseItem item) {
        try {
            if (item.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                wrapper.callback.onTaskCancelled();
            } else if (item.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                // The result is cast to PCNetError, and if it is another type the
                // ClassCastException reaches the outer catch and becomes PCNetError 9.
                wrapper.callback.error(null, (PCNetError) item.getResult());
            } else {
                String result = (String) item.getResult();
                Logger.logInfo("PCKYCManager", "Got result " + result);
                // The status field is required: if it is missing or not an integer, getInt throws,
                // the outer catch reports PCNetError 9 and session.status keeps its old value.
                JSONObject root = Utilities.getNestedJson(result, "answer", "session_status");
                // A code matching no SessionStatus leaves the status UNDEFINED rather than failing
                // the response.
                int status = root.getInt("status");
                PCKYCSession.SessionStatus[] sessionStatuses = PCKYCSession.SessionStatus.values();
                PCKYCSession.SessionStatus sessionStatus = PCKYCSession.SessionStatus.UNDEFINED;
                // The loop has no break, so if two constants shared a code, the last one in
                // declaration order would win.
                for (PCKYCSession.SessionStatus status1 : sessionStatuses) {
                    if (status1.code == status) {
                        sessionStatus = status1;
                    }
                }
                session.status = sessionStatus;
                Logger.logDebug("PCKYCManager", "Got session status: " + session.status);
                PCKYCSession.ExtendedSessionStatus extendedStatus = new PCKYCSession.ExtendedSessionStatus();
                extendedStatus.sessionStatus = sessionStatus;
                // Each optional field is parsed in its own try block. A missing or malformed field
                // stays unset without failing the response, and a missing created_at keeps its
                // default value.
                try {
                    // created_at is read without a has or isNull check, so an absent or null value
                    // only logs a warning here.
                    extendedStatus.createdAt = root.getLong("created_at");
                } catch (Exception e) {
                    Logger.logWarningWithThrowable("PCKYCManager", "Cannot determine time the session was created", e);
                }
                try {
                    if (root.has("updated_at") && !root.isNull("updated_at")) {
                        extendedStatus.updatedAt = root.getLong("updated_at");
                    }
                } catch (Exception e) {
                    Logger.logWarningWithThrowable("PCKYCManager", "Cannot determine time the session was last updated", e);
                }
                try {
                    if (root.has("app_extra") && !root.isNull("app_extra")) {
                        // app_extra must be a JSON object. A string or array value throws, is
                        // logged, and leaves appExtra unset. The same holds for device_info and
                        // analyses_results below.
                        extendedStatus.appExtra = root.getJSONObject("app_extra").toString();
                    }
                } catch (Exception e) {
                    Logger.logWarningWithThrowable("PCKYCManager", "Unexpected exception when parsing app_extra", e);
                }
                try {
                    if (root.has("device_info") && !root.isNull("device_info")) {
                        extendedStatus.deviceInfo = root.getJSONObject("device_info").toString();
                    }
                } catch (Exception e) {
                    Logger.logWarningWithThrowable("PCKYCManager", "Unexpected exception when parsing device_info", e);
                }
                try {
                    if (root.has("analyses_results") && !root.isNull("analyses_results")) {
                        extendedStatus.analysesResults = root.getJSONObject("analyses_results").toString();
                    }
                } catch (Exception e) {
                    Logger.logWarningWithThrowable("PCKYCManager", "Unexpected exception when parsing analyses_results", e);
                }
                try {
                    if (root.has("pc_system_id") && !root.isNull("pc_system_id")) {
                        extendedStatus.pcSystemId = root.getString("pc_system_id");
                    }
                } catch (Exception e) {
                    Logger.logWarningWithThrowable("PCKYCManager", "Unexpected exception when parsing PC system ID", e);
                }
                // The new status is saved before the caller is notified. A failed save is ignored.
                PCKYCManager.storeSession(session);
                wrapper.callback.success(session, extendedStatus);
            }
        } catch (Exception e) {
            // This catch only covers the required parts and the save, since the optional fields
            // each catch their own failures.
            Logger.logErrorWithThrowable("PCKYCManager", "Error parsing result", e);
            wrapper.callback.error(null, new PCNetError(9));
        }
    }

    public void onTaskCreated(@NonNull PCTask task) {
        wrapper.callback.onTaskCreated(task);
    }
}

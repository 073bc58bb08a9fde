/*
 * Specializes the version-1 network interactor to report API and JSON request version 2, and
 * overrides how events are sent. sendEvent maps the event type to a request, posts the user's ids
 * with the device info, and turns the response into callback calls. Each callback call is
 * dispatched through PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGeneralCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

class PCNetworkInteractorV2 extends PCNetworkInteractorV1 {

    protected PCNetworkInteractorV2(String authServerUrl, Context context) {
        super(authServerUrl, context);
    }

    @Override
    public int getApiVersion() {
        return 2;
    }

    @Override
    public int getJsonRequestVersion() {
        return 2;
    }

    /**
     * Sends an event to the server.
     *
     * @param user     User the event belongs to.
     * @param event    Event to send.
     * @param callback Receives the result of the request.
     */
    @Override
    public void sendEvent(PCUser user, PCEvent event, PCGeneralCallback callback) {
        Bundle methodData = new Bundle();
        methodData.putString("user_id", user.getUserId());
        methodData.putString("system_id", user.getSystemId());
        Request.RequestEnum request;
        // Only PasswordIncorrect maps to a request. Any other type logs a warning, reports a
        // PCNetError through the callback's error method and returns without sending anything.
        switch (event.type) {
            case PasswordIncorrect:
                request = Request.RequestEnum.METHOD_INVALID_PASSWORD;
                break;
            default:
                Logger.logWarning("PCNetworkInteractorV2", "Unsupported event type: " + event.type);
                PCSDK.runCallback(() -> callback.error(null, new PCNetError(7)));
                return;
        }
        request(new Request(request), PCNetworkInteractor.TYPE_REQUEST.POST, methodData, PCSDK.getInstance().deviceInfo, user, new NetworkClient.ResponseCallback() {
            @Override
            public void onResponse(ResponseItem responseItem) {
                // Cancellation is checked first. For RequestFail, a PCNetError result goes in
                // error's second argument and a PCError result in its first, with null in the
                // other. Any other response type counts as success.
                if (responseItem.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                    PCSDK.runCallback(() -> callback.onTaskCancelled());
                } else if (responseItem.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                    if (responseItem.getResult() instanceof PCNetError) {
                        PCSDK.runCallback(() -> callback.error(null, (PCNetError) responseItem.getResult()));
                    } else if (responseItem.getResult() instanceof PCError) {
                        PCSDK.runCallback(() -> callback.error((PCError) responseItem.getResult(), null));
                    }
                } else {
                    PCSDK.runCallback(() -> callback.success());
                }
            }

            @Override
            public void onTaskCreated(PCTask task) {
                // The created task is forwarded to the caller through the same runCallback
                // dispatch used for the result.
                PCSDK.runCallback(() -> callback.onTaskCreated(task));
            }
        });
    }
}

/*
 * Sends the version 7 licenses request as an empty POST with device info and maps its response
 * onto a PCGetLicensesCallback. Every callback, including task creation, is posted through
 * PCSDK.runCallback. Failures reach the caller only as PCNetError, and a successful result is
 * passed on as a raw List.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetLicensesCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Protocol version 7: adds the licenses call and reports API version 7. Every other request, and
 * JSON request version 3, is inherited from PCNetworkInteractorV6.
 */
class PCNetworkInteractorV7 extends PCNetworkInteractorV6 {

    /**
     * Passes host and context unchanged to PCNetworkInteractorV6; no fields are added.
     */
    PCNetworkInteractorV7(String host, Context context) {
        super(host, context);
    }

    /**
     * Replaces the 6 returned by PCNetworkInteractorV6.
     */
    @Override
    public int getApiVersion() {
        return 7;
    }

    @Override
    public void getLicenses(PCUser user, PCGetLicensesCallback callback) {
        Bundle params = new Bundle();

        // Empty POST; the license list comes back as the response result.
        request(new Request(Request.RequestEnum.METHOD_GET_LICENSES_V7),
                PCNetworkInteractor.TYPE_REQUEST.POST,
                params,
                PCSDK.getInstance().deviceInfo,
                user,
                new NetworkClient.ResponseCallback() {
                    @Override
                    public void onResponse(ResponseItem response) {
                        if (response.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (response.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            // Network errors pass through unchanged, and a PCError is replaced by
                            // PCNetError(3), as in V6 getTransactionStatus; unlike there, the
                            // replaced error is not logged.
                            if (response.getResult() instanceof PCNetError) {
                                PCSDK.runCallback(() -> callback.error((PCNetError) response.getResult()));
                            } else if (response.getResult() instanceof PCError) {
                                PCSDK.runCallback(() -> callback.error(new PCNetError(3)));
                            }
                        } else {
                            // Raw List cast, so the element type is not checked here.
                            PCSDK.runCallback(() ->
                                    callback.success((List) response.getResult())
                            );
                        }
                    }

                    @Override
                    public void onTaskCreated(PCTask task) {
                        // Posted like the other callbacks, so the caller always receives it
                        // through PCSDK.runCallback.
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }
                }
        );
    }
}

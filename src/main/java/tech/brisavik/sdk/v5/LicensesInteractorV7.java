/*
 * Fetches a user's licenses from the server and delivers the asynchronous outcome to a
 * PCGetLicensesCallback. getLicenses sends a POST through the inherited request method, and the
 * anonymous ResponseCallback sorts each response by its type into cancellation, error or success.
 * Every callback call is wrapped in PCSDK.runCallback.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import tech.brisavik.sdk.v5.utils.PCError;
import tech.brisavik.sdk.v5.utils.PCGetLicensesCallback;
import tech.brisavik.sdk.v5.utils.PCNetError;

/**
 * Only the API version and getLicenses change. Everything else, including JSON request version 3,
 * comes from PCNetworkInteractorV6.
 */
class LicensesInteractorV7 extends PCNetworkInteractorV6 {
    LicensesInteractorV7(final String serverPath, Context context) {
        super(serverPath, context);
    }

    @Override
    public int getApiVersion() {
        return 7;
    }

    @Override
    public void getLicenses(final PCUser user, final PCGetLicensesCallback callback) {
        final Bundle bundle = new Bundle();
        final Request request = new Request(Request.RequestEnum.METHOD_GET_LICENSES_V7);

        // The bundle carries no parameters, so the request is identified only by the V7 method
        // constant, the SDK's shared device info and the user.
        request(request, TYPE_REQUEST.POST, bundle, PCSDK.getInstance().deviceInfo, user,
                new NetworkClient.ResponseCallback() {
                    @Override
                    public void onTaskCreated(final PCTask task) {
                        // The created task is passed on to the caller as soon as it exists, before
                        // any response arrives.
                        PCSDK.runCallback(() -> callback.onTaskCreated(task));
                    }

                    @Override
                    public void onResponse(ResponseItem responseItem) {
                        // Only TaskCancelled and RequestFail are checked by name; any other
                        // response type falls through to the success branch.
                        if (responseItem.getResponseType() == ResponseItem.ResponseEnum.TaskCancelled) {
                            PCSDK.runCallback(callback::onTaskCancelled);
                        } else if (responseItem.getResponseType() == ResponseItem.ResponseEnum.RequestFail) {
                            // PCNetError is tested first, so it is forwarded unchanged even if it
                            // would also match the PCError test. A PCError is reported as
                            // PCNetError(3).
                            if (responseItem.getResult() instanceof PCNetError) {
                                // Copied into a final local so the lambda passed to runCallback
                                // can capture it.
                                final PCNetError error = (PCNetError) responseItem.getResult();
                                PCSDK.runCallback(() -> callback.error(error));
                            } else if (responseItem.getResult() instanceof PCError) {
                                PCSDK.runCallback(() ->
                                        callback.error(new PCNetError(3)));
                            }
                        } else {
                            // The list is handed to the callback as is.
                            final List<PCLicense> licenses = (List<PCLicense>) responseItem.getResult();

                            PCSDK.runCallback(() -> callback.success(licenses));
                        }
                    }
                });
    }
}

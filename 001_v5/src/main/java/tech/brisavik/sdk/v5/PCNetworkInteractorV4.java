/*
 * Network interactor that reports API version 4 and JSON request version 3, and before handing
 * each JSON request to the superclass adds the user's auth time interval to the cookies.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.os.Bundle;

public class PCNetworkInteractorV4 extends Ka {
    private static final String TAG = PCNetworkInteractorV4.class.getSimpleName();

    protected PCNetworkInteractorV4(String baseUrl, Context context) {
        super(baseUrl, context);
    }

    @Override
    public int getApiVersion() {
        return 4;
    }

    @Override
    public int getJsonRequestVersion() {
        return 3;
    }

    @Override
    protected ResponseItem requestJson(String path, Request params, PCNetwork.TYPE_REQUEST requestType, Bundle cookies, DeviceInfo deviceInfo, PCUser user, boolean check) {
        // Written before the super call so the request sees it; putLong replaces any existing
        // "time_interval" entry, and a null cookies or user throws here.
        cookies.putLong("time_interval", user.getAuthTimeInterval());
        return super.requestJson(path, params, requestType, cookies, deviceInfo, user, check);
    }
}

/*
 * Reports API version 5 while reusing every V4 request and parsing unchanged, with JSON request
 * version 3.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;

class PCNetworkInteractorV5 extends PCNetworkInteractorV4 {

    PCNetworkInteractorV5(String url, Context context) {
        super(url, context);
    }

    @Override
    public int getApiVersion() {
        return 5;
    }

    @Override
    public int getJsonRequestVersion() {
        return 3;
    }
}

/*
 * Reports whether the app holds a named permission, using the calling-or-self check before Android
 * 6.0 (API 23) and ContextCompat's self check from then on.
 */
package tech.brisavik.sdk.v5;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

class PermissionChecker {
    private Context context;

    protected PermissionChecker(Context context) {
        this.context = context;
    }

    /**
     * The method is synchronized on the instance, so concurrent checks through one checker run one
     * at a time.
     */
    protected final synchronized boolean hasPermission(String permName) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return context.checkCallingOrSelfPermission(permName) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, permName) == PackageManager.PERMISSION_GRANTED;
        }
    }
}

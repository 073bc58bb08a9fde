/*
 * Task callback that delivers a non-null PCLicense list, or a non-null PCNetError on failure.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

import java.util.List;

import tech.brisavik.sdk.v5.PCLicense;

public interface PCGetLicensesCallback extends PCTaskCallback {

    void success(@NonNull List<PCLicense> licenses);

    void error(@NonNull PCNetError error);
}

/*
 * Task callback that returns ScoringSettings, or on failure gives a nullable PCError and a
 * nullable PCNetError.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tech.brisavik.sdk.v5.ScoringSettings;

public interface PCGetScoringSettingsCallback extends PCTaskCallback {

    void error(@Nullable PCError pcError, @Nullable PCNetError pcNetError);

    void success(@NonNull ScoringSettings result);
}

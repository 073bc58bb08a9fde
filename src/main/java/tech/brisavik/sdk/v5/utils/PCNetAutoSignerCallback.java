package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.v5.ScoringSettings;

/**
 * Special kind of callback type to use in AutoSigner-related code for it to be able
 * to return ScoringSettings
 */
public interface PCNetAutoSignerCallback {
    /**
     * The settings may carry an error, so callers check getError().getType() for 0.
     */
    void success(ScoringSettings settings);
    void error(PCNetError error);
}

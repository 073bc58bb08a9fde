package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.v5.PCUser;

/**
 * Neither error argument carries a nullness annotation, and the methods passed to success are
 * described as optional.
 */
public interface PCRestoreMethodsCallback extends PCTaskCallback {

    /**
     * Called on successful fetch auth methods data for recovery.
     *
     * @param methods an optional information about available types of authentication data
     */
    void success(PCUser.ExtendedAuthMethods methods);

    /**
     * Called on failure
     *
     * @param pcError device specific error
     * @param netError an object wrapping server error
     */
    void error(PCError pcError, PCNetError netError);
}

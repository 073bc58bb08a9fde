package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.v5.PCOperation;

/**
 * Reports one operation's details or a server error, and also receives task events.
 */
public interface PCGetOperationCallback extends PCTaskCallback{

    /**
     * Called on successful getting operation info.
     *
     *  @param operation an object containing information about the operation
     */
    void success(PCOperation operation);

    /**
     * Called on failure
     *
     * @param error an object wrapping server error
     */
    void error(PCNetError error);
}

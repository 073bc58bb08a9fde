/*
 * Task callback with a success that carries no data and a PCNetError, not null-annotated, on
 * failure.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCNetCallback extends PCTaskCallback {
    void success();
    void error(PCNetError error);
}

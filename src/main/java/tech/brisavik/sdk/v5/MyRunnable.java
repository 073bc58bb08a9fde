/*
 * Abstract Runnable holding a single ResponseItem slot that subclasses set and read through
 * protected accessors; the slot starts as null.
 */
package tech.brisavik.sdk.v5;

/**
 * Runnable that carries a {@link ResponseItem} result.
 */
abstract class MyRunnable implements Runnable {
    private ResponseItem response;

    protected ResponseItem getResponse() {
        return response;
    }

    protected void setResponse(ResponseItem response) {
        this.response = response;
    }
}

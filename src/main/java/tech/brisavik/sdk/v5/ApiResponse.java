/*
 * Holds the outcome of one HTTP request. Each payload constructor stores the status code, the
 * location value and exactly one of a text, byte-array or file payload, leaving the other two
 * null. The error constructor stores only a PCError, so the code stays 0 and the location null.
 * Callers use the getter that matches the constructor that built the object.
 */
package tech.brisavik.sdk.v5;

import java.io.File;

import tech.brisavik.sdk.v5.utils.PCError;

/**
 * Container for HTTP response from server.
 *
 * Contains raw result or error.
 *
 */

class ApiResponse {
    private String location;
    private String response;
    private byte[] binaryResponse;
    private File fileResponse;
    private int code;
    private PCError error;

    protected ApiResponse(String result, int statusCode, String location) {
        this.location = location;
        code = statusCode;
        response = result;
    }

    protected ApiResponse(byte[] result, int statusCode, String location) {
        this.location = location;
        code = statusCode;
        binaryResponse = result;
    }

    protected ApiResponse(File result, int statusCode, String location) {
        this.location = location;
        code = statusCode;
        fileResponse = result;
    }

    /**
     * Error-only result, read back through getError, the one public accessor.
     */
    protected ApiResponse(PCError err) {
        error = err;
    }

    protected String getResponse() {
        return response;
    }

    protected int getCode() {
        return code;
    }

    protected String getLocation() {
        return location;
    }

    protected byte[] getBinaryResponse() { return binaryResponse; }

    protected File getFileResponse() { return fileResponse; }

    /**
     * @return Reason of failure if result is error
     */
    public PCError getError() {
        return error;
    }
}

package tech.brisavik.sdk.v5;

import java.io.File;

/**
 * Container class for a http server response.
 */
class HttpResponse {

    private String response;
    private int code;
    private String location;
    //Binary response
    private byte[] binaryResponse;
    private File fileContentResponse;

    /**
     * Each constructor fills exactly one body field and leaves the other two null. Callers must
     * check which getter returns a value.
     */
    protected HttpResponse(String response, int responseCode, String locationResponse) {
        this.location = locationResponse;
        this.code = responseCode;
        this.response = response;
    }

    /**
     * Binary body, with the string and file bodies left null.
     */
    protected HttpResponse(byte[] binaryResponse, int responseCode, String locationResponse) {
        this.location = locationResponse;
        this.code = responseCode;
        this.binaryResponse = binaryResponse;
    }

    /**
     * File body, with the string and binary bodies left null.
     */
    protected HttpResponse(File fileContentResponse, int responseCode, String locationResponse) {
        this.location = locationResponse;
        this.code = responseCode;
        this.fileContentResponse = fileContentResponse;
    }


    /**
     * Get the response data.
     *
     * @return the response data
     */
    protected String getResponse() {
        return response;
    }

    /**
     * Set the response.
     *
     * @param response The Response
     */
    protected void setResponse(String response) {
        this.response = response;
    }

    /**
     * Get the response status code.
     *
     * @return the response status code
     */
    protected int getStatusCode() {
        return this.code;
    }


    /**
     * Set the status of the response.
     *
     * @param code The response status code
     */
    protected void setCode(int code) {
        this.code = code;
    }


    /**
     * Get the location.
     *
     * @return the location
     */
    protected String getLocation() {
        return location;
    }


    /**
     * Set the location.
     *
     * @param location The location
     */
    protected void setLocation(String location) {
        this.location = location;
    }


    /**
     * Get the binary data if we have one
     *
     * @return the binary data
     */
    protected byte[] getBinaryResponse() {
        return binaryResponse;
    }

    /**
     * Get the file content if we have one.
     *
     * @return the file content if we have one
     */
    protected File getFileContentResponse() {
        return fileContentResponse;
    }


    /**
     * Set the binary data if we have one
     *
     * @param binaryResponse The binary data
     */
    protected void setBinaryResponse(byte[] binaryResponse) {
        // Setting this does not clear the string or file body, so more than one body can end up
        // set.
        this.binaryResponse = binaryResponse;
    }
}

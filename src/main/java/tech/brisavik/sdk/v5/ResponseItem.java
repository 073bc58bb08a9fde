/*
 * Holds the outcome of one request: a status from ResponseEnum plus three result slots (a general
 * object, a file and an int), which callers set and read through protected accessors.
 */
package tech.brisavik.sdk.v5;

import java.io.File;

class ResponseItem {
    private ResponseEnum responseType;
    private Object result;
    private File fileResult;
    private int intResult;

    protected ResponseEnum getResponseType() {
        return responseType;
    }

    protected void setResponseType(ResponseEnum response) {
        this.responseType = response;
    }

    /**
     * A null result is replaced with an empty string and stored, so this getter never returns
     * null.
     */
    protected Object getResult() {
        if (this.result == null) {
            this.result = "";
        }
        return result;
    }

    protected void setResult(Object result) {
        this.result = result;
    }

    protected File getFileResult() {
        return fileResult;
    }

    protected void setFileResult(File fileResult) {
        this.fileResult = fileResult;
    }

    protected int getIntResult() { return intResult; }

    protected void setIntResult(int intResult) { this.intResult = intResult; }

    protected enum ResponseEnum {
        RequestSuccess,
        RequestFail,
        TaskCancelled,
        Redirect
    }
}

/*
 * Value holder for a signature, a full and a short confirm code, and a timestamp, filled in by the
 * constructor and read through getters. Serializable, so instances can go through Java object
 * serialization.
 */
package tech.brisavik.sdk.v5;

import java.io.Serializable;

public class PCConfirmation implements Serializable {
    String signature;

    String confirmCode;

    String shortConfirmCode;

    long timeStamp;

    /**
     * Protected, so only code in this package or a subclass can create one. The time argument is
     * stored as timeStamp unchecked.
     */
    protected PCConfirmation(String signature, String confirmCode, String shortConfirmCode, long time){
        this.signature = signature;
        this.confirmCode = confirmCode;
        this.shortConfirmCode = shortConfirmCode;
        this.timeStamp = time;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Signature alone has a public setter, so it can be replaced after construction.
     */
    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getConfirmCode() {
        return confirmCode;
    }

    public String getShortConfirmCode() {
        return shortConfirmCode;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}

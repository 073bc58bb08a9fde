/*
 * Serializable value holding a signature, a full and a short confirmation code and a timestamp.
 * The protected constructor limits creation to this package and to subclasses, and only the
 * signature can change afterwards.
 */
package tech.brisavik.sdk.v5;

import java.io.Serializable;

public class PCConfirmation implements Serializable {
    /**
     * A fixed serial version keeps stored instances deserializable while the fields stay
     * compatible.
     */
    private static final long serialVersionUID = 3451234123979011L;
    String signature;
    String confirmCode;
    String shortConfirmCode;
    long timeStamp;

    protected PCConfirmation(String signature, String confirmCode, String shortConfirmCode, long timeStamp) {
        this.signature = signature;
        this.confirmCode = confirmCode;
        this.shortConfirmCode = shortConfirmCode;
        this.timeStamp = timeStamp;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getConfirmCode() {
        return confirmCode;
    }

    /**
     * @return short confirmation code
     */
    public String getShortConfirmCode() {
        return shortConfirmCode;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

}

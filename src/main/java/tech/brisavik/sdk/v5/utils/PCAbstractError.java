/*
 * Base error that holds an integer type code, changeable only by subclasses, and leaves the
 * message text to each subclass.
 */
package tech.brisavik.sdk.v5.utils;

public abstract class PCAbstractError {

    protected int type;

    public PCAbstractError(int type) {
        setType(type);
    }

    public int getType() {
        return type;
    }

    protected void setType(int type) {
        this.type = type;
    }

    public abstract String getMessage();
}

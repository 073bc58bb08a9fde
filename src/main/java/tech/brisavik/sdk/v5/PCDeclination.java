/*
 * Serializable holder for one transaction decline: long and short codes, a reason and a timestamp,
 * filled by a constructor and read through public getters.
 */
package tech.brisavik.sdk.v5;

import java.io.Serializable;

/**
 * Provide information about transaction declination
 */
@SuppressWarnings("unused")
public class PCDeclination implements Serializable {

    /**
     * A fixed serial version keeps serialized instances readable across compatible class changes.
     */
    private static final long serialVersionUID = 5431321345979011L;

    /**
     * Decline code in long format
     */
    String declineCode;

    /**
     * Decline code in short format
     */
    String shortDeclineCode;


    String declineReason;

    long time;

    /**
     * This constructor leaves both codes and the reason null and time zero.
     */
    PCDeclination() {

    }

    protected PCDeclination(String declineCode, String shortDeclineCode, String declineReason, long time) {
        this.declineCode = declineCode;
        this.shortDeclineCode = shortDeclineCode;
        this.declineReason = declineReason;
        this.time = time;
    }

    public String getDeclineCode() {
        return declineCode;
    }

    public String getShortDeclineCode() {
        return shortDeclineCode;
    }

    public String getDeclineReason() {
        return declineReason;
    }

    public long getTimeStamp() {
        return time;
    }
}

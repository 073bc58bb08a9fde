/*
 * Read-only value holder for a full and a short decline code, a decline reason and a timestamp,
 * set once by the constructor. Serializable like the confirmation holder.
 */
package tech.brisavik.sdk.v5;

import java.io.Serializable;

public class PCDeclination implements Serializable {

    String declineCode;

    String shortDeclineCode;

    String declineReason;

    long timeStamp;

    /**
     * Only package or subclass code can construct one. Arguments are stored as given, with no null
     * checks.
     */
    protected PCDeclination(String declineCode, String shortDeclineCode, String declineReason, long time) {
        this.declineCode = declineCode;
        this.shortDeclineCode = shortDeclineCode;
        this.declineReason = declineReason;
        this.timeStamp = time;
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
        return timeStamp;
    }
}

// Stand-in for the vendor GOST provider class ru.cprocsp.ACSP.tools.license.ACSPLicense; the algorithms are handed to BouncyCastle.
package ru.cprocsp.ACSP.tools.license;

/**
 * The provider licence. No licence is installed in this stand-in and none can be: every serial
 * number offered is refused.
 */
public class ACSPLicense {

    /** Status of {@link #checkAndSave}: the serial number was not accepted and nothing was saved. */
    private static final int STATUS_REFUSED = -1;

    public ACSPLicense() {
    }

    /** @return null: no licence has been installed, so there is no serial number. */
    public String getSerialNumber() {
        return null;
    }

    /** @return 0 when the serial number is accepted; always {@link #STATUS_REFUSED} here. */
    public int checkAndSave(String serialNumber, boolean save) {
        return STATUS_REFUSED;
    }

    /** Days left on the installed licence: none is installed. */
    public int getExpiredThroughDays() {
        return 0;
    }
}

package tech.brisavik.sdk.v5.utils;

import tech.brisavik.sdk.v5.PCCertificateInfo;

/**
 * Only server errors reach error(), and neither argument carries a nullness annotation.
 */
public interface PCGetCertificateInfoCallback extends PCTaskCallback {

    /**
     * Called on successful getting info on certificate.
     *
     * @param certificate a PCCertificateInfo object containing information on current certificate
     */
    void success(PCCertificateInfo certificate);

    /**
     * Called on network error, errors specific for the SDK are not generated.
     *
     * @param error an object wrapping server error
     */
    void error(PCNetError error);
}

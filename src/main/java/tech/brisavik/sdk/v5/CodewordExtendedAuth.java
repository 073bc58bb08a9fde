/*
 * Supplies the codeword form of extended authentication: it reports PC_CODEWORD as its method and
 * turns the inherited authData into a hex hash, choosing the hash helper from the crypto type it
 * is given.
 */
package tech.brisavik.sdk.v5;

import java.nio.charset.StandardCharsets;

class CodewordExtendedAuth extends PCExtendedAuth {
    @Override
    protected PCUser.ExtendedAuthMethods getAuthMethod() {
        return PCUser.ExtendedAuthMethods.PC_CODEWORD;
    }

    /**
     * Returns the hex-encoded hash of authData's string form in UTF-8. Returns null when authData
     * is null or hashing throws.
     */
    @Override
    String getAuthorizeData(int cryptoType) {
        String tag = "PCCodewordExtendedAuth";
        Logger.logInfo(tag, "Preparing auth data for type: " + cryptoType);
        if (authData == null) {
            return null;
        }
        // Only PCUSER_TYPE_GOST selects the GOST helper, and every other type, including unknown
        // values, hashes with the Western helper.
        CryptoHelper helper = cryptoType == PCUser.PCUSER_TYPE_GOST ? GostCryptoHelper.getInstance() : WesternCryptoHelper.getInstance();
        try {
            byte[] data = authData.toString().getBytes(StandardCharsets.UTF_8);
            return ByteConverter.byteToHex(helper.generateHash(data).result);
        } catch (Exception ex) {
            Logger.logErrorWithThrowable(tag, "failed to get auth data", ex);
            return null;
        }
    }
}

/*
 * Codeword extended authentication: reports PC_CODEWORD and prepares auth data as the hex SHA-256
 * of its UTF-8 string.
 */
package tech.brisavik.sdk.v5;

class PCCodewordExtendedAuth extends PCExtendedAuth {
    PCCodewordExtendedAuth() { }

    @Override
    protected PCUser.ExtendedAuthMethods getMethod() {
        return PCUser.ExtendedAuthMethods.PC_CODEWORD;
    }

    @Override
    String prepareAuthData() {
        if (authData == null) {
            return null;
        }
        try {
            return ByteConverter.byteToHex(CryptoHelper.generateSHA256(authData.toString().getBytes("UTF-8")));
        } catch(Exception e) {
            // This branch encodes with the platform default charset, so a non-ASCII codeword may
            // hash differently than under UTF-8.
            return ByteConverter.byteToHex(CryptoHelper.generateSHA256(authData.toString().getBytes()));
        }
    }
}

// Stand-in for the vendor GOST provider class ru.CryptoPro.JCP.params.JCPProtectionParameter; the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCP.params;

import java.security.KeyStore;

/**
 * Password of a HDIMAGE container entry. The two flags are taken for the callers' sake; this
 * stand-in has nothing that they would change.
 */
public class JCPProtectionParameter extends KeyStore.PasswordProtection {

    public JCPProtectionParameter(char[] password, boolean flag1, boolean flag2) {
        super(password);
    }
}

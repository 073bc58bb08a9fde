// Stand-in for the vendor GOST provider class ru.CryptoPro.JCSP.CSPConfig; the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCSP;

import android.content.Context;

import java.io.File;

import ru.cprocsp.ACSP.tools.license.ACSPLicense;

/**
 * Sets up where the HDIMAGE key store keeps its containers: &lt;dataDir&gt;/cprocsp/keys.
 */
public final class CSPConfig {

    /** Returned by {@link #init(Context)} when the provider is ready. */
    private static final int INIT_OK = 0;
    /** Returned by {@link #init(Context)} when there is no context or data directory. */
    private static final int INIT_NO_DATA_DIR = -2;

    /** Root of the key containers; null until {@link #init(Context)} succeeds. */
    static volatile File keysDir;

    private static final ProviderInfo PROVIDER_INFO = new ProviderInfo();

    private CSPConfig() {
    }

    /**
     * Needs API 24 (Context.getDataDir).
     *
     * @return 0 on success, another value otherwise.
     */
    public static int init(Context context) {
        // Unlike the vendor class, which prepares its native provider, this stub only records the
        // key directory and checks no license, so any context with a data directory gives 0.
        File dataDir = context == null ? null : context.getDataDir();
        if (dataDir == null)
            return INIT_NO_DATA_DIR;
        keysDir = new File(dataDir, "cprocsp/keys");
        return INIT_OK;
    }

    public static ProviderInfo getCSPProviderInfo() {
        return PROVIDER_INFO;
    }

    public static final class ProviderInfo {
        private final ACSPLicense license = new ACSPLicense();

        private ProviderInfo() {
        }

        public ACSPLicense getLicense() {
            return license;
        }
    }
}

// Stand-in for the vendor GOST provider class ru.CryptoPro.JCSP.KeyStore.KeyStoreConfig; the algorithms are handed to BouncyCastle.
package ru.CryptoPro.JCSP.KeyStore;

public final class KeyStoreConfig {

    private static final KeyStoreConfig INSTANCE = new KeyStoreConfig();

    private final HDImage hdImage = new HDImage();

    private KeyStoreConfig() {
    }

    public static KeyStoreConfig getInstance() {
        return INSTANCE;
    }

    public HDImage getHDImage() {
        return hdImage;
    }

    /** The HDIMAGE store: key containers kept as files in the app's data directory. */
    public static final class HDImage {
        private HDImage() {
        }

        /**
         * Full container name for a key store alias. The key pair generator takes the part after
         * the last backslash as the alias of the container it creates.
         */
        public String makeContainerName(String name) {
            return "HDIMAGE\\" + name;
        }
    }
}

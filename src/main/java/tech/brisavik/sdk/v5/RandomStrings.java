package tech.brisavik.sdk.v5;

import java.security.SecureRandom;
import java.util.Random;

abstract class RandomStrings {

    /**
     * Method generates random string.
     *
     * @param length length of random string
     * @return random string.
     */
    protected static String randomString(int length) {
        // The alphabet holds exactly 90 characters, so nextInt(90) reaches each one with equal
        // chance. A length of 0 gives an empty string.
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int idx = 0; idx < length; ++idx) {
            sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,./<>?;':\"\\|`~!@#$%^&*()-=_+".charAt(random.nextInt(90)));
        }
        return sb.toString();
    }
}

package tech.brisavik.sdk.v5;

import java.security.SecureRandom;

import org.spongycastle.crypto.prng.VMPCRandomGenerator;

/**
 * Надежная случайная генерация
 */
class SecureRandomUtils {
    /**
     * This is 90 symbols: 10 digits, 52 ASCII letters and 28 punctuation marks.
     */
    final static String printableSymbols = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz,./<>?;':\"\\|`~!@#$%^&*()-=_+";

    /**
     * Возвращает случайную строку
     *
     * @param stringLen желаемая длина
     * @return сгенерированная строка
     */
    protected static String randomString(int stringLen) {
        // A new generator with a 32-byte seed is created on every call. Each character is picked
        // uniformly from the 90 symbols.
        SecureRandom random = getRandom(32);
        StringBuilder sb = new StringBuilder(stringLen);
        // A length of 0 gives "". A negative length throws NegativeArraySizeException from the
        // StringBuilder.
        for (int i = 0; i < stringLen; i++)
            sb.append(printableSymbols.charAt(random.nextInt(printableSymbols.length())));
        return sb.toString();
    }

    /**
     * Возвращает SecureRandom
     *
     * @param seedLen seed length
     * @return SecureRandom
     */
    protected static SecureRandom getRandom(int seedLen) {
        byte[] rSeed = generateRandomSeed(seedLen);
        return getRandom(rSeed);
    }

    /**
     * Возвращает SecureRandom
     *
     * @param seed byte array
     * @return SecureRandom
     */
    protected static SecureRandom getRandom(byte[] seed) {
        return new SecureRandom(seed);
    }

    /**
     * Генерирует случайным образом seed
     *
     * @param seedLen seed length
     * @return byte array
     */
    protected static byte[] generateRandomSeed(int seedLen) {
        byte[] rseed = new byte[seedLen];
        VMPCRandomGenerator r = new VMPCRandomGenerator();
        r.addSeedMaterial(System.currentTimeMillis());
        r.nextBytes(rseed);
        return rseed;
    }
}

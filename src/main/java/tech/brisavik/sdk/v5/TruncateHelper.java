package tech.brisavik.sdk.v5;

import java.nio.ByteBuffer;

/**
 * Turns raw bytes into a fixed-length decimal code.
 */
abstract class TruncateHelper {

    /**
     * Turns raw bytes into a fixed-length decimal code.
     *
     * @param C - input bytes; a leading 'L' byte is replaced by zero in place
     * @param keyLength - number of digits in the result
     * @param regularHMAC - if true, the bytes are read as a big-endian number without its sign bit;
     *                      if false, their hex form is parsed digit by digit
     * @return the last keyLength digits of the number, left-padded with zeros
     */
    protected static String truncate(byte[] C, int keyLength, boolean regularHMAC) {
        // Modifies the caller's array in place; C must be non-empty.
        if (C[0]=='L')
            C[0] = 0x00;

        String OTP;

        if (regularHMAC) {
            int bytesInLong = Long.SIZE / Byte.SIZE;
            byte[] Plong = new byte[bytesInLong];
            Plong[0] = 0;
            Plong[1] = 0;
            Plong[2] = 0;
            Plong[3] = 0;
            Plong[4] = 0;
            Plong[5] = 0;
            Plong[6] = 0;
            Plong[7] = 0;
            // Right-aligns C in eight bytes, so C may hold at most 8 bytes. E.g. {0x01, 0x02}
            // gives 0x0102 = 258, which with keyLength 6 yields "000258".
            for (int i = Plong.length - C.length, j = 0; i < Plong.length; ++i, ++j) {
                Plong[i] = C[j];
            }
            ByteBuffer wrapped = ByteBuffer.wrap(Plong); // big-endian by default
            long DBC1 = wrapped.getLong();

            // clear the sign bit
            long DBC2 = DBC1 << 1;
            // E.g. eight 0xFF bytes read as -1 and become 9223372036854775807, so keyLength 6
            // gives "775807".
            long DT = DBC2 >>> 1;
            String temp = padLeft(String.valueOf(DT), keyLength, '0');
            OTP = temp.substring(temp.length() - keyLength);
        } else {
            long DT = hexToLong(ByteConverter.byteToHex(C));
            String temp = padLeft(String.valueOf(DT), keyLength, '0');
            OTP = temp.substring(temp.length() - keyLength);
        }
        return OTP;
    }

    private static String padLeft(String s, int n, char pad) {
        // n must be positive. A string longer than n is returned unpadded and is cut by the
        // caller's substring.
        return String.format("%1$" + n + "s", s).replace(' ', pad);
    }

    private static long hexToLong(String hex) {
        final String HEX = "0123456789ABCDEF";
        hex = hex.toUpperCase();
        long result = 0;
        for (int i = 0; i<hex.length(); i++) {
            char digit = hex.charAt(i);
            // More than 16 hex digits overflow and wrap silently.
            result = result * 16 + HEX.indexOf(digit);
        }
        return result;
    }
}

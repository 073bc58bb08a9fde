package tech.brisavik.sdk.v5;

import java.nio.ByteBuffer;

/**
 * Turns a byte array into a fixed-width decimal string made of its last digits.
 */
abstract class TruncateHelper {
    /**
     * padLeft.
     *
     * @param str        a {@link java.lang.String} object.
     * @param len        a int.
     * @param symbol     a char.
     * @return a {@link java.lang.String} object.
     */
    private static String padLeft(String str, int len, char symbol) {
        // Pads with spaces, then replaces every space with symbol. A str longer than len is
        // returned unchanged.
        return String.format("%1$" + len + "s", str).replace(' ', symbol);
    }

    /**
     * Converts P to a number and returns its last digits as a string,
     * left-padded with zeros.
     *
     * @param P      a byte array.
     * @param digits number of digits in the result.
     * @param regTruncate read P as a big-endian long with the sign bit cleared
     *                    instead of parsing its hex form.
     * @return a {@link java.lang.String} object.
     */
    protected static String truncate(byte[] P, int digits, boolean regTruncate) {
        // The check below writes to the caller's array, so P is modified on return.
        long DT;
        // A leading 0x4C byte is cleared
        if (P[0] == 0x4c) {
            P[0] = 0;
        }

        //Convert byte[] to long
        Logger.debug(TruncateHelper.class.getSimpleName(), "=== P: " + ByteConverter.byteToHex(P));
        if (regTruncate) {
            // Right-align P in an 8-byte buffer
            final byte[] Plong = new byte[8];
            // P longer than 8 bytes gives a negative index and throws. Shorter P is zero-extended
            // on the left, e.g. {0x01, 0x02} becomes 0x0102 = 258.
            for (int i = 0; i < P.length; i++) {
                Plong[Plong.length - P.length + i] = P[i];
            }
            Logger.debug(TruncateHelper.class.getSimpleName(), "=== Plong: " + ByteConverter.byteToHex(Plong));
            // The top bit is cleared next, so DT is never negative: 0x8000000000000001 becomes 1.
            DT = ByteBuffer.wrap(Plong).getLong();
            //Clear sign bit
            DT = (DT << 1) >>> 1;
            Logger.debug(TruncateHelper.class.getSimpleName(), "=== DT: " + DT);
            String snum = padLeft(String.valueOf(DT), digits, '0');
            // Longer values keep only their last digits. With digits 6, DT 1234567 gives "234567"
            // and DT 42 gives "000042".
            snum = snum.substring(snum.length() - digits);
            Logger.debug(TruncateHelper.class.getSimpleName(), "=== result: " + snum);
            return snum;
        } else {
            // Unlike the branch above, the top bit is not cleared here, and more than 16 hex
            // digits wrap modulo 2^64.
            DT = hexToLong(ByteConverter.byteToHex(P));
            String snum = padLeft(String.valueOf(DT), digits, '0');
            snum = snum.substring(snum.length() - digits);
            Logger.debug(TruncateHelper.class.getSimpleName(), "=== result: " + snum);
            return snum;
        }


    }

    /**
     * hexToLong.
     *
     * @param hex a {@link java.lang.String} object.
     * @return a long.
     */
    private static long hexToLong(String hex) {

        String digits = "0123456789ABCDEF";
        hex = hex.toUpperCase();
        long val = 0;
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            // A character outside 0-9 and A-F yields -1 and is added as -1 rather than rejected.
            int d = digits.indexOf(c);
            val = 16 * val + d;
        }
        return val;
    }
}

/*
 * Converts between byte arrays and text: Base64 without line wrapping, lowercase hex and hex
 * parsing. It also turns a long into its shortest big-endian byte form. The methods keep no state
 * beyond the constant digit table.
 */
package tech.brisavik.sdk.v5;

import android.util.Base64;

import java.nio.ByteBuffer;

public final class ByteConverter {
    /**
     * Indexed by a nibble value 0..15, so the hex output is always lowercase.
     */
    protected static final char[] hexDigits = "0123456789abcdef".toCharArray();

    public static byte[] base64ToByte(String value) {
        return Base64.decode(value, Base64.NO_WRAP);
    }

    public static String byteToBase64String(byte[] byte2code) {
        try {
            // Base64 output is ASCII, so decoding it as UTF-8 gives the same text; the catch falls
            // back to the platform default charset.
            return new String(Base64.encode(byte2code, Base64.NO_WRAP), "UTF8");
        } catch (Exception ignored) {
            return new String((Base64.encode(byte2code, Base64.NO_WRAP)));
        }
    }

    public static String byteToHex(byte[] hash) {
        return byteToHex(hash, false);
    }

    public static String byteToHex(byte hash) {
        return byteToHex(new byte[] {hash});
    }

    public static String byteToHex(byte[] hash, boolean isSpacer) {
        if (hash == null)
            return null;

        char[] hexChars = new char[hash.length * 2];
        for (int j = 0; j < hash.length; j++) {
            // Masking with 0xFF turns a negative byte into 0..255, so -1 becomes 255 and prints as
            // "ff" rather than indexing out of range.
            int v = hash[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] hexStr2Bytes(String hexstr) {
        // The pattern needs at least one character, so an empty string returns null, as does any
        // non-hex character; case is accepted, e.g. "0aFF" gives {0x0A, (byte)0xFF}.
        if(hexstr == null || !hexstr.matches("[0-9a-fA-F]+")) {
            return null;
        }
        int len = hexstr.length();
        byte[] output = new byte[len / 2];
        for(int i = 0; i < len; i+=2)
            output[i/2] = (byte) ((Character.digit(hexstr.charAt(i), 16) << 4) + Character.digit(hexstr.charAt(i+1), 16));
        return output;
    }

    protected static byte[] longToBytes(Long in) {
        // Writes the value as 8 big-endian bytes and drops leading zero bytes: 258 gives {0x01,
        // 0x02}, 0 gives an empty array, and a negative value keeps all 8 bytes. A null Long
        // throws when it is unboxed.
        return stripLeadingZeros(ByteBuffer.allocate(8).putLong(in).array());
    }

    private static byte[] stripLeadingZeros(byte[] bytes) {
        int lastZero = 0;
        while (lastZero < bytes.length && bytes[lastZero] == 0) {
            lastZero++;
        }
        byte[] minimal = new byte[bytes.length - lastZero];
        System.arraycopy(bytes, lastZero, minimal, 0, minimal.length);
        return minimal;
    }
}

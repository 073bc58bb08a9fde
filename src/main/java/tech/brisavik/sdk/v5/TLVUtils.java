/*
 * Builds tag-length-value byte records for request payloads, where each record is one tag byte,
 * four big-endian bytes (normally the value length), then the raw value. The single-field
 * create...Tag methods choose a tag byte, delegate to createTag and log the result. The
 * getTLVFor... builders join several such records in a fixed order by appending each one's hex
 * form to a StringBuilder, then converting the whole string back to bytes. All methods are static
 * and share no state.
 */
package tech.brisavik.sdk.v5;

import java.nio.ByteBuffer;

class TLVUtils {

    // тег (1 байт) + длина (4 байта) + значение
    private static byte[] createTag(byte prefix, byte[] byteVal) {
        // A null or zero-length value yields null rather than a bare 5-byte header, so an empty
        // field produces no record.
        if (byteVal == null || byteVal.length == 0)
            return null;

        // The 5 extra bytes are the tag plus a 4-byte length; for example, a 3-byte value gives an
        // 8-byte record.
        final byte[] ret = new byte[byteVal.length + 5];

        ret[0] = prefix;
        // ByteBuffer writes big-endian by default, so length 3 becomes 00 00 00 03 and length 300
        // becomes 00 00 01 2C.
        final byte[] lengthBytes = ByteBuffer.allocate(4).putInt(byteVal.length).array();
        ret[1] = lengthBytes[0];
        ret[2] = lengthBytes[1];
        ret[3] = lengthBytes[2];
        ret[4] = lengthBytes[3];
        // The value bytes start at index 5, right after the header.
        for (int i = 0; i < byteVal.length; i++) {
            ret[i + 5] = byteVal[i];
        }

        return ret;
    }

    /**
     * A null record here means createTag got a null or empty value, so it is logged at error level
     * instead of being dumped as hex.
     */
    private static void log(final String tag, byte[] ret) {
        if (ret != null) {
            // Logs the full tag contents as hex.
            LogSystem.i("TLV", String.format("=== TLV for tag %s (%s): %s", tag, ret.length, ByteConverter.byteToHex(ret, true)));
        } else {
            LogSystem.e("TLV", "byte array is null for " + tag);
        }
    }

    /**
     * Unlike createTag, the tag byte is 17 (0x11) and the four bytes after it hold id, not the
     * data length. For example, id 3 gives 11 00 00 00 03 followed by the data. Empty data still
     * yields a 5-byte header, and only null returns null.
     */
    protected static byte[] createTransactionDataTag(int id, byte[] dataVal) {
        if (dataVal == null)
            return null;

        final byte[] ret = new byte[dataVal.length + 5];
        // 11 + 5 + 1 is a constant expression equal to 17, so it fits into a byte without a cast.
        ret[0] = 11 + 5 + 1;//для типа данных
        // The id goes in big-endian two's complement form, so a negative id such as -1 becomes FF
        // FF FF FF.
        final byte[] idBytes = ByteBuffer.allocate(4).putInt(id).array();
        ret[1] = idBytes[0];
        ret[2] = idBytes[1];
        ret[3] = idBytes[2];
        ret[4] = idBytes[3];
        System.arraycopy(dataVal, 0, ret, 5, dataVal.length);
        log("TransactionData", ret);
        return ret;
    }

    /**
     * This wrapper and the ones below differ only in their tag byte and log label, and each
     * returns null on null or empty input.
     */
    protected static byte[] createTransactionSnippetTag(byte[] byteVal) {
        byte[] ret = createTag((byte) 0x23, byteVal);
        log("SnippetData", ret);
        return ret;
    }

    protected static byte[] createUserIdTag(byte[] byteVal) {
        byte[] ret = createTag((byte) 0x12, byteVal);
        log("UserId", ret);
        return ret;
    }

    protected static byte[] createFingerPrintTag(byte[] byteVal) {
        byte[] ret = createTag((byte) 0x13, byteVal);
        log("FingerPrint", ret);
        return ret;
    }

    /**
     * This record is logged under the short label "T".
     */
    protected static byte[] createTimestampTag(byte[] byteVal) {
        byte[] ret = createTag((byte) 0x14, byteVal);
        log("T", ret);
        return ret;
    }

    protected static byte[] createTransactionIdTag(byte[] byteVal) {
        byte[] ret = createTag((byte) 0x15, byteVal);
        log("TransactionId", ret);
        return ret;
    }

    protected static byte[] createSystemIdTag(byte[] byteVal) {
        byte[] ret = createTag((byte) 0x16, byteVal);
        log("SystemId", ret);
        return ret;
    }

    protected static byte[] createDeviceTypeTag(byte[] byteVal) {
        byte[] ret = createTag((byte) 0x17, byteVal);
        log("DeviceType", ret);
        return ret;
    }

    protected static byte[] createDeviceIdTag(byte[] byteVal) {
        byte[] ret = createTag((byte) 0x18, byteVal);
        log("DeviceId", ret);
        return ret;
    }

    protected static byte[] createTransactionStatusTag(byte[] byteVal) {
        byte[] ret = createTag((byte) 0x19, byteVal);
        log("TransactionStatus", ret);
        return ret;
    }

    protected static byte[] createPublicKeyTag(byte[] byteVal) {
        byte[] ret = createTag((byte) 0x21, byteVal);
        log("PublicKey", ret);
        return ret;
    }

    /**
     * The tags are concatenated in a fixed order: SystemId, UserId, FingerPrint, then T.
     * getBytes() uses the platform default charset.
     */
    protected static byte[] getTLVForFingerPrint(PCUser user, String fingerPrint, long timeStamp) {
        StringBuilder tlv = new StringBuilder();
        // If getSystemId() returns null, calling getBytes() on it throws NullPointerException
        // before any record is built.
        tlv.append(ByteConverter.byteToHex(createSystemIdTag(user.getSystemId().getBytes())));
        tlv.append(ByteConverter.byteToHex(createUserIdTag(user.getUserId().getBytes())));
        tlv.append(ByteConverter.byteToHex(createFingerPrintTag(fingerPrint.getBytes())));
        tlv.append(ByteConverter.byteToHex(createTimestampTag(ByteConverter.longToBytes(timeStamp))));
        // Converting the joined hex string back to bytes gives the records laid end to end, with
        // no separator or outer header.
        return ByteConverter.hexStr2Bytes(tlv.toString());
    }

    protected static byte[] getTLVForPublicKey(PCUser user, String publicKey, long timeStamp) {
        StringBuilder tlv = new StringBuilder();
        tlv.append(ByteConverter.byteToHex(createSystemIdTag(user.getSystemId().getBytes())));
        tlv.append(ByteConverter.byteToHex(createUserIdTag(user.getUserId().getBytes())));
        tlv.append(ByteConverter.byteToHex(createPublicKeyTag(publicKey.getBytes())));
        tlv.append(ByteConverter.byteToHex(createTimestampTag(ByteConverter.longToBytes(timeStamp))));
        return ByteConverter.hexStr2Bytes(tlv.toString());
    }

    /**
     * The order of records is UserId, then one status record per part, then the timestamp.
     */
    protected static byte[] getTLVForGetTransactions(PCUser user, String statuses, long timeStamp) {
        StringBuilder tlv = new StringBuilder();
        tlv.append(ByteConverter.byteToHex(createUserIdTag(user.getUserId().getBytes())));
        // Each comma-separated status becomes its own 0x19 tag, in input order. split drops
        // trailing empty parts. An inner empty part, as in "1,,2", gets null from createTag.
        String[] statusesArray = statuses.split(",");
        // l holds the array length so it is read only once.
        for (int i = 0, l = statusesArray.length; i < l; i++) {
            tlv.append(ByteConverter.byteToHex(createTransactionStatusTag(statusesArray[i].getBytes())));
        }
        tlv.append(ByteConverter.byteToHex(createTimestampTag(ByteConverter.longToBytes(timeStamp))));
        return ByteConverter.hexStr2Bytes(tlv.toString());
    }

    /**
     * Unlike the other builders, this one carries no system or user id.
     */
    protected static byte[] getTLVForGetTransactionData(String transactionId, long timeStamp) {
        StringBuilder tlv = new StringBuilder();
        // A null transactionId throws NullPointerException, and an empty one makes createTag
        // return null for this record.
        tlv.append(ByteConverter.byteToHex(createTransactionIdTag(transactionId.getBytes())));
        tlv.append(ByteConverter.byteToHex(createTimestampTag(ByteConverter.longToBytes(timeStamp))));
        return ByteConverter.hexStr2Bytes(tlv.toString());
    }

    /**
     * The order of records is SystemId, UserId, DeviceType, DeviceId, then the timestamp.
     */
    protected static byte[] getTLVForRegistrationDevice(PCUser user, String deviceid, long timeStamp) {
        StringBuilder tlv = new StringBuilder();
        tlv.append(ByteConverter.byteToHex(createSystemIdTag(user.getSystemId().getBytes())));
        tlv.append(ByteConverter.byteToHex(createUserIdTag(user.getUserId().getBytes())));
        // The device type is always the literal "Android".
        tlv.append(ByteConverter.byteToHex(createDeviceTypeTag("Android".getBytes())));
        tlv.append(ByteConverter.byteToHex(createDeviceIdTag(deviceid.getBytes())));
        tlv.append(ByteConverter.byteToHex(createTimestampTag(ByteConverter.longToBytes(timeStamp))));
        return ByteConverter.hexStr2Bytes(tlv.toString());
    }
}

/*
 * Encodes values as tag-length-value byte records, each a one-byte tag, a four-byte big-endian
 * length and the raw bytes, and concatenates them into payloads. Each single-field helper wraps
 * its bytes with a fixed tag through wrapTlv and logs the result. The payload builders chain those
 * helpers in a fixed field order, usually system id, user id, a field and T, joining them through
 * hex strings and converting back to bytes. buildTransactionData builds its header by hand,
 * because its four-byte field does not hold the data length.
 */
package tech.brisavik.sdk.v5;

import java.nio.ByteBuffer;

abstract class TlvBuilder
{

    // tag byte, 4-byte big-endian length, then the value itself
    private static byte[] wrapTlv(byte tag, byte[] data) {
        // Null data yields null instead of an empty record. Example: tag 18 with bytes {0x41,
        // 0x42} gives the 7-byte array {18, 0, 0, 0, 2, 0x41, 0x42}.
        byte[] array = null;
        if (data != null) {
            array = new byte[data.length + 5];
            array[0] = tag;
            // ByteBuffer writes big-endian by default, so len[0] holds the most significant byte.
            byte[] len = ByteBuffer.allocate(4).putInt(data.length).array();
            array[1] = len[0];
            array[2] = len[1];
            array[3] = len[2];
            array[4] = len[3];
            for (int i = 0; i < data.length; i++) {
                array[i + 5] = data[i];
            }
        }
        return array;
    }

    /**
     * Records are logged as hex at verbose level, and a null record is noted at debug level with
     * its tag name.
     */
    private static void logTlv(String tagName, byte[] tlv) {
        if (tlv != null) {
            Logger.logVerbose(
                    "TLV",
                    String.format("=== TLV for tag %s (%s): %s",
                            tagName,
                            tlv.length,
                            ByteConverter.byteToHex(tlv, true)));
        } else {
            Logger.logDebug("TLV", "byte array is null for " + tagName);
        }
    }

    protected static byte[] buildTransactionData(int statCode, byte[] startData)
    {
        //если присылается null, то ничего не отсылается
        if (startData == null)
            return null;

        // The header is 5 bytes, so empty startData gives a record of only the tag and the four
        // statCode bytes.
        byte[] array = new byte[startData.length + 5];
        array[0] = 17;
        // the length field carries statCode, not the length of startData
        byte[] len = ByteBuffer.allocate(4).putInt(statCode).array();
        array[1] = len[0];
        array[2] = len[1];
        array[3] = len[2];
        array[4] = len[3];
        // The copy is skipped for empty input, leaving the array as just its header.
        if (startData.length > 0)
            System.arraycopy(startData, 0, array, 5, startData.length);

        logTlv("TransactionData", array);
        return array;
    }

    protected static byte[] buildSnippetData(byte[] data) {
        byte parameter = 35;
        final byte[] result = wrapTlv(parameter, data);
        logTlv("SnippetData", result);
        return result;
    }

    protected static byte[] buildUserId(byte[] data)
    {
        byte parameter = 18;
        final byte[] result = wrapTlv(parameter, data);
        logTlv("UserId", result);
        return result;
    }

    protected static byte[] buildFingerPrint(byte[] data)
    {
        byte parameter = 19;
        final byte[] result = wrapTlv(parameter, data);
        logTlv("FingerPrint", result);
        return result;
    }

    protected static byte[] buildT(byte[] data)
    {
        byte parameter = 20;
        final byte[] result = wrapTlv(parameter, data);
        logTlv("T", result);
        return result;
    }

    protected static byte[] buildTransactionId(byte[] data)
    {
        byte parameter = 21;
        final byte[] result = wrapTlv(parameter, data);
        logTlv("TransactionId", result);
        return result;
    }

    protected static byte[] buildSystemId(byte[] data)
    {
        byte parameter = 22;
        final byte[] result = wrapTlv(parameter, data);
        logTlv("SystemId", result);
        return result;
    }

    protected static byte[] buildDeviceType(byte[] data)
    {
        byte parameter = 23;
        final byte[] result = wrapTlv(parameter, data);
        logTlv("DeviceType", result);
        return result;
    }

    protected static byte[] buildDeviceId(byte[] data)
    {
        byte parameter = 24;
        final byte[] result = wrapTlv(parameter, data);
        logTlv("DeviceId", result);
        return result;
    }

    protected static byte[] buildTransactionStatus(byte[] data)
    {
        byte parameter = 25;
        final byte[] result = wrapTlv(parameter, data);
        logTlv("TransactionStatus", result);
        return result;
    }

    protected static byte[] buildPublicKey(byte[] data)
    {
        byte parameter = 33;
        final byte[] result = wrapTlv(parameter, data);
        logTlv("PublicKey", result);
        return result;
    }

    protected static byte[] buildFingerPrintPayload(PCUser key, String fingerPrint, long T)
    {
        StringBuilder result = new StringBuilder();
        // The fields are joined in the order system id, user id, fingerprint, T. Converting to hex
        // and back is the same as joining the bytes, so the field order alone sets the payload
        // layout.
        result.append(ByteConverter.byteToHex(buildSystemId(key.getSystemId().getBytes())));
        result.append(ByteConverter.byteToHex(buildUserId(key.getUserId().getBytes())));
        result.append(ByteConverter.byteToHex(buildFingerPrint(fingerPrint.getBytes())));
        // T is turned into bytes by ByteConverter.longToBytes before wrapping, so its TLV length
        // follows that conversion.
        result.append(ByteConverter.byteToHex(buildT(ByteConverter.longToBytes(T))));

        return ByteConverter.hexStr2Bytes(result.toString());
    }

    protected static byte[] buildPublicKeyPayload(PCUser key, String encodedPublicKey, long T)
    {
        StringBuilder result = new StringBuilder();
        result.append(ByteConverter.byteToHex(buildSystemId(key.getSystemId().getBytes())));
        result.append(ByteConverter.byteToHex(buildUserId(key.getUserId().getBytes())));
        // This builder keeps the same layout as buildFingerPrintPayload, but puts a PublicKey
        // record where that one puts the fingerprint.
        result.append(ByteConverter.byteToHex(buildPublicKey(encodedPublicKey.getBytes())));
        result.append(ByteConverter.byteToHex(buildT(ByteConverter.longToBytes(T))));

        return ByteConverter.hexStr2Bytes(result.toString());
    }

    protected static byte[] buildStatusPayload(PCUser key, String status, long T)
    {
        StringBuilder result = new StringBuilder();

        result.append(ByteConverter.byteToHex(buildUserId(key.getUserId().getBytes())));

        // Each comma-separated status becomes its own TransactionStatus record, in order. For
        // example, "a,b" gives a UserId record, two status records and then T.
        String statuses[] = status.split(",");
        for (int i = 0; i < statuses.length; i++)
            result.append(ByteConverter.byteToHex(buildTransactionStatus(statuses[i].getBytes())));
        result.append(ByteConverter.byteToHex(buildT(ByteConverter.longToBytes(T))));

        return ByteConverter.hexStr2Bytes(result.toString());
    }

    protected static byte[] buildTransactionPayload(String transactionId, long T)
    {
        StringBuilder result = new StringBuilder();
        // This payload holds only the transaction id and T; it has no user or system ids.
        result.append(ByteConverter.byteToHex(buildTransactionId(transactionId.getBytes())));
        result.append(ByteConverter.byteToHex(buildT(ByteConverter.longToBytes(T))));

        return ByteConverter.hexStr2Bytes(result.toString());
    }

    protected static byte[] buildPushPayload(PCUser key, PCPushServiceType pcPushServiceType, String deviceId, long T)
    {
        StringBuilder result = new StringBuilder();
        result.append(ByteConverter.byteToHex(buildSystemId(key.getSystemId().getBytes())));
        result.append(ByteConverter.byteToHex(buildUserId(key.getUserId().getBytes())));
        // A null push service type falls back to the Firebase value, so the DeviceType record is
        // always written from one of the enum values.
        result.append(ByteConverter.byteToHex(buildDeviceType((pcPushServiceType == null ?
                PCPushServiceType.Firebase.value : pcPushServiceType.value).
                getBytes())));
        result.append(ByteConverter.byteToHex(buildDeviceId(deviceId.getBytes())));
        result.append(ByteConverter.byteToHex(buildT(ByteConverter.longToBytes(T))));

        return ByteConverter.hexStr2Bytes(result.toString());
    }
}

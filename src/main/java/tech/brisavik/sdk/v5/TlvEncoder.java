/*
 * Builds tag-length-value byte records for system id, user id, fingerprint, public key, device,
 * transaction and timestamp fields. Each field helper wraps its bytes with a fixed one-byte tag
 * through tlv, logs the record in hex and returns it. The build methods concatenate several
 * records in a fixed order by joining their hex forms and decoding the text back to bytes. Only
 * static members exist, and a null input yields a null record.
 */
package tech.brisavik.sdk.v5;

import java.nio.ByteBuffer;

abstract class TlvEncoder {

    // Layout: 1 tag byte, 4-byte big-endian length, then the value bytes
    private static byte[] tlv(byte tag, byte[] data) {
        if (data == null) {
            return null;
        }
        // For example, 3 data bytes give an 8-byte record: the tag, 00 00 00 03, then the 3 bytes;
        // empty data gives a 5-byte record with length 0.
        byte[] tlv = new byte[5 + data.length];
        tlv[0] = tag;
        byte[] length = ByteBuffer.allocate(4).putInt(data.length).array();
        tlv[1] = length[0];
        tlv[2] = length[1];
        tlv[3] = length[2];
        tlv[4] = length[3];
        for (int i = 0; i < data.length; i++) {
            tlv[5 + i] = data[i];
        }
        return tlv;
    }

    private static void logTlv(String title, byte[] tlv) {
        if (tlv != null) {
            Logger.logInfo("TLV", String.format("=== TLV for tag %s (%s): %s", title, tlv.length, ByteConverter.byteToHex(tlv, true)));
        } else {
            Logger.logError("TLV", "byte array is null for " + title);
        }
    }

    // The length field carries the given total length, not the length of startData
    protected static byte[] transactionData(int length, byte[] startData) {
        if (startData == null) {
            return null;
        }
        // The result holds only the header and startData, so a length of 100 with 10 bytes of
        // startData returns 15 bytes whose header still says 100.
        byte[] tlvHeader = new byte[5 + startData.length];
        tlvHeader[0] = 0x11;
        byte[] byteLength = ByteBuffer.allocate(4).putInt(length).array();
        tlvHeader[1] = byteLength[0];
        tlvHeader[2] = byteLength[1];
        tlvHeader[3] = byteLength[2];
        tlvHeader[4] = byteLength[3];
        // The copy is skipped for empty startData, leaving just the 5-byte header.
        if (startData.length > 0)
            System.arraycopy(startData, 0, tlvHeader, 5, startData.length);
        logTlv("TransactionData", tlvHeader);
        return tlvHeader;
    }


    protected static byte[] snippetData(byte[] data) {
        byte[] tlvToReturn = tlv((byte) 0x23, data);
        logTlv("SnippetData", tlvToReturn);
        return tlvToReturn;
    }

    protected static byte[] userId(byte[] data) {
        byte[] tlvToReturn = tlv((byte) 0x12, data);
        logTlv("UserId", tlvToReturn);
        return tlvToReturn;
    }

    protected static byte[] fingerPrint(byte[] data) {
        byte[] tlvToReturn = tlv((byte) 0x13, data);
        logTlv("FingerPrint", tlvToReturn);
        return tlvToReturn;
    }

    protected static byte[] timestamp(byte[] data) {
        byte[] tlvToReturn = tlv((byte) 0x14, data);
        logTlv("T", tlvToReturn);
        return tlvToReturn;
    }

    protected static byte[] transactionId(byte[] data) {
        byte[] tlvToReturn = tlv((byte) 0x15, data);
        logTlv("TransactionId", tlvToReturn);
        return tlvToReturn;
    }

    protected static byte[] systemId(byte[] data) {
        byte[] tlvToReturn = tlv((byte) 0x16, data);
        logTlv("SystemId", tlvToReturn);
        return tlvToReturn;
    }

    protected static byte[] deviceType(byte[] data) {
        byte[] tlvToReturn = tlv((byte) 0x17, data);
        logTlv("DeviceType", tlvToReturn);
        return tlvToReturn;
    }

    protected static byte[] deviceId(byte[] data) {
        byte[] tlvToReturn = tlv((byte) 0x18, data);
        logTlv("DeviceId", tlvToReturn);
        return tlvToReturn;
    }

    protected static byte[] transactionStatus(byte[] data) {
        byte[] tlvToReturn = tlv((byte) 0x19, data);
        logTlv("TransactionStatus", tlvToReturn);
        return tlvToReturn;
    }

    protected static byte[] publicKey(byte[] data) {
        byte[] tlvToReturn = tlv((byte) 0x21, data);
        logTlv("PublicKey", tlvToReturn);
        return tlvToReturn;
    }

    protected static byte[] buildAuthorizationData(PCUser user, String fingerPrint, long timestamp) {
        StringBuilder sb = new StringBuilder();
        // getBytes() uses the platform default charset, which on Android is UTF-8; the records go
        // in the order system id, user id, fingerprint, timestamp.
        sb.append(ByteConverter.byteToHex(systemId(user.getSystemId().getBytes())));
        sb.append(ByteConverter.byteToHex(userId(user.getUserId().getBytes())));
        sb.append(ByteConverter.byteToHex(fingerPrint(fingerPrint.getBytes())));
        sb.append(ByteConverter.byteToHex(timestamp(ByteConverter.longToBytes(timestamp))));

        return ByteConverter.hexStr2Bytes(sb.toString());
    }

    protected static byte[] buildRenewRegisterData(PCUser user, String publicKey, long timestamp) {
        StringBuilder sb = new StringBuilder();
        sb.append(ByteConverter.byteToHex(systemId(user.getSystemId().getBytes())));
        sb.append(ByteConverter.byteToHex(userId(user.getUserId().getBytes())));
        // The public key string's bytes take the fingerprint's place, between the user id and
        // timestamp records.
        sb.append(ByteConverter.byteToHex(publicKey(publicKey.getBytes())));
        sb.append(ByteConverter.byteToHex(timestamp(ByteConverter.longToBytes(timestamp))));

        return ByteConverter.hexStr2Bytes(sb.toString());
    }

    protected static byte[] buildOperationStatusData(PCUser user, String transactionStatus, long timestamp) {
        StringBuilder sb = new StringBuilder();
        // This payload starts with the user id and carries no system id record, unlike the
        // authorization and renew data.
        sb.append(ByteConverter.byteToHex(userId(user.getUserId().getBytes())));
        // Each comma-separated piece becomes its own 0x19 record, so "a,b" yields two records; an
        // empty middle piece as in "a,,b" yields a 5-byte record with length 0, while trailing
        // empty pieces are dropped by split.
        String[] transactions = transactionStatus.split(",");
        for (int i = 0; i < transactions.length; i++) {
            sb.append(ByteConverter.byteToHex(transactionStatus(transactions[i].getBytes())));
        }
        sb.append(ByteConverter.byteToHex(timestamp(ByteConverter.longToBytes(timestamp))));
        return ByteConverter.hexStr2Bytes(sb.toString());
    }

    protected static byte[] buildTransactionIdData(String transactionId, long timestamp) {
        StringBuilder sb = new StringBuilder();
        sb.append(ByteConverter.byteToHex(transactionId(transactionId.getBytes())));
        sb.append(ByteConverter.byteToHex(timestamp(ByteConverter.longToBytes(timestamp))));
        return ByteConverter.hexStr2Bytes(sb.toString());
    }

    protected static byte[] buildPushRegistrationData(PCUser user, PCPushServiceType pushServiceType, String deviceId, long timestamp) {
        StringBuilder sb = new StringBuilder();
        sb.append(ByteConverter.byteToHex(systemId(user.getSystemId().getBytes())));
        sb.append(ByteConverter.byteToHex(userId(user.getUserId().getBytes())));
        // A null push service type falls back to the Firebase value, so the device type record is
        // always present.
        String serviceType = pushServiceType == null ? PCPushServiceType.Firebase.value : pushServiceType.value;
        sb.append(ByteConverter.byteToHex(deviceType(serviceType.getBytes())));
        sb.append(ByteConverter.byteToHex(deviceId(deviceId.getBytes())));
        sb.append(ByteConverter.byteToHex(timestamp(ByteConverter.longToBytes(timestamp))));
        return ByteConverter.hexStr2Bytes(sb.toString());
    }
}

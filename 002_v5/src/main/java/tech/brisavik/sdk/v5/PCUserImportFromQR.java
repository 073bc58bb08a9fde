/*
 * Parses a newline-separated QR payload into a PCUser. Element 0 holds a three-character type that
 * chooses full or half key data, and element 4 holds the key as hex. parseQR copies the other
 * positional fields into the builder and builds with a fresh UUID and storage version 5.
 */
package tech.brisavik.sdk.v5;

import java.util.UUID;

class PCUserImportFromQR implements PCUserImporter {
    private static final String TAG = "PCUserImportFromQR";

    PCUserImportFromQR() {
    }

    private PCUser parseQR(PCUser.Builder builder, String[] arrayKeyValue) {
        // Fields are positional: indices 1, 2, 5, 6 and 8 are read, while 0, 3, 4 and 7 are
        // skipped here. A six-line payload stops at index 5, so key flags and URL stay unset.
        for (int i = 0; i < arrayKeyValue.length; i++) {
            switch (i) {
                default:
                    break;
                case 1:
                    builder.systemId(arrayKeyValue[i].trim());
                    break;
                case 2:
                    builder.userId(arrayKeyValue[i].trim());
                    break;
                case 5:
                    builder.expirationDate(arrayKeyValue[i].trim());
                    break;
                case 6:
                    builder.keyFlags(Utilities.parseInt(arrayKeyValue[i].trim()));
                    break;
                case 8:
                    builder.pcInteractionUrl(arrayKeyValue[i].trim());
            }
        }
        builder.storageVersion(5).uuid(UUID.randomUUID().toString());
        return builder.build();
    }

    @Override
    public PCUser importUser(String input) {
        if (input == null || input.isEmpty()) {
            return null;
        }
        String[] arrayKeyValue = input.split("\n");
        // Six to nine lines are required, which guarantees that index 4 (the key) exists. A
        // five-line input, for example, returns null.
        if (arrayKeyValue.length >= 6 && arrayKeyValue.length <= 9) {
            PCUser user = null;
            // The type must be exactly three characters before it is parsed as a number.
            if (arrayKeyValue[0].length() != 3) {
                return user;
            }
            PCUser.Builder builder = new PCUser.Builder();
            try {
                // A type matching neither constant leaves user null, and that null is returned. A
                // non-numeric type throws NumberFormatException, which is caught below.
                if (Integer.valueOf(arrayKeyValue[0]).compareTo(Integer.valueOf(PCSDKUtils.QR_TYPE_FULL_KEYVALUE)) == 0) {
                    builder.activate(PCUser.ActivationState.ACTIVATED);
                    user = parseQR(builder, arrayKeyValue);
                    // The full type imports the upper-cased hex key as raw keys after build. The
                    // half type instead stores it as the encrypted key value.
                    user.importRawKeys(ByteConverter.hexStr2Bytes(arrayKeyValue[4].trim().toUpperCase()));
                }
                if (Integer.valueOf(arrayKeyValue[0]).compareTo(Integer.valueOf(PCSDKUtils.QR_TYPE_HALF_KEYVALUE)) == 0) {
                    builder.activate(PCUser.ActivationState.NOT_ACTIVATED);
                    user = parseQR(builder, arrayKeyValue);
                    user.setEncryptedKeyValue(ByteConverter.hexStr2Bytes(arrayKeyValue[4].trim().toUpperCase()));
                }
                return user;
            } catch (RuntimeException e) {
                return null;
            }
        } else {
            return null;
        }
    }
}

/*
 * Parses newline-separated key text into a PCUser. parseUser checks the line count and a
 * three-character numeric header, then compares the header with the two SdkHelper QR code types.
 * That comparison picks the activation state and the way the key is imported. fillUserFields
 * copies selected lines into user fields by position. Malformed input gives null instead of
 * throwing.
 */
package tech.brisavik.sdk.v5;

import java.util.UUID;

/**
 * Text variant of key data: importing line-separated key data to User.
 */
class TextUserImporter implements UserImporter {

    /**
     * Fills user fields from the lines of key data
     *
     * @param user PCUser, which will be filled
     * @param data lines of key data
     */
    private void fillUserFields(PCUser user, String[] data) {
        // Fields are chosen by line index: 1 system id, 2 user id, 5 expiration date, 6 flags and
        // 8 external URL. With only 6 lines, the flags and URL stay unset.
        for (int index = 0; index < data.length; index++) {
            switch (index)
            {
            case 1:
                user.systemId = data[index].trim();
                break;
            case 2:
                user.userId = data[index].trim();
                break;
            case 5:
                user.expirationDate = SdkHelper.parseDate(data[index].trim());
                break;
            case 6:
                user.flags = Utilities.parseIntDigits(data[index].trim());
                break;
            case 8:
                user.pcExternalUrl = data[index].trim();
                break;
            }
        }
        user.handleSeed = UUID.randomUUID().toString();
    }

    @Override
    public PCUser parseUser(String importSource) {
        if (importSource == null || importSource.isEmpty()) {
            return null;
        }

        String[] parts = importSource.split("\n");
        // Between 6 and 9 lines are accepted, so the key line at index 4 and the expiration at
        // index 5 always exist.
        if (parts.length < 6 || parts.length > 9) {
            return null;
        }

        if (parts[0].length() != 3) {
            return null;
        }

        PCUser user = new PCUser();
        user.type = PCUser.PCUSER_TYPE_ECDSA;

        // A non-numeric header or key line gives null.
        try {
            if (Integer.valueOf(parts[0]).
                    compareTo(Integer.valueOf(SdkHelper.userQrCodeTypeA)) == 0) {
                user.activationState = PCUser.ActivationState.ACTIVATED;
                fillUserFields(user,parts);
                // Type A imports the hex key line as raw keys for an already activated user. Type
                // B stores it through setKeyValue and leaves the user not activated.
                user.importRawKeys(ByteConverter.hexStr2Bytes(parts[4].trim().toUpperCase()));
            }

            if (Integer.valueOf(parts[0]).
                    compareTo(Integer.valueOf(SdkHelper.userQrCodeTypeB)) == 0) {
                user.activationState = PCUser.ActivationState.NOT_ACTIVATED;
                fillUserFields(user,parts);
                user.setKeyValue(ByteConverter.hexStr2Bytes(parts[4].trim().toUpperCase()));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return user;
    }
}

/*
 * Builds a new, not yet activated PCUser from an XML description by walking pull-parser events.
 * Each start tag becomes the current tag, and the text that follows is routed by case-insensitive
 * tag name into user fields or flag bits. Unknown tags are ignored. A random handle seed is
 * assigned at the end, and any failure is logged and gives null.
 */
package tech.brisavik.sdk.v5;

import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

class XmlUserImporter implements UserImporter {

    private static final String TAG = "h0";

    @Override
    public PCUser parseUser(String source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        // currentTag is not cleared at end tags, so text after a closing tag but before the next
        // opening tag would be applied to the last opened tag.
        String currentTag = "";

        try {
            // Remove spaces and line breaks
            String cleanXml = source.trim().replaceAll(" ", "").replaceAll("\n", "").replaceAll("\r", "");
            XmlPullParser parser = Utilities.createXmlParser(cleanXml);
            PCUser u = new PCUser();
            // XML users always get the ECDSA type.
            u.type = PCUser.PCUSER_TYPE_ECDSA;

            // Each pass handles the current event before advancing, starting from START_DOCUMENT.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        // A repeated tag overwrites the earlier value, so the last one wins.
                        if (currentTag.equalsIgnoreCase("userId")) {
                            u.userId = parser.getText();
                        } else if (currentTag.equalsIgnoreCase("expDate")) {
                            u.expirationDate = SdkHelper.parseDate(parser.getText());
                        } else if (currentTag.equalsIgnoreCase("encryptedKey")) {
                            // The encrypted key is decoded from base64 before it is handed to
                            // setKeyValue.
                            u.setKeyValue(ByteConverter.base64ToByte(parser.getText()));
                        } else if (currentTag.equalsIgnoreCase("systemId")) {
                            u.systemId = parser.getText();
                        } else if (currentTag.equalsIgnoreCase("withFingerPrint")) {
                            // This one tag sets both the fingerprint-set marker and the
                            // fingerprint flag.
                            u.isFingerPrintSet = Utilities.parseBoolean(parser.getText());
                            u.flags = KeyFlags.setFingerPrint(u.flags, u.isFingerPrintSet);
                        } else if (currentTag.equalsIgnoreCase("collectDeviceInfo")) {
                            // Each boolean tag sets or clears only its own bit in flags, so the
                            // order of tags does not change the result.
                            u.flags = KeyFlags.setDeviceInfoCollection(u.flags, Utilities.parseBoolean(parser.getText()));
                        } else if (currentTag.equalsIgnoreCase("collectEvent")) {
                            u.flags = KeyFlags.setEventCollection(u.flags, Utilities.parseBoolean(parser.getText()));
                        } else if (currentTag.equalsIgnoreCase("collectDeviceSIMInfo")) {
                            u.flags = KeyFlags.setSIMInfoCollection(u.flags, Utilities.parseBoolean(parser.getText()));
                        } else if (currentTag.equalsIgnoreCase("collectDeviceLocation")) {
                            u.flags = KeyFlags.setLocationCollection(u.flags, Utilities.parseBoolean(parser.getText()));
                        } else if (currentTag.equalsIgnoreCase("denyRenewPublicKey")) {
                            u.flags = KeyFlags.setDenyRenewPubKey(u.flags, Utilities.parseBoolean(parser.getText()));
                        } else if (currentTag.equalsIgnoreCase("passPolicy")) {
                            // passPolicy is read as an integer through parseIntDigits and stored
                            // in the policy part of flags.
                            u.flags = KeyFlags.setPasswordPolicy(u.flags, Utilities.parseIntDigits(parser.getText()));
                        } else if (currentTag.equalsIgnoreCase("denyStoreWithOSProtection")) {
                            u.flags = KeyFlags.setDenyStoreWithOSProtection(u.flags, Utilities.parseBoolean(parser.getText()));
                        } else if (currentTag.equalsIgnoreCase("interactionExternalURL")) {
                            u.pcExternalUrl = parser.getText();
                        }
                        break;
                }

                parser.next();
            }
            // The user starts not activated, and each import draws a fresh random UUID seed, so
            // importing the same XML twice gives different seeds.
            u.activationState = PCUser.ActivationState.NOT_ACTIVATED;
            u.handleSeed = UUID.randomUUID().toString();
            return u;
        } catch (Exception ex) {
            Logger.logErrorWithThrowable(TAG, "Cannot parse PCUser from XML", ex);
            return null;
        }
    }
}

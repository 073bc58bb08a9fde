/*
 * Builds a not-yet-activated PCUser from an XML document. A pull parser walks the document, and
 * each text node goes to a builder setter chosen by the most recent start tag's name, compared
 * without regard to case. Unknown tags are ignored. The deny-store and deny-renew values are
 * tracked in locals, so both deny options are set explicitly even when the XML omits them. The
 * result gets storage version 5 and a fresh random UUID, and parser or I/O errors return null.
 */
package tech.brisavik.sdk.v5;

import java.io.IOException;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class PCUserImportFromXML implements PCUserImporter {
    private static final String TAG = "PCUserImportFromXML";

    PCUserImportFromXML() {

    }

    @Override
    public PCUser importUser(String xmlString) {
        if (xmlString == null || xmlString.isEmpty()) {
            return null;
        }
        //denyStore and denyRenew are off unless the XML turns them on
        boolean matchWithFingerprint = false;
        boolean denyStoreWithOSProtection = false;
        boolean denyRenewPublicKey = false;
        // lastElement keeps the name of the latest start tag until the next one, so text is
        // credited to the element that opened most recently.
        String lastElement = "";
        try {
            // Every space is removed, even inside values, so "my url" becomes "myurl". With line
            // breaks also stripped, spaces and newlines between tags no longer reach the parser as
            // text attributed to the previous element.
            xmlString = xmlString.trim().replaceAll(" ", "");
            xmlString = xmlString.replaceAll("\n", "").replaceAll("\r", "");
            XmlPullParser xmlPullParser = Utilities.prepareXpp(xmlString);
            PCUser.Builder builder = PCUser.builder();
            // The loop handles the current event before calling next, so the event the parser is
            // on at entry is processed too.
            while (xmlPullParser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (xmlPullParser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        lastElement = xmlPullParser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (lastElement.equalsIgnoreCase("userId")) {
                            builder.userId(xmlPullParser.getText());
                        } else if (lastElement.equalsIgnoreCase("expDate")) {
                            builder.expirationDate(xmlPullParser.getText());
                        } else if (lastElement.equalsIgnoreCase("encryptedKey")) {
                            // Encrypted key text arrives as base64 and is decoded to bytes here.
                            builder.encryptedKeyValue(ByteConverter.base64ToByte(xmlPullParser.getText()));
                        } else if (lastElement.equalsIgnoreCase("systemId")) {
                            builder.systemId(xmlPullParser.getText());
                        } else if (lastElement.equalsIgnoreCase("withFingerPrint")) {
                            matchWithFingerprint = Utilities.parseBool(xmlPullParser.getText());
                            builder.withFingerPrint(matchWithFingerprint);
                        } else if (lastElement.equalsIgnoreCase("collectDeviceInfo")) {
                            builder.collectDeviceInfo(Utilities.parseBool(xmlPullParser.getText()));
                        } else if (lastElement.equalsIgnoreCase("collectEvent")) {
                            builder.collectEvents(Utilities.parseBool(xmlPullParser.getText()));
                        } else if (lastElement.equalsIgnoreCase("collectDeviceSIMInfo")) {
                            builder.collectSIMInfo(Utilities.parseBool(xmlPullParser.getText()));
                        } else if (lastElement.equalsIgnoreCase("collectDeviceLocation")) {
                            builder.collectLocation(Utilities.parseBool(xmlPullParser.getText()));
                        } else if (lastElement.equalsIgnoreCase("denyRenewPublicKey")) {
                            denyRenewPublicKey = Utilities.parseBool(xmlPullParser.getText());
                            builder.denyRenewPubKey(denyRenewPublicKey);
                        } else if (lastElement.equalsIgnoreCase("passPolicy")) {
                            builder.passwordPolicy(Utilities.parseInt(xmlPullParser.getText()));
                        } else if (lastElement.equalsIgnoreCase("denyStoreWithOSProtection")) {
                            denyStoreWithOSProtection = Utilities.parseBool(xmlPullParser.getText());
                            builder.denyStoreWithOSProtection(denyStoreWithOSProtection);
                        } else if (lastElement.equalsIgnoreCase("interactionExternalURL")) {
                            builder.pcInteractionUrl(xmlPullParser.getText());
                        }
                        break;
                }
                xmlPullParser.next();
            }
            // If the tag was absent or false, the setter is still called with false, so the
            // builder holds an explicit value.
            if (!denyStoreWithOSProtection) {
                builder.denyStoreWithOSProtection(false);
            }
            if (!denyRenewPublicKey) {
                builder.denyRenewPubKey(false);
            }
            builder.storageVersion(5)
                    .activate(PCUser.ActivationState.NOT_ACTIVATED)
                    .uuid(UUID.randomUUID().toString());
            return builder.build();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached only after one of the caught parser or I/O errors.
        return null;
    }
}

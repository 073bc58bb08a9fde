/*
 * Turns one input string into a PCUser; shown implementations return null on failure.
 */
package tech.brisavik.sdk.v5;

interface PCUserImporter {
    PCUser importUser(String importString);
}

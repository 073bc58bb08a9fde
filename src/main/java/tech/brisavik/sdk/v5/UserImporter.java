package tech.brisavik.sdk.v5;

/**
 * Interface for Import User from String representations
 */
interface UserImporter {
    /**
     * parse PCUser from given string representation
     *
     * @param source source string which contains PCUser data representation
     * @return parsed user or <code>null</code> if user cannot be parsed from source string
     */
    PCUser parseUser(String source);
}

/*
 * Checks a password against a policy level. The two weakest policies need only six characters.
 * Fair needs eight characters with both upper and lower case ASCII letters, strong also needs a
 * digit, and any other policy value rejects every password.
 */
package tech.brisavik.sdk.v5;

abstract class PasswordPolicy {
    protected static String DEFAULT_PASSWORD = "11111111";

    /**
     * s must not be null, and length counts UTF-16 chars. For example, "Abcdefgh" passes the fair
     * policy but fails strong, because it has no digit.
     */
    protected static boolean checkPasswordPolicy(String s, int policy) {
        boolean result = false;
        switch (policy) {
            case Password.PASS_POLICY_ACCEPT_NO_PASSWORD:
            case Password.PASS_POLICY_ACCEPT_WEAK:
                if (s.length() >= 6) {
                    result = true;
                }
                break;
            case Password.PASS_POLICY_ACCEPT_FAIR:
                if (s.length() >= 8 && hasUpperCase(s) && hasLowerCase(s)) {
                    result = true;
                }
                break;
            case Password.PASS_POLICY_ACCEPT_STRONG:
                if (s.length() >= 8 && hasUpperCase(s) && hasLowerCase(s) && hasDigit(s)) {
                    result = true;
                }
                break;
            default:
                break;
        }

        return result;
    }

    private static boolean hasDigit(String str) {
        return str.matches(".*[0-9].*");
    }

    private static boolean hasLowerCase(String str) {
        return str.matches(".*[a-z].*");
    }

    private static boolean hasUpperCase(String str) {
        return str.matches(".*[A-Z].*");
    }
}

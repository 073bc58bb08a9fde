/*
 * Checks a password against one of four numeric policy levels: isValid picks the length and
 * character-class rules for the level and passes the character tests to private regex helpers,
 * each reporting whether one character of its class appears anywhere.
 */
package tech.brisavik.sdk.v5;

/**
 * Валидация пароля
 */

class Password {
    /**
     * "11111111" has length 8, so it passes policies 0 and 1 but fails 2 and 3, which need
     * letters.
     */
    protected static String DEFAULT = "11111111";
    protected static final int PASS_POLICY_ACCEPT_NO_PASSWORD = 0;//пароль минимум 6 символов
    protected static final int PASS_POLICY_ACCEPT_WEAK = 1;//пароль минимум 6 символов
    protected static final int PASS_POLICY_ACCEPT_FAIR = 2;//пароль минимум 8 символов, включая строчные и заглавные буквы
    protected static final int PASS_POLICY_ACCEPT_STRONG = 3;//пароль минимум 8 символов, включая строчные и заглавные буквы и цифры

    /**
     * Any policy value other than 0 to 3 returns false, since no case sets the result. Letter and
     * digit tests use ASCII ranges only, so Cyrillic letters never count: "Passw0rd" passes
     * STRONG, while "password1" fails FAIR for lacking an uppercase letter.
     */
    protected static boolean isValid(String userPassword, int passPolicy) {
        boolean result = false;
        switch (passPolicy) {
            case PASS_POLICY_ACCEPT_NO_PASSWORD:
            case PASS_POLICY_ACCEPT_WEAK:
                if (userPassword.length() >= 6) {
                    result = true;
                }
                break;
            case PASS_POLICY_ACCEPT_FAIR:
                if (userPassword.length() >= 8 &&
                        containsUppercase(userPassword) &&
                        containsLowercase(userPassword)
                        ) {
                    result = true;
                }
                break;
            case PASS_POLICY_ACCEPT_STRONG:
                if (userPassword.length() >= 8 &&
                        containsUppercase(userPassword) &&
                        containsLowercase(userPassword) &&
                        hasNumbers(userPassword)) {
                    result = true;
                }
                break;
        }
        return result;
    }

    private static boolean hasUnderscoreCharacter(String password) {
        if (password.matches(".*_.*"))
            return true;
        return false;
    }

    /**
     * matches() must cover the whole string, so the leading and trailing .* let the digit sit at
     * any position.
     */
    private static boolean hasNumbers(String password) {
        if (password.matches(".*[0-9].*"))
            return true;
        return false;
    }

    private static boolean containsLowercase(String password) {
        if (password.matches(".*[a-z].*"))
            return true;
        return false;
    }

    private static boolean containsUppercase(String password) {
        if (password.matches(".*[A-Z].*"))
            return true;
        return false;
    }
}

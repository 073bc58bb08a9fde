/*
 * Turns a request type into the path part of a URL. Each RequestEnum constant holds a path
 * template and two flags. A Request pairs one constant with optional positional values, and
 * buildRequestId fills the template's %s placeholders with them. Utilities.buildUrl and
 * buildUserUrl then append that id to a base URL. A Request builds nothing at construction;
 * formatting happens again on every buildRequestId call.
 */
package tech.brisavik.sdk.v5;

/**
 * Pairs a request template with the values that fill its %s placeholders, in order.
 */
class Request {

    private final RequestEnum requestType;
    /**
     * Null only through the single-argument constructor or an explicit (String[]) null. When a
     * caller passes an existing array to the varargs constructor, that same array is stored, so
     * later changes to it change the built id.
     */
    private String[] requestValues;

    /**
     * A call such as new Request(METHOD_CONFIRM_TRANSACTION_V3, "42") stores a one-element array.
     */
    Request(RequestEnum request, String... values) {
        this.requestType = request;
        this.requestValues = values;
    }

    /**
     * Leaves requestValues null, so buildRequestId returns the template unchanged.
     */
    Request(RequestEnum request) {
        this.requestType = request;
    }

    /**
     * Only a null requestValues skips formatting. The varargs constructor called with no values
     * stores an empty array, so formatting still runs and a template containing %s then throws
     * MissingFormatArgumentException. Extra values are ignored. Values are inserted as arguments,
     * so a '%' inside a value is copied as is. Example: METHOD_CONFIRM_TRANSACTION_V3 with "42"
     * gives "transactions/42/confirm".
     */
    String buildRequestId() {
        if (requestValues != null) {
            // String[] is assignable to Object[], so the values spread over the placeholders in
            // order instead of being passed as one argument.
            return String.format(requestType.requestId, requestValues);
        } else {
            return requestType.requestId;
        }
    }

    public String[] getRequestValues() {
        // Returns the stored array itself, or null.
        return requestValues;
    }

    public RequestEnum getRequestType() {
        return requestType;
    }

    /**
     * Each constant holds a path template, requiresAuth and usesPcExternalUrl. No constant pairs
     * requiresAuth true with usesPcExternalUrl false.
     */
    protected enum RequestEnum {
        /**
         * The single value passed becomes the whole request id.
         */
        ANY("%s", false, false),

        /**
         * Fixed paths with no placeholder. Several end with "/", which stripSlashes can remove.
         */
        METHOD_HEALTH_CHECK("health_check", true, true),
        METHOD_REGISTER_FINGERPRINT("reg_fingerprint/", true, true),
        METHOD_REGISTER_PUBLIC_KEY("reg_pubkey/", true, true),
        METHOD_REGISTER_DEVICE("reg_device/", true, true),
        METHOD_GET_TRANSACTIONS("get_transactions/", true, true),
        METHOD_GET_TRANSACTION_DATA("get_transaction_data/", true, true),
        METHOD_CONFIRM_TRANSACTION("confirm_transaction/", true, true),
        METHOD_DECLINE_TRANSACTION("decline_transaction/", true, true),
        METHOD_INVALID_PASSWORD("password_invalid/", true, true),
        METHOD_KEY_DELETED("key_deleted/", true, true),
        METHOD_ROOT_DETECTED("root_detected/", true, true),
        METHOD_HIGH_RISK_APPS_DETECTED("high_risk_apps_detected/", true, true),
        METHOD_ACTIVATION_CODE_INCORRECT("activation_code_incorrect/", true, true),
        /**
         * Both register templates are empty, so buildRequestId gives "". buildUrl then returns the
         * base alone with its trailing slash, and buildUserUrl leaves off the final segment.
         */
        METHOD_REGISTER("", true, true),
        METHOD_REGISTER_AUTOSIGN_PUBLIC_KEY("", true, true),
        METHOD_GET_SCORING_SETTINGS("scoring/android", true, true),

        METHOD_GET_TRANSACTIONS_V3("transactions/get_list", true, true),
        METHOD_GET_AUTOCONFIRM_TRANSACTIONS_V3("transactions/get_autoconfirm_list", true, true),
        /**
         * Each of these templates takes one value, placed in the segment after "transactions/" or
         * "operations/".
         */
        METHOD_AUTOCONFIRM_TRANSACTION_V3("transactions/%s/autoconfirm", true, true),
        METHOD_GET_TRANSACTION_DATA_V3("transactions/%s/get_data", true, true),
        METHOD_GET_BINARY_DATA_V3("transactions/%s/get_binary_data", true, true),
        METHOD_CONFIRM_TRANSACTION_V3("transactions/%s/confirm", true, true),
        METHOD_DECLINE_TRANSACTION_V3("transactions/%s/decline", true, true),
        METHOD_REMOTE_TEMPLATES_V3("remote/templates", true, true),
        METHOD_GET_TEMPLATES_V3("templates", true, true),
        METHOD_EVENT_V3("events", true, true),

        /**
         * This template and the ones below it start with %s, so the first value fills the leading
         * segment right after the base URL.
         */
        METHOD_LOQ_GET_TRANSACTION_ID_V3("%s/client/getTransactionId", false, false),

        METHOD_KYC_CREATE_SESSION("%s/sessions", false, false),
        /**
         * Two values fill the template: the first goes before "sessions" and the second after it.
         * Example: "a" and "b" give "a/sessions/b/challenge".
         */
        METHOD_KYC_GET_CHALLENGE("%s/sessions/%s/challenge", false, false),
        METHOD_KYC_GET_SESSION_STATUS("%s/sessions/%s/status", false, false),
        METHOD_KYC_GET_STATUS_HISTORY("%s/sessions/%s/status_history", false, false),
        METHOD_KYC_UPLOAD_SOURCE("%s/sessions/%s/sources", false, false),
        METHOD_KYC_GET_OCR_RESULTS("%s/sessions/%s/ocr", false, false),
        METHOD_KYC_GET_REQUIRED_SOURCES("%s/sessions/%s/required_sources", false, false),
        METHOD_KYC_APPROVE_OCR_RESULTS("%s/sessions/%s/ocr/approve", false, false),
        METHOD_KYC_DECLINE_OCR_RESULTS("%s/sessions/%s/ocr/decline", false, false),
        METHOD_KYC_GET_PCKEY("%s/sessions/%s/pc_key", false, false),

        /**
         * The first constant that has requiresAuth false but usesPcExternalUrl true.
         * METHOD_KEY_ACTIVATE_V6 is the only other one.
         */
        METHOD_KEY_UPDATE_V4("update", false, true),
        METHOD_GET_OPERATIONS_V4("operations/get_list", true, true),
        METHOD_GET_OPERATION_DATA_V4("operations/%s/get_data", true, true),
        METHOD_PROCESS_OPERATION_V4("operations/%s/process", true, true),
        METHOD_PKI_GET_CERTIFICATE_STATUS_V4("pki/get_certificate_status", true, true),
        METHOD_KEY_RENEW_CHALLENGE_V4("key/renew/challenge", true, true),
        METHOD_KEY_RENEW_RESPONSE_V4("key/renew/response", true, true),
        METHOD_KEY_RENEW_REGISTER_V4("key/renew/register", true, true),

        METHOD_KEY_ACTIVATE_V6("key/activate", false, true),
        METHOD_KEY_CREDENTIALS_GET_SALT_V6("key/credentials/get_salt", true, true),
        METHOD_KEY_CREDENTIALS_AUTH_V6("key/credentials/auth", true, true),
        METHOD_KEY_CREDENTIALS_SET_V6("key/credentials/set", true, true),
        METHOD_GET_TRANSACTION_STATUS_V6("transactions/%s/status", true, true),

        METHOD_GET_LICENSES_V7("get_licenses", true, true),

        /**
         * The test templates need one value per %s, supplied in path order. For example, the
         * confirm template takes four values.
         */
        TEST_METHOD_CREATE_USER_V5("%s/%s/users", false, false),
        TEST_METHOD_CREATE_TRANSACTION_V5("%s/%s/users/%s/transactions", false, false),
        TEST_METHOD_CREATE_OPERATION_V5("%s/%s/users/%s/operations", false, false),
        TEST_METHOD_CONFIRM_TRANSACTION_V5("%s/%s/users/%s/transactions/%s/confirm", false, false),
        TEST_METHOD_DECLINE_TRANSACTION_V5("%s/%s/users/%s/transactions/%s/decline", false, false),
        TEST_METHOD_CREATE_LOGIN_SESSION_ID("%s/int/system/loginUser", false, false),
        TEST_METHOD_GET_LOGIN_QR_CODE("%s/ext/site/status", false, false),
        TEST_METHOD_CREATE_CERTIFICATE("%s/%s/users/%s/pki/create_certificate", false, false);

        /**
         * Holds the raw template. buildRequestId in the enclosing class reads this private field
         * directly, not through getRequestId.
         */
        private final String requestId;
        private final boolean requiresAuth;
        private final boolean usesPcExternalUrl;

        /**
         * Removes every '/', not only a trailing one. For example, "reg_device/" becomes
         * "reg_device".
         */
        protected static String stripSlashes(String requestId) {
            // An empty id stays empty, and a null id throws NullPointerException.
            return requestId.replace("/", "");
        }

        /**
         * Enum constructors are implicitly private, so the constants above are the only instances.
         */
        RequestEnum(String requestId, boolean requiresAuth, boolean usesPcExternalUrl) {
            this.requestId = requestId;
            this.requiresAuth = requiresAuth;
            this.usesPcExternalUrl = usesPcExternalUrl;
        }

        protected String getRequestId() {
            // Returns the template unformatted, with any %s still in it.
            return requestId;
        }

        protected boolean isRequiresAuth() {
            // Only reports the flag; this class never reads it itself.
            return requiresAuth;
        }

        protected boolean isUsesPcExternalUrl() {
            // Also only reported here. How a caller uses it is decided outside this class.
            return usesPcExternalUrl;
        }
    }
}

/*
 * Models a network or server failure as an error object with an integer type and turns it into a
 * localized message. Failures detected locally are built from one of the integer type constants,
 * and each constant's value is also an index into a per-locale string array. Server failures are
 * built from an HTTP status, a numeric server code and the response body. The constructor maps the
 * server code through ServiceError.byValue to an enum name, looks that name up in the Russian,
 * English or Chinese map filled by the static initializer, and keeps either the formatted text or
 * the raw body. getMessage later chooses between that stored text and the array entry for the
 * type.
 */
package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Класс ошибки, возникающей при работе с Интернетом.
 * Хранит HTTP-код, код ошибки сервера и описание ошибки по коду сервера.
 * Если описание для кода сервера не найдено, используется тело ответа.
 */
public class PCNetError extends PCAbstractError implements Serializable {
    /**
     * Fixes the serialization identity, so objects written with Java serialization can be read
     * back by builds whose fields match; changing this number makes objects serialized earlier
     * fail to deserialize.
     */
    private static final long serialVersionUID = 987654344979011L;

    /**
     * Коды ошибок, возникающих при работе с Интернетом.
     */
    public static final int PCIS_ERROR_OK = 0;
    /**
     * These type constants run from PCIS_ERROR_OK at zero up to PC_ERROR_SDK_NOT_INITIALIZED at
     * 19, and each value is also the position of its text in every array returned by
     * getErrorMessages. The order of these values and of those array entries must therefore match;
     * PCIS_ERROR_NO_CONNECTION, for example, selects the second string in each array.
     */
    public static final int PCIS_ERROR_NO_CONNECTION = 1;
    public static final int PCIS_ERROR_SERVER_NOT_AVAILABLE = 2;
    /**
     * The three-argument constructor passes this value to the superclass, then replaces the type
     * with PC_ERROR_FROM_SERVER before it returns.
     */
    public static final int PCIS_ERROR_GENERAL = 3;
    public static final int PCIS_ERROR_URL_NOT_FOUND = 4;
    public static final int PCIS_ERROR_USER_NOT_READY_TO_SIGN = 5;
    public static final int PCIS_ERROR_FINGERPRINT_ALREADY_SET = 6;
    public static final int PC_ERROR_OPERATION_NOT_SUPPORTED = 7;
    public static final int PCIS_ERROR_REQUEST_TIMEOUT = 8;
    public static final int PCIS_ERROR_UNEXPECTED_ANSWER_FORMAT = 9;
    public static final int PCIS_ERROR_CANNOT_SAVE_RESPONSE = 10;
    public static final int PCIS_ERROR_CANNOT_DEFINE_API_VERSION = 11;
    public static final int PC_ERROR_OPERATION_INTERRUPTED = 12;
    /**
     * Every instance built from an HTTP status and server code ends with this type. getMessage
     * returns the stored payload text for this type whenever that text is non-null, and uses the
     * array entry otherwise.
     */
    public static final int PC_ERROR_FROM_SERVER = 13;
    public static final int PC_ERROR_CRYPTO_ENGINE_LICENSE_EXPIRED = 14;
    public static final int PC_ERROR_TRANSACTION_ALREADY_CONFIRMED = 15;
    public static final int PC_ERROR_TRANSACTION_ALREADY_DECLINED = 16;
    public static final int PC_ERROR_TRANSACTION_CANCELLED = 17;
    public static final int PC_ERROR_TRANSACTION_TIMEOUT = 18;
    /**
     * This is the highest constant, so each locale array in getErrorMessages holds 20 strings. A
     * new constant at 20 needs a string appended to all four arrays; otherwise the range check in
     * getMessage returns an empty string for it.
     */
    public static final int PC_ERROR_SDK_NOT_INITIALIZED = 19;


    /**
     * Коды ошибок, полученные с сервера.
     */
    public enum ServiceError {
        /**
         * Each constant pairs the numeric code reported by the server with an HTTP status.
         * Constants declared with one argument get 400 through the one-argument constructor, so
         * only the pairs written out here differ from 400. NORMAL is the only constant with value
         * 0 and status 200.
         */
        NORMAL(0, 200),
        /**
         * 0x64 is 100 in decimal, and this constant carries status 500. Codes from 101 up to 0xc7
         * match no constant, so byValue returns null for them.
         */
        JAVA_INTERNAL_ERROR(0x64, 500),

        /**
         * The codes are written in hex. 0xc8 is 200 in decimal, and lookupServerMessage formats
         * codes with %d, so this constant appears as "Error: 200" in the message text.
         */
        SYSTEM_PROPERTY_ERROR(0xc8),
        SYSTEM_ID_IS_NULL(0xc9),
        SYSTEM_ID_IS_WRONG(0xca),
        SYSTEM_NOT_FOUND(0xcb),
        SYSTEM_IS_DELETED(0xcc, 410),
        SYSTEM_NAME_IS_NULL(0xcd),
        USER_ID_IS_NULL(0xce),
        USER_ID_PREF_IS_NULL(0xcf),
        USER_NOT_FOUND(0xd0),
        USER_IS_DELETED(0xd1, 410),
        DS_VERIFY_ERROR(0xd2),
        DS_STRUCT_ERROR(0xd3),
        STORE_TYPE_IS_WRONG(0xd4),
        KEY_CONTAINER_ALIAS_IS_NULL(0xd5),
        KEY_CONTAINER_NOT_EXISTS(0xd6),
        TRANSACTION_DATA_UID_ERROR(0xd7),
        TRANSACTION_DATA_ERROR(0xd8),
        TRANSACTION_DATA_IS_NULL(0xd9),
        REPORT_TPL_IS_NULL(0xda),
        REQUEST_ERROR(0xdb),
        SYSTEM_ID_NOT_UNIQUE(0xdc),
        REQUEST_SIGNATURE_NOT_VALID(0xdd),
        SYSTEM_NOT_VALID(0xde),
        /**
         * The values jump from 0xde to 0xe7. Codes in between match no constant, so byValue
         * returns null for them and the constructor keeps the raw response body.
         */
        TRANSACTION_IS_NULL(0xe7),
        TRANSACTION_CHECKED(0xe8),
        ERROR_PARSE_REGISTER_SYSTEM_INFO(0xe9),
        INCORRECT_USER_TYPE(0xea),
        COLLECTION_IS_EMPTY(0xeb),
        NO_RESULT(0xec),
        PIN_IS_EMPTY(0xed),
        FPRINT_IS_EMPTY(0xee),
        OTP_IS_NOT_VALID(0xef),
        VALID_DATE_EXPIRED(0xf0),
        SYSTEM_TYPE_IS_WRONG(0xf1),
        SPART_LENGTH_IS_WRONG(0xf2),
        DATA_TYPE_IS_WRONG(0xf3),
        INVALID_HMAC(0xf4, 401),
        KEY_INFO_NOT_FOUND(0xf5),
        WRONG_SYSTEM_TYPE(0xf6),
        FPRINT_IS_NOT_EMPTY(0xf7),
        WRONG_AUTH_CODE(0xf8, 401),
        CONFIRM_TYPE_IS_NULL(0xf9),
        STORE_TYPE_IS_NULL(0xfa),
        DEVICE_TYPE_IS_NULL(0xfb),
        TRANSACTION_DATA_TYPE_IS_NULL(0xfc),
        USER_ID_PREF_TOO_LONG(0xfd),
        CONFIRM_CODE_LENGTH_IS_WRONG(0xfe, 401),

        /**
         * 0x0ff is 255 in decimal; the leading zero after the hex prefix does not change the
         * value.
         */
        CONFIRM_CODE_IS_NULL(0x0ff),
        TRANSACTION_ID_IS_NULL(0x100),
        STATUS_LIST_IS_EMPTY(0x101),
        DEVICE_ID_IS_NULL(0x102),
        DEVICE_TYPE_IS_INCORRECT(0x103),

        /**
         * 0x104 has no constant, and 0x106 is skipped before INVALID_KDF, as is 0x10A before
         * TRANSACTION_STATUS_INVALID. Server codes with those values fall through to the raw body.
         */
        INVALID_OTP(0x105),

        INVALID_KDF(0x107),
        PIN_LENGTH_IS_WRONG(0x108),
        PUSH_ID_IS_NULL(0x109),
        TRANSACTION_STATUS_INVALID(0x10B),
        AUTH_CODE_IS_NULL(0x10C),
        STATUS_LIST_IS_INCORRECT(0x10D),
        DECLINE_REASON_IS_NULL(0x10E),
        TRANSACTION_IS_NOT_UNIQUE(0x10F),
        BILL_DATE_CORRUPTED(0x110),
        USER_BILL_DATE_CORRUPTED(0x111),
        TRANSACTION_IS_DELETED(0x112, 410),
        BILL_REQUEST_ALREADY_PROCESSED(0x113),
        PUBKEY_IS_EMPTY(0x114),
        PUBKEY_IS_NOT_EMPTY(0x115),
        SIGNATURE_IS_INVALID(0x116),
        SIGNATURE_IS_NULL(0x117),
        SIGNATURE_AND_CONFIRM_CODE_ARE_NULL(0x118),
        TRANSACTION_EXPIRED(0x119),
        JSON_SCHEME_NOT_SUPPORTED(0x11A),
        JSON_REQUEST_INCORRECT(0x11B),
        LICENSE_UPDATE_ERROR(0x11C),
        LICENSE_EXPIRED(0x11D),
        LICENSE_USER_COUNT_EXCEEDED(0x11E),
        BILLING_TYPE_CORRUPTED(0x11F),
        HTTP_AUTH_CODE_INVALID(0x120, 401),
        NOT_SUPPORTED(0x121, 404),
        EXT_AUTH_TEMPLATE_NOT_FOUND(0x122, 401),
        EXT_AUTH_FAILED(0x123, 401),
        EXT_AUTH_TYPE_NOT_SUPPORTED(0x124),
        EXT_AUTH_NEEDED(0x125),
        USER_IS_BLOCKED(0x126, 423),
        KEY_EXPIRED(0x127),
        LICENSE_NOT_FOUND(0x128),
        PUSH_NOT_FOUND(0x129),
        SCORING_SETTINGS_IS_NULL(0x12A),
        AUTOSING_SIGNATURE_IS_INVALID(0x12B),
        SERVER_SCORING_SETTINGS_INCORRECT(0x12C),
        SCORING_FAILED(0x12D),
        HIGH_SCORING_RISK_LEVEL(0x12E),
        /**
         * 0x12F has no constant between HIGH_SCORING_RISK_LEVEL and this entry.
         */
        AUTOSIGN_FAILED(0x130),
        AUTOSIGN_NOT_ALLOWED(0x131),
        ATTEMPT_ID_IS_NULL(0x132),
        FLEXIBLE_LICENSE_ERROR(0x133),
        UNSUPPORTED_BILLING_TYPE(0x134),
        LICENSE_ERROR(0x135),
        OPERATION_NOT_EXISTS(0x136),
        TRANSACTION_IS_NOT_IN_OPERATION(0x137),
        OPERATION_STATUS_INVALID(0x138),
        CREATE_OPERATION_ERROR(0x139),
        REMOTE_UPDATE_ERROR(0x13A),
        REMOTE_UPDATE_ERROR_BLOCK(0x13B),
        REMOTE_UPDATE_DISABLED(0x13C),
        OPERATION_EXPIRED(0x13D),
        DN_IS_NULL(0x13E),
        CERT_REQUEST_PARAMS_IS_NULL(0x13F),
        CERT_ISSUE_ERROR(0x140),
        NO_CERT_REQUEST(0x141),
        NO_CERT(0x142),
        NO_PKI_SETTINGS_DEFINED(0x143),
        CAN_NOT_USE_CERTIFICATE_CHAIN(0x144),
        CERT_STATUS_INVALID(0x145),
        CERT_REVOKE_ERROR(0x146),
        /**
         * The values jump from 0x146 to 0x150, leaving nine codes that byValue cannot resolve.
         */
        KEY_INDEX_OBSOLETED(0x150),
        KEY_INDEX_WRONG(0x151),
        DEVICE_FINGERPRINT_MISMATCH(0x152),
        /**
         * This constant has no entry in any of the three message maps. lookupServerMessage
         * therefore returns an empty string for it, and the constructor falls back to the raw
         * response body.
         */
        REQUEST_IS_LOCKED_BY_ANOTHER_REQUEST(0x153),
        KEY_NOT_ACTIVATED(0x154),
        ACTIVATION_ATTEMPTS_EXCEEDED(0x155),
        ACTIVATION_CODE_INCORRECT(0x156),
        PASSWORD_ATTEMPTS_EXCEEDED(0x157),
        PASSWORD_INCORRECT(0x158),
        PASSWORD_NOT_SET(0x159),
        CREDENTIALS_NOT_INITIALIZED(0x15A),
        /**
         * This last constant is also missing from all three message maps, so it takes the same
         * raw-body fallback. The semicolon ends the list of constants before the fields.
         */
        GOST_IMIT_DOESNT_MATCH(0x15B);

        /**
         * value is the number compared by byValue and printed in formatted messages.
         */
        private final int value;
        /**
         * httpCode is the status this constant is declared with; it is not the status a response
         * actually arrived with.
         */
        private final int httpCode;

        /**
         * Delegates to the two-argument constructor with 400, which is why most constants need
         * only their code.
         */
        ServiceError(int value) {
            this(value, 400);
        }

        ServiceError(int value, int httpCode) {
            this.value = value;
            this.httpCode = httpCode;
        }

        /**
         * Scans the declared constants in order and returns the first whose value equals the
         * argument, or null when none does, so callers must check for null as lookupServerMessage
         * does. For example, byValue(0xd0), which is 208, returns USER_NOT_FOUND, and
         * byValue(0x104) returns null. values() returns a fresh array on each call, so each lookup
         * is a linear pass over a new copy.
         */
        public static ServiceError byValue(int value) {
            for (ServiceError err : ServiceError.values()) {
                if (err.value == value) {
                    return err;
                }
            }
            return null;
        }

        public int getValue() {
            return value;
        }

        /**
         * Returns the declared status of the constant. The status actually received is kept
         * separately in PCNetError's own httpCode field and is read through getHTTPCode.
         */
        public int getHttpCode() {
            return httpCode;
        }
    }

    /**
     * Сообщения об ошибках сервера на русском, английском и китайском языках.
     */
    static HashMap messagesRu = new HashMap();
    /**
     * The three maps are keyed by the enum constant's name() rather than its numeric value. They
     * use raw HashMap types, so get returns Object, which String.format prints through its string
     * form. They are static, mutable and visible within the package, and they are filled once
     * during class initialization.
     */
    static HashMap messagesEn = new HashMap();
    static HashMap messagesZh = new HashMap(); // Китайский

    static {
        // The static initializer runs once when the class is initialized, before any constructor,
        // so lookupServerMessage always sees filled maps. Each key comes from name() at run time,
        // so renaming a constant keeps keys and lookups in step. A constant with no put in a given
        // map produces no localized text in that locale.
        messagesRu.put(ServiceError.NORMAL.name(), "Успешно");
        messagesRu.put(ServiceError.JAVA_INTERNAL_ERROR.name(), "Внутренняя ошибка");

        messagesRu.put(ServiceError.SYSTEM_PROPERTY_ERROR.name(), "Ошибка в настройках ИС");
        messagesRu.put(ServiceError.SYSTEM_ID_IS_NULL.name(), "Идентификатор системы не задан");
        messagesRu.put(ServiceError.SYSTEM_ID_IS_WRONG.name(), "ID системы неверен");
        messagesRu.put(ServiceError.SYSTEM_NOT_FOUND.name(), "Система не найдена");
        messagesRu.put(ServiceError.SYSTEM_IS_DELETED.name(), "Система удалена");
        messagesRu.put(ServiceError.SYSTEM_NAME_IS_NULL.name(), "Имя системы не задано");
        messagesRu.put(ServiceError.USER_ID_IS_NULL.name(), "Идентификатор пользователя не задан");
        messagesRu.put(ServiceError.USER_ID_PREF_IS_NULL.name(), "Префикс ID пользователя не задан");
        messagesRu.put(ServiceError.USER_NOT_FOUND.name(), "Пользователь не найден");
        messagesRu.put(ServiceError.USER_IS_DELETED.name(), "Пользователь удален");
        messagesRu.put(ServiceError.DS_VERIFY_ERROR.name(), "ЭП не верна");
        messagesRu.put(ServiceError.DS_STRUCT_ERROR.name(), "Структура ЭП не верна");
        messagesRu.put(ServiceError.STORE_TYPE_IS_WRONG.name(), "Тип хранилища неверен");
        messagesRu.put(ServiceError.KEY_CONTAINER_ALIAS_IS_NULL.name(), "Alias ключевого контейнера не задан");
        messagesRu.put(ServiceError.KEY_CONTAINER_NOT_EXISTS.name(), "Ключевой контейнер не существует");
        messagesRu.put(ServiceError.TRANSACTION_DATA_UID_ERROR.name(), "Неверные данные транзакции (User ID не совпадает)");
        messagesRu.put(ServiceError.TRANSACTION_DATA_ERROR.name(), "Неверные данные транзакции");
        messagesRu.put(ServiceError.TRANSACTION_DATA_IS_NULL.name(), "Данные транзакции не заданы");
        messagesRu.put(ServiceError.REPORT_TPL_IS_NULL.name(), "Неверный шаблон отчета");
        messagesRu.put(ServiceError.REQUEST_ERROR.name(), "Ошибка в запросе");
        messagesRu.put(ServiceError.SYSTEM_ID_NOT_UNIQUE.name(), "ID системы не уникален");
        messagesRu.put(ServiceError.REQUEST_SIGNATURE_NOT_VALID.name(), "Подпись запроса невалидна");
        messagesRu.put(ServiceError.SYSTEM_NOT_VALID.name(), "Система не является доверенной");
        messagesRu.put(ServiceError.TRANSACTION_IS_NULL.name(), "Транзакция не найдена");
        messagesRu.put(ServiceError.TRANSACTION_CHECKED.name(), "Данные транзакции уже проверены");
        messagesRu.put(ServiceError.ERROR_PARSE_REGISTER_SYSTEM_INFO.name(), "Невозможно распознать запрос на регистрацию системы");
        messagesRu.put(ServiceError.INCORRECT_USER_TYPE.name(), "Некорректный тип пользователя");
        messagesRu.put(ServiceError.COLLECTION_IS_EMPTY.name(), "Пустая коллекция");
        messagesRu.put(ServiceError.NO_RESULT.name(), "Резльтатов нет");
        messagesRu.put(ServiceError.PIN_IS_EMPTY.name(), "Pin-код не задан");
        messagesRu.put(ServiceError.FPRINT_IS_EMPTY.name(), "Отпечаток устройства не задан");
        messagesRu.put(ServiceError.OTP_IS_NOT_VALID.name(), "Неверный OTP");
        messagesRu.put(ServiceError.VALID_DATE_EXPIRED.name(), "Истек срок регистрации");
        messagesRu.put(ServiceError.SYSTEM_TYPE_IS_WRONG.name(), "Неверный тип системы");
        messagesRu.put(ServiceError.SPART_LENGTH_IS_WRONG.name(), "Неверно задана длина 2-й части ключевой информации");
        messagesRu.put(ServiceError.DATA_TYPE_IS_WRONG.name(), "Неверно задан тип данных");
        messagesRu.put(ServiceError.INVALID_HMAC.name(), "Код подтвержения неверен");
        messagesRu.put(ServiceError.KEY_INFO_NOT_FOUND.name(), "Нет активной ключевой информации");
        messagesRu.put(ServiceError.WRONG_SYSTEM_TYPE.name(), "Неверный тип системы");
        messagesRu.put(ServiceError.FPRINT_IS_NOT_EMPTY.name(), "Отпечаток уже установлен");
        messagesRu.put(ServiceError.WRONG_AUTH_CODE.name(), "Неверный код аутентификации");
        messagesRu.put(ServiceError.CONFIRM_TYPE_IS_NULL.name(), "Не задан тип подтверждения");
        messagesRu.put(ServiceError.STORE_TYPE_IS_NULL.name(), "Не задан тип хранилища");
        messagesRu.put(ServiceError.DEVICE_TYPE_IS_NULL.name(), "Тип устройства не задан");
        messagesRu.put(ServiceError.TRANSACTION_DATA_TYPE_IS_NULL.name(), "Не задан тип данных");
        messagesRu.put(ServiceError.USER_ID_PREF_TOO_LONG.name(), "Префикс ID превышает допустимую длину");
        messagesRu.put(ServiceError.CONFIRM_CODE_LENGTH_IS_WRONG.name(), "Неверно задана длина кода подтверждения");
        messagesRu.put(ServiceError.CONFIRM_CODE_IS_NULL.name(), "Код подтверждения не задан");
        messagesRu.put(ServiceError.TRANSACTION_ID_IS_NULL.name(), "Идентификатор транзакции не задан");
        messagesRu.put(ServiceError.STATUS_LIST_IS_EMPTY.name(), "Статусы транзакции не заданы");
        messagesRu.put(ServiceError.DEVICE_ID_IS_NULL.name(), "Идентификатор устройства не задан");
        messagesRu.put(ServiceError.DEVICE_TYPE_IS_INCORRECT.name(), "Тип устройства неправильный");
        messagesRu.put(ServiceError.INVALID_OTP.name(), "Код подтверждения неверен");
        messagesRu.put(ServiceError.INVALID_KDF.name(), "Неподдерживаемый формат параметра kdfFunc");
        messagesRu.put(ServiceError.PIN_LENGTH_IS_WRONG.name(), "Неверно задана длина пин-кода");
        messagesRu.put(ServiceError.PUSH_ID_IS_NULL.name(), "Идентификатор уведомления не задан");
        messagesRu.put(ServiceError.TRANSACTION_STATUS_INVALID.name(), "Статус транзакции неверный");
        messagesRu.put(ServiceError.AUTH_CODE_IS_NULL.name(), "Код аутентификации не задан");
        messagesRu.put(ServiceError.STATUS_LIST_IS_INCORRECT.name(), "Ошибка в списке статусов");
        messagesRu.put(ServiceError.DECLINE_REASON_IS_NULL.name(), "Причина отмены не передана");
        messagesRu.put(ServiceError.TRANSACTION_IS_NOT_UNIQUE.name(), "Транзакция с таким id уже существует");
        messagesRu.put(ServiceError.BILL_DATE_CORRUPTED.name(), "Дата закрытия биллингового периода сохранена неверно");
        messagesRu.put(ServiceError.USER_BILL_DATE_CORRUPTED.name(), "Дата закрытия биллингового периода пользователя сохранена неверно");
        messagesRu.put(ServiceError.TRANSACTION_IS_DELETED.name(), "Транзакция помечена как удаленная");
        messagesRu.put(ServiceError.BILL_REQUEST_ALREADY_PROCESSED.name(), "Биллинг на данную дату уже закрыт");
        messagesRu.put(ServiceError.PUBKEY_IS_EMPTY.name(), "Открытый ключ не установлен");
        messagesRu.put(ServiceError.PUBKEY_IS_NOT_EMPTY.name(), "Открытый ключ уже установлен");
        messagesRu.put(ServiceError.SIGNATURE_IS_INVALID.name(), "Подпись данных неверна");
        messagesRu.put(ServiceError.SIGNATURE_IS_NULL.name(), "Подпись не задана");
        messagesRu.put(ServiceError.SIGNATURE_AND_CONFIRM_CODE_ARE_NULL.name(), "Подпись или код подтверждения должны быть заданы");
        messagesRu.put(ServiceError.TRANSACTION_EXPIRED.name(), "Вышло время ожидания подтверждения");
        messagesRu.put(ServiceError.JSON_SCHEME_NOT_SUPPORTED.name(), "Версия JSON-запроса не поддерживается");
        messagesRu.put(ServiceError.JSON_REQUEST_INCORRECT.name(), "JSON-запрос не соответствует схеме");
        messagesRu.put(ServiceError.LICENSE_UPDATE_ERROR.name(), "Ошибка обновления лицензии");
        messagesRu.put(ServiceError.LICENSE_EXPIRED.name(), "Срок действия лицензии истёк");
        messagesRu.put(ServiceError.LICENSE_USER_COUNT_EXCEEDED.name(), "Превышено допустимое в лицензии количество пользователей");
        messagesRu.put(ServiceError.BILLING_TYPE_CORRUPTED.name(), "Нарушена целостность базы данных, изменен тип лицензирования");
        messagesRu.put(ServiceError.HTTP_AUTH_CODE_INVALID.name(), "HTTP-авторизация не успешна");
        messagesRu.put(ServiceError.NOT_SUPPORTED.name(), "Метод не поддерживается");
        messagesRu.put(ServiceError.EXT_AUTH_TEMPLATE_NOT_FOUND.name(), "Шаблон для дополнительной аутентификации не найден");
        messagesRu.put(ServiceError.EXT_AUTH_FAILED.name(), "Дополнительная аутентификация не успешна");
        messagesRu.put(ServiceError.EXT_AUTH_TYPE_NOT_SUPPORTED.name(), "Данный тип дополнительной аутентификации не поддерживается");
        messagesRu.put(ServiceError.EXT_AUTH_NEEDED.name(), "Необходима дополнительная аутентификация");
        messagesRu.put(ServiceError.USER_IS_BLOCKED.name(), "Пользователь заблокирован");
        messagesRu.put(ServiceError.KEY_EXPIRED.name(), "Срок действия ключа истёк");
        messagesRu.put(ServiceError.LICENSE_NOT_FOUND.name(), "Лицензия не найдена");
        messagesRu.put(ServiceError.PUSH_NOT_FOUND.name(), "Идентификатор уведомления не найден");
        messagesRu.put(ServiceError.SCORING_SETTINGS_IS_NULL.name(), "Данные для скоринга должны быть установлены");
        messagesRu.put(ServiceError.AUTOSING_SIGNATURE_IS_INVALID.name(), "Автоподпись неверна");
        messagesRu.put(ServiceError.SERVER_SCORING_SETTINGS_INCORRECT.name(), "Настройки скоринга сервера неверны");
        messagesRu.put(ServiceError.SCORING_FAILED.name(), "Ошибка получения скоринга");
        messagesRu.put(ServiceError.HIGH_SCORING_RISK_LEVEL.name(), "Уровень риска слишком высок");
        messagesRu.put(ServiceError.AUTOSIGN_FAILED.name(), "Ошибка автоподписи");
        messagesRu.put(ServiceError.AUTOSIGN_NOT_ALLOWED.name(), "Автоподпись запрещена");
        messagesRu.put(ServiceError.ATTEMPT_ID_IS_NULL.name(), "ID попытки не задан");
        messagesRu.put(ServiceError.FLEXIBLE_LICENSE_ERROR.name(), "Ошибка flexible-лицензии");
        messagesRu.put(ServiceError.UNSUPPORTED_BILLING_TYPE.name(), "Тип биллинга не поддерживается");
        messagesRu.put(ServiceError.LICENSE_ERROR.name(), "Ошибка лицензии");
        messagesRu.put(ServiceError.OPERATION_NOT_EXISTS.name(), "Операция не существует");
        messagesRu.put(ServiceError.TRANSACTION_IS_NOT_IN_OPERATION.name(), "Транзакция не включена в операцию");
        messagesRu.put(ServiceError.OPERATION_STATUS_INVALID.name(), "Статус операции невалидный");
        messagesRu.put(ServiceError.CREATE_OPERATION_ERROR.name(), "Ошибка при создании операции");
        messagesRu.put(ServiceError.REMOTE_UPDATE_ERROR.name(), "Ошибка обновления ключей по дополнительной аутентификации");
        messagesRu.put(ServiceError.REMOTE_UPDATE_ERROR_BLOCK.name(), "Ошибка обновления ключей по дополнительной аутентификации, лимит попыток исчерпан, пользователь заблокирован");
        messagesRu.put(ServiceError.REMOTE_UPDATE_DISABLED.name(), "Обновление ключа по дополнительной аутентификации отключено");
        messagesRu.put(ServiceError.OPERATION_EXPIRED.name(), "Операция истекла");
        messagesRu.put(ServiceError.DN_IS_NULL.name(), "Объект Distinguished Name должен быть установлен");
        messagesRu.put(ServiceError.CERT_REQUEST_PARAMS_IS_NULL.name(), "Объект Certificate Request должен быть установлен");
        messagesRu.put(ServiceError.CERT_ISSUE_ERROR.name(), "Ошибка выпуска сертификата");
        messagesRu.put(ServiceError.NO_CERT_REQUEST.name(), "Запрос на сертификат или сертификат отсутствует");
        messagesRu.put(ServiceError.NO_CERT.name(), "Сертификат отсутствует");
        messagesRu.put(ServiceError.NO_PKI_SETTINGS_DEFINED.name(), "Файл настроек PKI не задан");
        messagesRu.put(ServiceError.CAN_NOT_USE_CERTIFICATE_CHAIN.name(), "Не удается построить цепочку сертификации");
        messagesRu.put(ServiceError.CERT_STATUS_INVALID.name(), "Неверный статус сертификата");
        messagesRu.put(ServiceError.CERT_REVOKE_ERROR.name(), "Ошибка отзыва сертификата");
        messagesRu.put(ServiceError.KEY_INDEX_OBSOLETED.name(), "Используемый ключ не актуален. Он был перевыпущен");
        messagesRu.put(ServiceError.KEY_INDEX_WRONG.name(), "Версия ключа неправильная");
        messagesRu.put(ServiceError.DEVICE_FINGERPRINT_MISMATCH.name(), "Неверный отпечаток устройства");
        messagesRu.put(ServiceError.KEY_NOT_ACTIVATED.name(), "Ключ не активирован");
        messagesRu.put(ServiceError.ACTIVATION_ATTEMPTS_EXCEEDED.name(), "Превышено количество попыток активации");
        messagesRu.put(ServiceError.ACTIVATION_CODE_INCORRECT.name(), "Код активации неверный");
        messagesRu.put(ServiceError.PASSWORD_ATTEMPTS_EXCEEDED.name(), "Превышено количество попыток ввода пароля");
        messagesRu.put(ServiceError.PASSWORD_INCORRECT.name(), "Введённый пароль неверный");
        messagesRu.put(ServiceError.PASSWORD_NOT_SET.name(), "Пароль не был установлен");
        messagesRu.put(ServiceError.CREDENTIALS_NOT_INITIALIZED.name(), "Механизм установки пароля не был инициализирован");

        // The English map is used for every locale other than Russian and Chinese, including
        // Indonesian, because lookupServerMessage has no further branch.
        messagesEn.put(ServiceError.NORMAL.name(), "Success");
        messagesEn.put(ServiceError.JAVA_INTERNAL_ERROR.name(), "Internal Error");

        messagesEn.put(ServiceError.SYSTEM_PROPERTY_ERROR.name(), "System property error");
        messagesEn.put(ServiceError.SYSTEM_ID_IS_NULL.name(), "System ID is null");
        messagesEn.put(ServiceError.SYSTEM_ID_IS_WRONG.name(), "System ID is wrong");
        messagesEn.put(ServiceError.SYSTEM_NOT_FOUND.name(), "System not found");
        messagesEn.put(ServiceError.SYSTEM_IS_DELETED.name(), "System has been deleted");
        messagesEn.put(ServiceError.SYSTEM_NAME_IS_NULL.name(), "System name is null");
        messagesEn.put(ServiceError.USER_ID_IS_NULL.name(), "User ID is null");
        messagesEn.put(ServiceError.USER_ID_PREF_IS_NULL.name(), "User ID prefix is null");
        messagesEn.put(ServiceError.USER_NOT_FOUND.name(), "User not found");
        messagesEn.put(ServiceError.USER_IS_DELETED.name(), "User has been deleted");
        messagesEn.put(ServiceError.DS_VERIFY_ERROR.name(), "Digital signature is not valid");
        messagesEn.put(ServiceError.DS_STRUCT_ERROR.name(), "Digital signature is corrupted");
        messagesEn.put(ServiceError.STORE_TYPE_IS_WRONG.name(), "Key storage type is unsupported");
        messagesEn.put(ServiceError.KEY_CONTAINER_ALIAS_IS_NULL.name(), "Key alias is null");
        messagesEn.put(ServiceError.KEY_CONTAINER_NOT_EXISTS.name(), "Key container does not exist");
        messagesEn.put(ServiceError.TRANSACTION_DATA_UID_ERROR.name(), "Transaction data is corrupted (User ID does not match)");
        messagesEn.put(ServiceError.TRANSACTION_DATA_ERROR.name(), "Transaction data error");
        messagesEn.put(ServiceError.TRANSACTION_DATA_IS_NULL.name(), "Transaction data is null");
        messagesEn.put(ServiceError.REPORT_TPL_IS_NULL.name(), "Report template is null");
        messagesEn.put(ServiceError.REQUEST_ERROR.name(), "Request error");
        messagesEn.put(ServiceError.SYSTEM_ID_NOT_UNIQUE.name(), "System ID is not unique");
        messagesEn.put(ServiceError.REQUEST_SIGNATURE_NOT_VALID.name(), "Request digital signature invalid");
        messagesEn.put(ServiceError.SYSTEM_NOT_VALID.name(), "System is not valid");
        messagesEn.put(ServiceError.TRANSACTION_IS_NULL.name(), "Transaction is NULL");
        messagesEn.put(ServiceError.TRANSACTION_CHECKED.name(), "Transaction is confirmed");
        messagesEn.put(ServiceError.ERROR_PARSE_REGISTER_SYSTEM_INFO.name(), "Request is corrupted");
        messagesEn.put(ServiceError.INCORRECT_USER_TYPE.name(), "User type is incorrect");
        messagesEn.put(ServiceError.COLLECTION_IS_EMPTY.name(), "Collection is empty");
        messagesEn.put(ServiceError.NO_RESULT.name(), "Empty result");
        messagesEn.put(ServiceError.PIN_IS_EMPTY.name(), "PIN is empty");
        messagesEn.put(ServiceError.FPRINT_IS_EMPTY.name(), "Fingerprint is empty");
        messagesEn.put(ServiceError.OTP_IS_NOT_VALID.name(), "OTP is not valid");
        messagesEn.put(ServiceError.VALID_DATE_EXPIRED.name(), "Key has expired");
        messagesEn.put(ServiceError.SYSTEM_TYPE_IS_WRONG.name(), "System type is not valid");
        messagesEn.put(ServiceError.SPART_LENGTH_IS_WRONG.name(), "Second key part length is not valid");
        messagesEn.put(ServiceError.DATA_TYPE_IS_WRONG.name(), "Data type is wrong");
        messagesEn.put(ServiceError.INVALID_HMAC.name(), "HMAC is not valid");
        messagesEn.put(ServiceError.KEY_INFO_NOT_FOUND.name(), "User key not found");
        messagesEn.put(ServiceError.WRONG_SYSTEM_TYPE.name(), "System type is not valid");
        messagesEn.put(ServiceError.FPRINT_IS_NOT_EMPTY.name(), "Fingerprint has not been set");
        messagesEn.put(ServiceError.WRONG_AUTH_CODE.name(), "Authentication code is invalid");
        messagesEn.put(ServiceError.CONFIRM_TYPE_IS_NULL.name(), "Confirm type is null");
        messagesEn.put(ServiceError.STORE_TYPE_IS_NULL.name(), "Key store type is null");
        messagesEn.put(ServiceError.DEVICE_TYPE_IS_NULL.name(), "Device type is null");
        messagesEn.put(ServiceError.TRANSACTION_DATA_TYPE_IS_NULL.name(), "Transaction data type is null");
        messagesEn.put(ServiceError.USER_ID_PREF_TOO_LONG.name(), "User ID Prefix is too long");
        messagesEn.put(ServiceError.CONFIRM_CODE_LENGTH_IS_WRONG.name(), "Confirmation code length is not valid");
        messagesEn.put(ServiceError.CONFIRM_CODE_IS_NULL.name(), "Confirmation code is null");
        messagesEn.put(ServiceError.TRANSACTION_ID_IS_NULL.name(), "Transaction ID is null");
        messagesEn.put(ServiceError.STATUS_LIST_IS_EMPTY.name(), "Transaction status list is empty");
        messagesEn.put(ServiceError.DEVICE_ID_IS_NULL.name(), "Device ID is null");
        messagesEn.put(ServiceError.DEVICE_TYPE_IS_INCORRECT.name(), "Device type is incorrect");
        messagesEn.put(ServiceError.INVALID_OTP.name(), "OTP is not valid");
        messagesEn.put(ServiceError.INVALID_KDF.name(), "Export param format is not valid");
        messagesEn.put(ServiceError.PIN_LENGTH_IS_WRONG.name(), "PIN length is invalid");
        messagesEn.put(ServiceError.PUSH_ID_IS_NULL.name(), "PUSH ID is null");
        messagesEn.put(ServiceError.TRANSACTION_STATUS_INVALID.name(), "Invalid transaction status");
        messagesEn.put(ServiceError.AUTH_CODE_IS_NULL.name(), "Authentication code is null");
        messagesEn.put(ServiceError.STATUS_LIST_IS_INCORRECT.name(), "Status list is incorrect");
        messagesEn.put(ServiceError.DECLINE_REASON_IS_NULL.name(), "Decline reason is null");
        messagesEn.put(ServiceError.TRANSACTION_IS_NOT_UNIQUE.name(), "Transaction is not unique");
        messagesEn.put(ServiceError.BILL_DATE_CORRUPTED.name(), "Billing date is corrupted");
        messagesEn.put(ServiceError.USER_BILL_DATE_CORRUPTED.name(), "User billing date is corrupted");
        messagesEn.put(ServiceError.TRANSACTION_IS_DELETED.name(), "Transaction is marked as deleted");
        messagesEn.put(ServiceError.BILL_REQUEST_ALREADY_PROCESSED.name(), "Billing request has been already processed");
        messagesEn.put(ServiceError.PUBKEY_IS_EMPTY.name(), "Public key is empty");
        messagesEn.put(ServiceError.PUBKEY_IS_NOT_EMPTY.name(), "Public key was already set");
        messagesEn.put(ServiceError.SIGNATURE_IS_INVALID.name(), "Signature is invalid");
        messagesEn.put(ServiceError.SIGNATURE_IS_NULL.name(), "Signature is null");
        messagesEn.put(ServiceError.SIGNATURE_AND_CONFIRM_CODE_ARE_NULL.name(), "Signature or confirm code must be specified");
        messagesEn.put(ServiceError.TRANSACTION_EXPIRED.name(), "Transaction expired");
        messagesEn.put(ServiceError.JSON_SCHEME_NOT_SUPPORTED.name(), "JSON scheme not supported");
        messagesEn.put(ServiceError.JSON_REQUEST_INCORRECT.name(), "JSON request is incorrect");
        messagesEn.put(ServiceError.LICENSE_UPDATE_ERROR.name(), "License update error");
        messagesEn.put(ServiceError.LICENSE_EXPIRED.name(), "License expired");
        messagesEn.put(ServiceError.LICENSE_USER_COUNT_EXCEEDED.name(), "Licensed users count exceeded");
        messagesEn.put(ServiceError.BILLING_TYPE_CORRUPTED.name(), "Billing type corrupted in database");
        messagesEn.put(ServiceError.HTTP_AUTH_CODE_INVALID.name(), "HTTP Authorization was not successful");
        messagesEn.put(ServiceError.NOT_SUPPORTED.name(), "Method is not supported");
        messagesEn.put(ServiceError.EXT_AUTH_TEMPLATE_NOT_FOUND.name(), "The template for extended authentication was not found");
        messagesEn.put(ServiceError.EXT_AUTH_FAILED.name(), "extended authentication was failed");
        messagesEn.put(ServiceError.EXT_AUTH_TYPE_NOT_SUPPORTED.name(), "This type of extended authentication is not supported");
        messagesEn.put(ServiceError.EXT_AUTH_NEEDED.name(), "extended authentication is required");
        messagesEn.put(ServiceError.USER_IS_BLOCKED.name(), "User is blocked");
        messagesEn.put(ServiceError.KEY_EXPIRED.name(), "The key has expired");
        messagesEn.put(ServiceError.LICENSE_NOT_FOUND.name(), "License not found");
        messagesEn.put(ServiceError.PUSH_NOT_FOUND.name(), "Device ID not found");
        messagesEn.put(ServiceError.SCORING_SETTINGS_IS_NULL.name(), "Scoring settings are not set");
        messagesEn.put(ServiceError.AUTOSING_SIGNATURE_IS_INVALID.name(), "Autosign signature is invalid");
        messagesEn.put(ServiceError.SERVER_SCORING_SETTINGS_INCORRECT.name(), "Scoring settings provided by the server are invalid");
        messagesEn.put(ServiceError.SCORING_FAILED.name(), "Scoring result were not received");
        messagesEn.put(ServiceError.HIGH_SCORING_RISK_LEVEL.name(), "The risk level is too high");
        messagesEn.put(ServiceError.AUTOSIGN_FAILED.name(), "Autosign was not successful");
        messagesEn.put(ServiceError.AUTOSIGN_NOT_ALLOWED.name(), "Autosign is not allowed");
        messagesEn.put(ServiceError.ATTEMPT_ID_IS_NULL.name(), "Attempt ID is null");
        messagesEn.put(ServiceError.FLEXIBLE_LICENSE_ERROR.name(), "Error in flexible license");
        messagesEn.put(ServiceError.UNSUPPORTED_BILLING_TYPE.name(), "Billing type is unsupported");
        messagesEn.put(ServiceError.LICENSE_ERROR.name(), "Error in license");
        messagesEn.put(ServiceError.OPERATION_NOT_EXISTS.name(), "The operation does not exist");
        messagesEn.put(ServiceError.TRANSACTION_IS_NOT_IN_OPERATION.name(), "The transaction is not included into operation");
        messagesEn.put(ServiceError.OPERATION_STATUS_INVALID.name(), "The operation status is invalid");
        messagesEn.put(ServiceError.CREATE_OPERATION_ERROR.name(), "Operation creation failed");
        messagesEn.put(ServiceError.REMOTE_UPDATE_ERROR.name(), "Failure in updating the key with extended authentication");
        messagesEn.put(ServiceError.REMOTE_UPDATE_ERROR_BLOCK.name(), "User is blocked because of failure in updating the key with extended authentication");
        messagesEn.put(ServiceError.REMOTE_UPDATE_DISABLED.name(), "The key cannot be updated using extended authentication");
        messagesEn.put(ServiceError.OPERATION_EXPIRED.name(), "Operation has expired");
        messagesEn.put(ServiceError.DN_IS_NULL.name(), "Distinguished Name value must be set");
        messagesEn.put(ServiceError.CERT_REQUEST_PARAMS_IS_NULL.name(), "Certificate Request value must be set");
        messagesEn.put(ServiceError.CERT_ISSUE_ERROR.name(), "Certificate issue error");
        messagesEn.put(ServiceError.NO_CERT_REQUEST.name(), "There is neither certificate nor certificate request");
        messagesEn.put(ServiceError.NO_CERT.name(), "The certificate is missed");
        messagesEn.put(ServiceError.NO_PKI_SETTINGS_DEFINED.name(), "There is no PKI settings file");
        messagesEn.put(ServiceError.CAN_NOT_USE_CERTIFICATE_CHAIN.name(), "The certificate chain cannot be built");
        messagesEn.put(ServiceError.CERT_STATUS_INVALID.name(), "The status of certificate is invalid");
        messagesEn.put(ServiceError.CERT_REVOKE_ERROR.name(), "Certificate revocation error occurred");
        messagesEn.put(ServiceError.KEY_INDEX_OBSOLETED.name(), "This key is not longer relevant. It was re-emitted");
        messagesEn.put(ServiceError.KEY_INDEX_WRONG.name(), "Key version is wrong");
        messagesEn.put(ServiceError.DEVICE_FINGERPRINT_MISMATCH.name(), "Device fingerprint is incorrect");
        messagesEn.put(ServiceError.KEY_NOT_ACTIVATED.name(), "Key is not activated");
        messagesEn.put(ServiceError.ACTIVATION_ATTEMPTS_EXCEEDED.name(), "Activation attempts exhausted");
        messagesEn.put(ServiceError.ACTIVATION_CODE_INCORRECT.name(), "Activation code is incorrect");
        messagesEn.put(ServiceError.PASSWORD_ATTEMPTS_EXCEEDED.name(), "Attempts to submit a password have been exhausted");
        messagesEn.put(ServiceError.PASSWORD_INCORRECT.name(), "Password is incorrect");
        messagesEn.put(ServiceError.PASSWORD_NOT_SET.name(), "Password has not been set");
        messagesEn.put(ServiceError.CREDENTIALS_NOT_INITIALIZED.name(), "Password setup was not initialized");

        // The Chinese map is chosen only when isChineseLocale is true and isRussianLocale is
        // false, because the Russian check comes first.
        messagesZh.put(ServiceError.NORMAL.name(), "成功");
        messagesZh.put(ServiceError.JAVA_INTERNAL_ERROR.name(), "网络错误");

        messagesZh.put(ServiceError.SYSTEM_PROPERTY_ERROR.name(), "系统属性错误");
        messagesZh.put(ServiceError.SYSTEM_ID_IS_NULL.name(), "系统 ID为空");
        messagesZh.put(ServiceError.SYSTEM_ID_IS_WRONG.name(), "系统 ID错误");
        messagesZh.put(ServiceError.SYSTEM_NOT_FOUND.name(), "未找到系统");
        messagesZh.put(ServiceError.SYSTEM_IS_DELETED.name(), "系统已删除");
        messagesZh.put(ServiceError.SYSTEM_NAME_IS_NULL.name(), "系统名称为空");
        messagesZh.put(ServiceError.USER_ID_IS_NULL.name(), "用户 ID 为空");
        messagesZh.put(ServiceError.USER_ID_PREF_IS_NULL.name(), "用户 ID 前缀为空");
        messagesZh.put(ServiceError.USER_NOT_FOUND.name(), "未找到用户");
        messagesZh.put(ServiceError.USER_IS_DELETED.name(), "用户已被删除");
        messagesZh.put(ServiceError.DS_VERIFY_ERROR.name(), "电子签名无效");
        messagesZh.put(ServiceError.DS_STRUCT_ERROR.name(), "电子签名已损坏");
        messagesZh.put(ServiceError.STORE_TYPE_IS_WRONG.name(), "不支持密钥存储类型");
        messagesZh.put(ServiceError.KEY_CONTAINER_ALIAS_IS_NULL.name(), "密钥别名为空");
        messagesZh.put(ServiceError.KEY_CONTAINER_NOT_EXISTS.name(), "密钥容器不存在");
        messagesZh.put(ServiceError.TRANSACTION_DATA_UID_ERROR.name(), "交易数据损坏(用户 ID 不匹配)");
        messagesZh.put(ServiceError.TRANSACTION_DATA_ERROR.name(), "交易数据错误");
        messagesZh.put(ServiceError.TRANSACTION_DATA_IS_NULL.name(), "交易数据为空");
        messagesZh.put(ServiceError.REPORT_TPL_IS_NULL.name(), "报告模板为空");
        messagesZh.put(ServiceError.REQUEST_ERROR.name(), "请求错误");
        messagesZh.put(ServiceError.SYSTEM_ID_NOT_UNIQUE.name(), "系统 ID 不是唯一的");
        messagesZh.put(ServiceError.REQUEST_SIGNATURE_NOT_VALID.name(), "请求数字签名无效");
        messagesZh.put(ServiceError.SYSTEM_NOT_VALID.name(), "系统无效");
        messagesZh.put(ServiceError.TRANSACTION_IS_NULL.name(), "交易为空");
        messagesZh.put(ServiceError.TRANSACTION_CHECKED.name(), "交易已确认");
        messagesZh.put(ServiceError.ERROR_PARSE_REGISTER_SYSTEM_INFO.name(), "请求已损坏");
        messagesZh.put(ServiceError.INCORRECT_USER_TYPE.name(), "用户类型不正确");
        messagesZh.put(ServiceError.COLLECTION_IS_EMPTY.name(), "收藏为空");
        messagesZh.put(ServiceError.NO_RESULT.name(), "结果为空");
        messagesZh.put(ServiceError.PIN_IS_EMPTY.name(), "PIN码为空");
        messagesZh.put(ServiceError.FPRINT_IS_EMPTY.name(), "指纹为空");
        messagesZh.put(ServiceError.OTP_IS_NOT_VALID.name(), "OTP 无效");
        messagesZh.put(ServiceError.VALID_DATE_EXPIRED.name(), "密钥已过期");
        messagesZh.put(ServiceError.SYSTEM_TYPE_IS_WRONG.name(), "系统类型无效");
        messagesZh.put(ServiceError.SPART_LENGTH_IS_WRONG.name(), "密钥第二个部分长度无效");
        messagesZh.put(ServiceError.DATA_TYPE_IS_WRONG.name(), "数据类型错误");
        messagesZh.put(ServiceError.INVALID_HMAC.name(), "HMAC 无效");
        messagesZh.put(ServiceError.KEY_INFO_NOT_FOUND.name(), "未找到用户密钥");
        messagesZh.put(ServiceError.WRONG_SYSTEM_TYPE.name(), "系统类型无效");
        messagesZh.put(ServiceError.FPRINT_IS_NOT_EMPTY.name(), "指纹尚未设置");
        messagesZh.put(ServiceError.WRONG_AUTH_CODE.name(), "验证码无效");
        messagesZh.put(ServiceError.CONFIRM_TYPE_IS_NULL.name(), "确认类型为空");
        messagesZh.put(ServiceError.STORE_TYPE_IS_NULL.name(), "密钥存储类型为空");
        messagesZh.put(ServiceError.DEVICE_TYPE_IS_NULL.name(), "设备类型为空");
        messagesZh.put(ServiceError.TRANSACTION_DATA_TYPE_IS_NULL.name(), "交易数据类型为空");
        messagesZh.put(ServiceError.USER_ID_PREF_TOO_LONG.name(), "用户 ID 前缀太长");
        messagesZh.put(ServiceError.CONFIRM_CODE_LENGTH_IS_WRONG.name(), "确认码长度无效");
        messagesZh.put(ServiceError.CONFIRM_CODE_IS_NULL.name(), "确认码为空");
        messagesZh.put(ServiceError.TRANSACTION_ID_IS_NULL.name(), "交易 ID 为空");
        messagesZh.put(ServiceError.STATUS_LIST_IS_EMPTY.name(), "交易状态列表为空");
        messagesZh.put(ServiceError.DEVICE_ID_IS_NULL.name(), "设备 ID 为空");
        messagesZh.put(ServiceError.DEVICE_TYPE_IS_INCORRECT.name(), "设备类型不正确");
        messagesZh.put(ServiceError.INVALID_OTP.name(), "OTP 无效");
        messagesZh.put(ServiceError.INVALID_KDF.name(), "导出参数格式无效");
        messagesZh.put(ServiceError.PIN_LENGTH_IS_WRONG.name(), "PIN 码长度无效");
        messagesZh.put(ServiceError.PUSH_ID_IS_NULL.name(), "推送 ID 为空");
        messagesZh.put(ServiceError.TRANSACTION_STATUS_INVALID.name(), "交易状态无效");
        messagesZh.put(ServiceError.AUTH_CODE_IS_NULL.name(), "验证码为空");
        messagesZh.put(ServiceError.STATUS_LIST_IS_INCORRECT.name(), "状态列表不正确");
        messagesZh.put(ServiceError.DECLINE_REASON_IS_NULL.name(), "拒绝原因为空");
        messagesZh.put(ServiceError.TRANSACTION_IS_NOT_UNIQUE.name(), "交易不是唯一的");
        messagesZh.put(ServiceError.BILL_DATE_CORRUPTED.name(), "计费日期已损坏");
        messagesZh.put(ServiceError.USER_BILL_DATE_CORRUPTED.name(), "用户计费日期已损坏");
        messagesZh.put(ServiceError.TRANSACTION_IS_DELETED.name(), "交易被标记为已删除");
        messagesZh.put(ServiceError.BILL_REQUEST_ALREADY_PROCESSED.name(), "结算请求已被处理");
        messagesZh.put(ServiceError.PUBKEY_IS_EMPTY.name(), "公共密钥为空");
        messagesZh.put(ServiceError.PUBKEY_IS_NOT_EMPTY.name(), "公共密钥已设定");
        messagesZh.put(ServiceError.SIGNATURE_IS_INVALID.name(), "签名无效");
        messagesZh.put(ServiceError.SIGNATURE_IS_NULL.name(), "签名为空");
        messagesZh.put(ServiceError.SIGNATURE_AND_CONFIRM_CODE_ARE_NULL.name(), "必须指定签名或确认码");
        messagesZh.put(ServiceError.TRANSACTION_EXPIRED.name(), "交易已过期");
        messagesZh.put(ServiceError.JSON_SCHEME_NOT_SUPPORTED.name(), "不支持 JSON 架构");
        messagesZh.put(ServiceError.JSON_REQUEST_INCORRECT.name(), "JSON 请求不正确");
        messagesZh.put(ServiceError.LICENSE_UPDATE_ERROR.name(), "许可证更新错误");
        messagesZh.put(ServiceError.LICENSE_EXPIRED.name(), "证件过期");
        messagesZh.put(ServiceError.LICENSE_USER_COUNT_EXCEEDED.name(), "超出许可用户数");
        messagesZh.put(ServiceError.BILLING_TYPE_CORRUPTED.name(), "数据库中的计费类型已损坏");
        messagesZh.put(ServiceError.HTTP_AUTH_CODE_INVALID.name(), "HTTP 授权不成功");
        messagesZh.put(ServiceError.NOT_SUPPORTED.name(), "方法不受支持");
        messagesZh.put(ServiceError.EXT_AUTH_TEMPLATE_NOT_FOUND.name(), "未找到扩展身份验证模板");
        messagesZh.put(ServiceError.EXT_AUTH_FAILED.name(), "扩展身份验证失败");
        messagesZh.put(ServiceError.EXT_AUTH_TYPE_NOT_SUPPORTED.name(), "不支持这种类型的扩展身份验证");
        messagesZh.put(ServiceError.EXT_AUTH_NEEDED.name(), "需要扩展身份验证");
        messagesZh.put(ServiceError.USER_IS_BLOCKED.name(), "用户被锁定");
        messagesZh.put(ServiceError.KEY_EXPIRED.name(), "密钥已过期");
        messagesZh.put(ServiceError.LICENSE_NOT_FOUND.name(), "未找到许可证");
        messagesZh.put(ServiceError.PUSH_NOT_FOUND.name(), "设备ID未找到");
        messagesZh.put(ServiceError.SCORING_SETTINGS_IS_NULL.name(), "未设置评分设置");
        messagesZh.put(ServiceError.AUTOSING_SIGNATURE_IS_INVALID.name(), "自动签名无效");
        messagesZh.put(ServiceError.SERVER_SCORING_SETTINGS_INCORRECT.name(), "服务器提供的评分设置无效");
        messagesZh.put(ServiceError.SCORING_FAILED.name(), "未收到评分结果");
        messagesZh.put(ServiceError.HIGH_SCORING_RISK_LEVEL.name(), "风险等级太高");
        messagesZh.put(ServiceError.AUTOSIGN_FAILED.name(), "自动签名不成功");
        messagesZh.put(ServiceError.AUTOSIGN_NOT_ALLOWED.name(), "不允许自动签名");
        messagesZh.put(ServiceError.ATTEMPT_ID_IS_NULL.name(), "尝试 ID 为空");
        messagesZh.put(ServiceError.FLEXIBLE_LICENSE_ERROR.name(), "灵活许可证错误");
        messagesZh.put(ServiceError.UNSUPPORTED_BILLING_TYPE.name(), "结算类型不受支持");
        messagesZh.put(ServiceError.LICENSE_ERROR.name(), "许可证错误");
        messagesZh.put(ServiceError.OPERATION_NOT_EXISTS.name(), "操作不存在");
        messagesZh.put(ServiceError.TRANSACTION_IS_NOT_IN_OPERATION.name(), "交易未纳入操作中");
        messagesZh.put(ServiceError.OPERATION_STATUS_INVALID.name(), "操作状态无效");
        messagesZh.put(ServiceError.CREATE_OPERATION_ERROR.name(), "操作创建失败");
        messagesZh.put(ServiceError.REMOTE_UPDATE_ERROR.name(), "使用扩展身份验证更新密钥失败");
        messagesZh.put(ServiceError.REMOTE_UPDATE_ERROR_BLOCK.name(), "由于使用扩展身份验证更新密钥失败，用户被阻止");
        messagesZh.put(ServiceError.REMOTE_UPDATE_DISABLED.name(), "无法使用扩展身份验证更新密钥");
        messagesZh.put(ServiceError.OPERATION_EXPIRED.name(), "操作已过期");
        messagesZh.put(ServiceError.DN_IS_NULL.name(), "必须设置专有名称值");
        messagesZh.put(ServiceError.CERT_REQUEST_PARAMS_IS_NULL.name(), "必须设置证书请求值");
        messagesZh.put(ServiceError.CERT_ISSUE_ERROR.name(), "证书颁发错误");
        messagesZh.put(ServiceError.NO_CERT_REQUEST.name(), "既没有证书也没有证书请求");
        messagesZh.put(ServiceError.NO_CERT.name(), "证书丢失");
        messagesZh.put(ServiceError.NO_PKI_SETTINGS_DEFINED.name(), "没有PKI设置文件");
        messagesZh.put(ServiceError.CAN_NOT_USE_CERTIFICATE_CHAIN.name(), "无法建立证书链");
        messagesZh.put(ServiceError.CERT_STATUS_INVALID.name(), "证书状态无效");
        messagesZh.put(ServiceError.CERT_REVOKE_ERROR.name(), "发生证书吊销错误");
        messagesZh.put(ServiceError.KEY_INDEX_OBSOLETED.name(), "此密钥不再相关。 被重新发射。");
        messagesZh.put(ServiceError.KEY_INDEX_WRONG.name(), "密钥版本错误");
        messagesZh.put(ServiceError.DEVICE_FINGERPRINT_MISMATCH.name(), "设备指纹无效");
        messagesZh.put(ServiceError.KEY_NOT_ACTIVATED.name(), "未激活密钥");
        messagesZh.put(ServiceError.ACTIVATION_ATTEMPTS_EXCEEDED.name(), "超过激活尝试");
        messagesZh.put(ServiceError.ACTIVATION_CODE_INCORRECT.name(), "激活码不正确");
        messagesZh.put(ServiceError.PASSWORD_ATTEMPTS_EXCEEDED.name(), "超过密码尝试次数");
        messagesZh.put(ServiceError.PASSWORD_INCORRECT.name(), "输入的密码不正确");
        messagesZh.put(ServiceError.PASSWORD_NOT_SET.name(), "密码尚未设置");
        messagesZh.put(ServiceError.CREDENTIALS_NOT_INITIALIZED.name(), "密码设置机制尚未初始化");
    }

    /**
     * httpCode is the HTTP status passed to the server constructor; it stays 0 for instances built
     * from a type alone.
     */
    private int httpCode;
    /**
     * serverCode is the server number exactly as given, kept even when no ServiceError constant
     * matches it; it stays 0 for instances built from a type alone.
     */
    private int serverCode;
    /**
     * httpPayload holds the display text. It can be the localized formatted server message, the
     * localized unknown-error text for HTML bodies, or the raw body as a fallback. It is null for
     * instances built from a type alone, and also when both the lookup and the body yield nothing.
     */
    private String httpPayload;
    /**
     * originalHttpPayload is the raw response body exactly as passed in, including HTML. toString
     * and getOriginalHTTPPayload expose it.
     */
    private String originalHttpPayload;

    /**
     * Builds an error for a condition detected locally: the type goes to the superclass, and the
     * HTTP fields keep their defaults of 0, 0, null and null. getMessage therefore always takes
     * its text from the getErrorMessages array, indexed by the type.
     */
    public PCNetError(int type) {
        super(type);
    }

    /**
     * Builds an error from a server response. It chooses the display text first, then sets the
     * type, the codes and the raw body. Because the type is always overwritten with
     * PC_ERROR_FROM_SERVER, the value handed to super matters only during construction.
     */
    public PCNetError(int httpCode, int serverCode, String HTTPPayload) {
        super(PCIS_ERROR_GENERAL);
        String message;
        // The check is a case-sensitive substring test for "<html", so a body containing only
        // "<HTML" takes the lookup path below. A null body also skips this branch and goes to the
        // lookup.
        if (HTTPPayload != null && HTTPPayload.contains("<html")) {
            // Only Russian is distinguished here. Chinese and Indonesian locales receive the
            // English "Unknown Error" in this branch, even though they get their own strings from
            // getErrorMessages.
            if (PCError.isRussianLocale()) {
                message = "Неизвестная ошибка";
            } else {
                message = "Unknown Error";
            }
            // The HTML body is replaced for display but still kept in originalHttpPayload, which
            // is assigned below regardless of the branch taken.
            this.httpPayload = message;
        } else {
            // In an English locale, serverCode 0xd0 gives "Error: 208\nUser not found". A code of
            // -1, a code with no enum constant, or a constant missing from the map gives an empty
            // string here.
            this.httpPayload = this.lookupServerMessage(serverCode);
            // The null check is defensive, because lookupServerMessage returns an empty string
            // rather than null when it finds nothing. In that case the raw body is shown. If that
            // body is also null, httpPayload stays null and getMessage falls back to the array
            // text for PC_ERROR_FROM_SERVER.
            if (this.httpPayload == null || this.httpPayload.isEmpty()) {
                this.httpPayload = HTTPPayload;
            }
        }
        // This overwrites the inherited type that the superclass received as PCIS_ERROR_GENERAL.
        // getMessage depends on this value to prefer httpPayload.
        this.type = PC_ERROR_FROM_SERVER;
        this.serverCode = serverCode;
        this.httpCode = httpCode;
        // The raw body is stored in every case, so callers can still inspect HTML or untranslated
        // text after httpPayload has been replaced.
        this.originalHttpPayload = HTTPPayload;
    }

    /**
     * Builds a new 20-entry array on each call, ordered by the type constants, so entry n is the
     * text for type n. The locale checks run in the order Russian, Chinese, Indonesian, with
     * English for anything else. All four arrays must keep the same length and order, because
     * getMessage indexes them by type without knowing the locale.
     */
    protected String[] getErrorMessages() {
        String[] strings;
        if (PCError.isRussianLocale()) {
            strings = new String[]{
                    "Нет ошибки",
                    "Нет подключения к сети Интернет",
                    "Сервер временно недоступен",
                    "Неизвестная ошибка",
                    "URL не найден",
                    "Требуется ввод пароля",
                    "Отпечаток уже установлен",
                    "Операция не поддерживается",
                    "Время жизни сессии истекло",
                    "Формат ответа сервера не соответствует ожидаемому",
                    "Не удалось сохранить данные в память устройства",
                    "Не удалось установить соединение с сервером",
                    "Соединение было разорвано",
                    "Сервер вернул ошибку",
                    "Лицензия криптографической библиотеки истекла",
                    "Транзакция уже была подтверждена",
                    "Транзакция уже была отклонена",
                    "Транзакция была отменена сервером",
                    "Время жизни транзакции истекло",
                    "Экземпляр PC SDK не проинициализирован или повреждён",
            };
        } else if (PCError.isChineseLocale()) {
            // The Chinese array is used only when the Russian check has failed; its entries follow
            // the same type order as the Russian one.
            strings = new String[]{
                    "没有错误",
                    "检查网络连接",
                    "服务暂时不可用",
                    "未知错误",
                    "URL找不到",
                    "需要密码",
                    "设备指纹已设定",
                    "不支持该操作",
                    "会话已过期",
                    "意外服务器响应格式",
                    "数据无法保存到设备存储",
                    "与服务器建立连接失败",
                    "连接丢失",
                    "服务器响应错误",
                    "密码库许可证已过期",
                    "交易已确认",
                    "交易已被拒绝",
                    "交易已被服务器取消",
                    "交易已过期",
                    "PC SDK实例未初始化或损坏",
            };
        } else if (PCError.isIndonesianLocale()) {
            // The Indonesian array exists only for these local type messages; server-code text in
            // this locale comes from the English map.
            strings = new String[]{
                    "Tidak ada kesalahan",
                    "Tidak ada koneksi internet",
                    "Layanan tidak tersedia untuk sementara",
                    "Kesalahan tidak diketahui",
                    "URL tidak ditemukan",
                    "Diperlukan kata sandi",
                    "Perangkat sidik jari sudah disetel",
                    "Operasi tidak didukung",
                    "Sesi telah berakhir",
                    "Format respons server tidak terduga",
                    "Data tidak dapat disimpan ke penyimpanan perangkat",
                    "Gagal terkoneksi dengan server",
                    "Koneksi terputus",
                    "Server merespons dengan kesalahan",
                    "Lisensi perpustakaan kriptografi telah kedaluwarsa",
                    "Transaksi sudah terkonfirmasi",
                    "Transaksi sudah ditolak",
                    "Transaksi dibatalkan oleh server",
                    "Transaksi telah kedaluwarsa",
                    "Contoh PC SDK tidak diinisialisasi atau rusak",
            };
        } else {
            // English is the default for any locale not matched above, so this array must also
            // stay aligned with the type constants.
            strings = new String[]{
                    "No error",
                    "No Internet connection",
                    "Service temporarily unavailable",
                    "Unknown error",
                    "URL not found",
                    "Password required",
                    "Device fingerprint already set",
                    "Operation not supported",
                    "Session has expired",
                    "The format of server response is unexpected",
                    "Data could not be saved to the device storage",
                    "Failed to establish connection with the server",
                    "Disconnected",
                    "Server responded with an error",
                    "License for the crypto engine has expired",
                    "Transaction has already been confirmed",
                    "Transaction has already been declined",
                    "Transaction was canceled by the server",
                    "Transaction has expired",
                    "The instance of PC SDK is not initialized or corrupted",
            };
        }
        return strings;
    }

    /**
     * Returns the localized "Error: code" line followed by the server's text, or an empty string,
     * never null, when there is nothing to show. The template and the map are chosen together by
     * locale, so the prefix language always matches the message language.
     */
    private String lookupServerMessage(int rawCode) {
        String template;
        HashMap lookup;
        if (PCError.isRussianLocale()) {
            // %1$d inserts the numeric code in decimal and %2$s inserts the map text, with a
            // newline between them.
            template = "Ошибка: %1$d\n%2$s";
            lookup = messagesRu;
        } else if (PCError.isChineseLocale()) {
            template = "错误: %1$d\n%2$s";
            lookup = messagesZh;
        } else {
            template = "Error: %1$d\n%2$s";
            lookup = messagesEn;
        }
        // The result starts empty, so any failed condition below yields an empty string and leaves
        // the fallback decision to the constructor.
        String result = "";
        ServiceError err;
        // -1 is treated as "no code" and skips the enum scan. 0 is not skipped: it resolves to
        // NORMAL and yields "Error: 0\nSuccess" in an English locale. The assignment inside the
        // condition lets the map check reuse the constant that was found.
        if (rawCode != -1
                && (err = ServiceError.byValue(rawCode)) != null
                && lookup.containsKey(err.name())) {
            // String.format fills the template with the raw code and the map text; for example,
            // 0x11D in a Russian locale becomes the prefix with 285 followed by the
            // license-expired text.
            result = String.format(template, rawCode, lookup.get(err.name()));
        }
        return result;
    }

    /**
     * Returns the status passed to the server constructor, or 0 for an instance built from a type
     * alone.
     */
    public int getHTTPCode() {
        return httpCode;
    }

    /**
     * Returns the raw server number, including values such as -1 or codes that no ServiceError
     * constant matches.
     */
    public int getServerCode() {
        return serverCode;
    }

    /**
     * Returns httpPayload only for PC_ERROR_FROM_SERVER errors that have one. Every other case
     * uses the array text for the type, or an empty string when the type is outside the array's
     * range.
     */
    @Override
    public String getMessage() {
        // new PCNetError(PCIS_ERROR_REQUEST_TIMEOUT) in an English locale returns "Session has
        // expired". A server error with code -1 and a null body has a null httpPayload, so it
        // returns "Server responded with an error". A negative type, or a type of 20 or more,
        // returns "". getErrorMessages may run twice here, building a new array each time.
        return type != PC_ERROR_FROM_SERVER || httpPayload == null
                ? type >= 0 && type < getErrorMessages().length ? getErrorMessages()[type] : ""
                : httpPayload;
    }

    /**
     * Returns the display text that getMessage prefers, not the raw body; it is null for instances
     * built from a type alone.
     */
    public String getHTTPPayload() {
        return httpPayload;
    }

    /**
     * Returns the body exactly as passed to the server constructor, which can be HTML or null.
     */
    public String getOriginalHTTPPayload() {
        return originalHttpPayload;
    }

    @NonNull
    @Override
    public String toString() {
        // The output shows the raw body rather than the localized text, labels the received status
        // as "code", and embeds the body as it is, newlines included. For example:
        // PCNetError{type=13, code=400, serverCode=208, originalHTTPPayload='...'}.
        return "PCNetError{" +
                "type=" + type +
                ", code=" + httpCode +
                ", serverCode=" + serverCode +
                ", originalHTTPPayload='" + originalHttpPayload + '\'' +
                '}';
    }
}

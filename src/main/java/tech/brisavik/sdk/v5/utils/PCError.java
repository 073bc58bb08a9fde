package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Locale;

/**
 * An error carrying one of the integer codes below, an optional underlying exception, and a
 * message text in the language of the current default locale. The codes run without gaps from 0 to
 * 55 because getMessages() uses them directly as array indices. A new code must take the next free
 * number, and every message table must grow to cover it.
 */
public class PCError extends PCAbstractError implements Serializable {

    /**
     * Keep this value fixed when fields or codes change. Instances serialized with it, including
     * the wrapped cause, only deserialize while the value matches.
     */
    private static final long serialVersionUID = 7856498344979011L;
        
    /**
     * Error code: Successful
     */
    public static final int PC_ERROR_OK = 0;

    /**
     * Error code: The expiration date of the key has passed. It cannot be used anymore.
     */
    public static final int PC_ERROR_KEY_DATE_EXPIRED = 1;

    /**
     * Error code: The activation code passed is empty ("").
     */
    public static final int PC_ERROR_ACTIVATION_CODE_EMPTY = 2;

    /**
     * Error code: Empty value passed for the record name.
     */
    public static final int PC_ERROR_NAME_EMPTY = 3;

    /**
     * Error code: Empty passphrase passed for the key management operation.
     */
    public static final int PC_ERROR_PASS_EMPTY = 4;

    /**
     * Error code: The passphrase passed for key management operation is wrong.
     */
    public static final int PC_ERROR_PASS_INCORRECT = 5;

    /**
     * Error code: General error when saving key record.
     */
    public static final int PC_ERROR_KEY_SAVE_FAILED = 6;

    /**
     * Error code: Unknown error occurred.
     */
    public static final int PC_ERROR_GENERAL = 7;

    /**
     * Error code: A record with this name already exists.
     */
    public static final int PC_ERROR_NAME_EXISTS = 8;


    /**
     * @deprecated Error code: The password is shorter than the minimum length.
     */
    @Deprecated
    public static final int PC_ERROR_KEY_PASS_LENGTH_INVALID = 9;

    /**
     * Error code: Maximum count of keys in a secure storage is exceeded.
     */
    public static final int PC_ERROR_MAX_RECORDS_COUNT_EXCEEDED = 10;

    /**
     * Error code: User not found.
     */
    public static final int PC_ERROR_PCUSER_NOT_FOUND = 11;

    /**
     * Error code: Activation code verification failed.
     */
    public static final int PC_ERROR_ACTIVATION_CODE_INCORRECT = 12;

    /**
     * Error code: User is not ready to sign; a password is required.
     */
    public static final int PC_ERROR_USER_NOT_READY_TO_SIGN = 13;

    /**
     * Error code: Key pair already exists. Cannot be created again.
     */
    public static final int PC_ERROR_KEYPAIR_EXISTS = 14;

    /**
     * Error code: The operation is not supported.
     */
    public static final int PC_ERROR_OPERATION_NOT_SUPPORTED = 15;

    /**
     * Error code: The key could not be extracted from the hardware storage.
     */
    public static final int PC_ERROR_HARDWARE_DECRYPTION = 16;

    /**
     * Error code: The password that does not meet the requirements of passwords policy is set.
     */
    public static final int PC_ERROR_PASS_POLICY_MISMATCH = 17;

    /**
     * Error code: Extended authentication data is missing.
     */
    public static final int PC_ERROR_EXT_AUTH_NOT_FOUND = 18;

    /**
     * Error code: Transaction data was not assigned.
     */
    public static final int PC_ERROR_TRANSACTION_DATA_IS_NULL = 19;

    /**
     * Error code: Activation is required to process the transaction.
     */
    public static final int PC_ERROR_ACTIVATION_REQUIRED = 20;

    /**
     * Error code: Scoring initialization failed.
     */
    public static final int PC_ERROR_SCORING_INIT_ERROR = 21;

    /**
     * Error code: Scoring is disabled by user settings.
     */
    public static final int PC_ERROR_SCORING_DISABLED = 22;

    /**
     * Error code: Scoring is not enabled because of denied autosign by user or transaction settings or because of internal error.
     */
    public static final int PC_ERROR_AUTOSIGN_DISABLED = 23;

    /**
     * Error code: Scoring is not running.
     */
    public static final int PC_ERROR_SCORING_NOT_INITIALIZED = 24;


    /**
     * @deprecated Error code: Scoring is unavailable.
     */
    @Deprecated
    public static final int PC_ERROR_SCORING_UNAVAILABLE = 25;

    /**
     * Error code: No keys are registered for the given system.
     */
    public static final int PC_ERROR_UNKNOWN_SYSTEM_ID = 26;

    /**
     * Error code: Lifetime of the QR code has expired.
     */
    public static final int PC_ERROR_QR_CODE_EXPIRED = 27;

    /**
     * Error code: QR code has invalid data.
     */
    public static final int PC_ERROR_INVALID_QR = 28;

    /**
     * Error code: The logging procedure can not be performed, because there is no valid transaction to perform it with.
     */
    public static final int PC_ERROR_NO_VALID_TRANSACTION_TO_LOGIN = 29;

    /**
     * Error code: Incorrect key is selected to perform a login with.
     */
    public static final int PC_ERROR_WRONG_USER_TO_LOGIN = 30;


    /**
     * Error code: Applied transaction does not have binary data.
     */
    public static final int PC_ERROR_TRANSACTION_BINARY_DATA_UNAVAILABLE = 31;


    /**
     * Error code: Before processing the transaction it is necessary to download binary data for it.
     */
    public static final int PC_ERROR_TRANSACTION_BINARY_DATA_IS_REQUIRED = 32;


    /**
     * Error code: Data for recovering the user is corrupted or has an invalid format.
     */
    public static final int PC_ERROR_BACKUP_DATA_CORRUPTED = 33;


    /**
     * Error code: Remote update is not available for this user.
     */
    public static final int PC_ERROR_REMOTE_UPDATE_DISABLED = 34;


    /**
     * Error code: Attempt to process a transaction that does not belong to the operation.
     */
    public static final int PC_ERROR_ALIEN_TRANSACTION_IN_OPERATION = 35;


    /**
     * Error code: Transactions for processing are not passed.
     */
    public static final int PC_ERROR_MISS_TRANSACTIONS_TO_PROCESS = 36;

    /**
     * Error code: The method was not used in the way it is documented.
     */
    public static final int PC_ERROR_INVALID_METHOD_USAGE = 37;

    /**
     * Error code: The transaction must be signed with CMS and it doesn't have the authenticated attributes
     */
    public static final int PC_ERROR_MISSING_CMS_AUTHENTICATED_ATTRIBUTES = 38;

    // Cryptography
    /**
     * Error code: PCSDK failed to access to key materials
     */
    public static final int PC_ERROR_ACCESSING_KEY = 39;

    /**
     * Error code: PCSDK failed to start required crypto provider
     */
    public static final int PC_ERROR_FAILED_TO_INIT_CRYPTO_PROVIDER = 40;

    /**
     * Error code: There is no required crypto provider in the system
     */
    public static final int PC_ERROR_CRYPTO_PROVIDER_NOT_AVAILABLE = 41;

    /**
     * Error code: There is no the required algorithm implementations in the crypto provider
     */
    public static final int PC_ERROR_CRYPTO_ALGORITHM_NOT_AVAILABLE = 42;

    /**
     * Error code: PCSDK failed to communicate with a crypto provider
     */
    public static final int PC_ERROR_WORK_WITH_CRYPTO_PROVIDER_INTERRUPTED = 43;

    /**
     * Error code: PCSDK failed to generate a key wrapping key
     */
    public static final int PC_ERROR_CANNOT_GENERATE_KEK = 44;

    /**
     * Error code: PCSDK failed to generate a digital signature key pair
     */
    public static final int PC_ERROR_CANNOT_GENERATE_KEY_PAIR = 45;

    /**
     * Error code: PCSDK failed when encrypting data
     */
    public static final int PC_ERROR_DATA_ENCRYPTION_FAILED = 46;

    /**
     * Error code: PCSDK failed when decrypting data
     */
    public static final int PC_ERROR_DATA_DECRYPTION_FAILED = 47;

    /**
     * Error code: PCSDK failed to generate a tag
     */
    public static final int PC_ERROR_CALCULATING_HMAC_FAILED = 48;

    /**
     * Error code: PCSDK failed to generate a digital signature
     */
    public static final int PC_ERROR_CALCULATING_SIGNATURE_FAILED = 49;

    /**
     * Error code: PCSDK failed to calculate a hash value
     */
    public static final int PC_ERROR_CALCULATING_HASH_FAILED = 50;

    /**
     * Error code: PCSDK failed to perform the cryptographic operation because of incorrect input data
     */
    public static final int PC_ERROR_NOT_INVALID_INPUT_FOR_CRYPTOGRAPHY_OPERATION = 51;

    /**
     * Error code: The instance of PCSDK is not initialized or broken
     */
    public static final int PC_ERROR_SDK_NOT_INITIALIZED = 52;

    /**
     * Error code: Requested file is not accessible to read or write
     */
    public static final int PC_ERROR_FILE_ACCESS = 53;

    /**
     * Error code: The device fingerprint cannot be overridden because the current one is in use
     */
    public static final int PC_ERROR_CANNOT_OVERRIDE_DEVICE_FINGERPRINT = 54;
    
    /**
     * Error code: The PCSDK failed to access the former storage
     */
    public static final int PC_ERROR_CANNOT_ACCESS_FORMER_STORAGE = 55;

    /**
     * Optional underlying exception. It is null when the one-argument constructor is used.
     * getMessage() appends its text after the code's message.
     */
    private Exception cause;

    /**
     * Creates an error with no underlying exception, so getMessage() returns only the localized
     * text for the code.
     */
    public PCError(int type) {
        super(type);
    }

    /**
     * Creates an error that also keeps the exception that led to it. A null ex behaves exactly
     * like the one-argument constructor.
     */
    public PCError(int type, Exception ex) {
        super(type);
        this.cause = ex;
    }

    /**
     * Reads the default locale on every call, not once. The language chosen for a message follows
     * the locale current when getMessage() runs, not when the error was created. Any of the three
     * listed codes selects the Russian table, case-insensitively.
     */
    protected static boolean isRussianLocale() {
        String tag = Locale.getDefault().getLanguage();
        return tag.equalsIgnoreCase("ru") || tag.equalsIgnoreCase("be") || tag.equalsIgnoreCase("ua");
    }

    /**
     * Matches only the bare language code, so every Chinese variant, whatever its script or
     * region, gets the same table.
     */
    protected static boolean isChineseLocale() {
        String tag = Locale.getDefault().getLanguage();
        return tag.equalsIgnoreCase("zh");
    }

    /**
     * Only the code "in" is matched here. A locale whose getLanguage() reports any other code for
     * this language falls through to the English table.
     */
    protected static boolean isIndonesianLocale() {
        String tag = Locale.getDefault().getLanguage();
        return tag.equalsIgnoreCase("in");
    }

    /**
     * Builds and returns a fresh table of messages indexed by error code, in the language picked
     * from the default locale. The language checks run in order Russian, Chinese, Indonesian, and
     * any other language falls back to English. Each branch must fill every index from 0 to 55. A
     * missing slot stays null, and getMessage() would then return null, or throw when a cause is
     * present. Each call allocates a new array, so callers may modify the result without affecting
     * later calls.
     */
    protected String[] getMessages() {

        if (isRussianLocale()) {
            // The size 56 is one past the highest code, PC_ERROR_CANNOT_ACCESS_FORMER_STORAGE =
            // 55. A code of 56 or higher added without raising this size in all four tables throws
            // ArrayIndexOutOfBoundsException at its assignment. getMessage() would also treat it
            // as out of range.
            String[] messages = new String[56];

            messages[PC_ERROR_OK] = "Успешно";
            messages[PC_ERROR_KEY_DATE_EXPIRED] = "Срок действия ключа истёк. Его использование невозможно";
            messages[PC_ERROR_ACTIVATION_CODE_EMPTY] = "Код активации не задан";
            messages[PC_ERROR_NAME_EMPTY] = "Имя не задано";
            messages[PC_ERROR_PASS_EMPTY] = "Пароль пустой";
            messages[PC_ERROR_PASS_INCORRECT] = "Введенный пароль неверный";
            messages[PC_ERROR_KEY_SAVE_FAILED] = "Произошла ошибка при записи в хранилище";
            messages[PC_ERROR_GENERAL] = "Произошла неизвестная ошибка";
            messages[PC_ERROR_NAME_EXISTS] = "Такое имя уже существует";
            // Deprecated codes keep their slots and texts, because the table is indexed by code
            // number and errors carrying these codes can still be created and formatted. The
            // length 6 here, and the count 64 on the next line, appear only in the message texts.
            // Nothing in this class checks either limit.
            messages[PC_ERROR_KEY_PASS_LENGTH_INVALID] = "Минимальная длина пароля - 6 символов";
            messages[PC_ERROR_MAX_RECORDS_COUNT_EXCEEDED] = "Максимальное количество записей - 64";
            messages[PC_ERROR_PCUSER_NOT_FOUND] = "Пользователь не найден";
            messages[PC_ERROR_ACTIVATION_CODE_INCORRECT] = "Код активации неверный";
            messages[PC_ERROR_USER_NOT_READY_TO_SIGN] = "Требуется ввод пароля";
            messages[PC_ERROR_KEYPAIR_EXISTS] = "Ключевая пара уже существует";
            messages[PC_ERROR_OPERATION_NOT_SUPPORTED] = "Операция не поддерживается";
            messages[PC_ERROR_HARDWARE_DECRYPTION] = "Ошибка извлечения ключа из аппаратного хранилища, ключ больше недоступен. Необходимо удалить ключ и внести его заново. Если ошибка будет повторяться, свяжитесь с поставщиком приложения";
            messages[PC_ERROR_PASS_POLICY_MISMATCH] = "Пароль не соответствует требованиям к сложности паролей";
            messages[PC_ERROR_EXT_AUTH_NOT_FOUND] = "Отсутствуют данные для дополнительной аутентификации";
            messages[PC_ERROR_TRANSACTION_DATA_IS_NULL] = "Отсутствуют данные транзакции";
            messages[PC_ERROR_ACTIVATION_REQUIRED] = "Требуется предъявить код активации";
            messages[PC_ERROR_SCORING_INIT_ERROR] = "Ошибка инициализации скоринга";
            messages[PC_ERROR_SCORING_DISABLED] = "Скоринг отключен настройками пользователя";
            messages[PC_ERROR_AUTOSIGN_DISABLED] = "Возможность автоподписи недоступна настройками пользователя или транзакции, либо произошла ошибка скоринга";
            messages[PC_ERROR_SCORING_NOT_INITIALIZED] = "Скоринг не запущен";
            messages[PC_ERROR_SCORING_UNAVAILABLE] = "Скоринг недоступен";
            messages[PC_ERROR_UNKNOWN_SYSTEM_ID] = "Нет ключей, зарегистрированных для данной прикладной системы";
            messages[PC_ERROR_QR_CODE_EXPIRED] = "Время жизни QR-кода истекло";
            messages[PC_ERROR_INVALID_QR] = "Отсканированный QR-код имеет неверный формат";
            messages[PC_ERROR_NO_VALID_TRANSACTION_TO_LOGIN] = "Невозможно выполнить процедуру входа. Возможно, QR-код устарел и больше не может быть использован";
            messages[PC_ERROR_WRONG_USER_TO_LOGIN] = "Выбранный для входа в прикладную систему ключ не зарегистрирован в данной системе";
            messages[PC_ERROR_TRANSACTION_BINARY_DATA_UNAVAILABLE] = "Для данной транзакции нет двоичных данных";
            messages[PC_ERROR_TRANSACTION_BINARY_DATA_IS_REQUIRED] = "Для обработки транзакции необходимо загрузить двоичные данные";
            messages[PC_ERROR_BACKUP_DATA_CORRUPTED] = "Данные для восстановления пользователя повреждены или имеют неверный формат";
            messages[PC_ERROR_REMOTE_UPDATE_DISABLED] = "Удалённое восстановление не доступно для данного пользователя";
            messages[PC_ERROR_ALIEN_TRANSACTION_IN_OPERATION] = "Попытка обработать транзакцию, которая не входит в операцию";
            messages[PC_ERROR_MISS_TRANSACTIONS_TO_PROCESS] = "Не указаны транзакции для обработки";
            messages[PC_ERROR_INVALID_METHOD_USAGE] = "Метод использован неправильно. Перепроверьте параметры вызова метода";
            messages[PC_ERROR_MISSING_CMS_AUTHENTICATED_ATTRIBUTES] = "Транзакция предусматривает подписание с использованием CMS, однако свойство Authenticated Attributes не задано или пустое";
            messages[PC_ERROR_ACCESSING_KEY] = "Не удалось получить доступ к ключевой информации";
            messages[PC_ERROR_FAILED_TO_INIT_CRYPTO_PROVIDER] = "Ошибка инициализации криптопровайдера";
            messages[PC_ERROR_CRYPTO_PROVIDER_NOT_AVAILABLE] = "Использование криптопровайдера недоступно";
            messages[PC_ERROR_CRYPTO_ALGORITHM_NOT_AVAILABLE] = "Указанный алгоритм не поддерживается криптопровайдером";
            messages[PC_ERROR_WORK_WITH_CRYPTO_PROVIDER_INTERRUPTED] = "Взаимодействие с криптопровайдером было прервано";
            messages[PC_ERROR_CANNOT_GENERATE_KEK] = "Не удалось сгенерировать ключ шифрования";
            messages[PC_ERROR_CANNOT_GENERATE_KEY_PAIR] = "Не удалось сгенерировать ключи электронной подписи";
            messages[PC_ERROR_DATA_ENCRYPTION_FAILED] = "Не удалось зашифровать данные";
            messages[PC_ERROR_DATA_DECRYPTION_FAILED] = "Не удалось расшифровать данные";
            messages[PC_ERROR_CALCULATING_HMAC_FAILED] = "Не удалось сгенерировать код подтверждения";
            messages[PC_ERROR_CALCULATING_SIGNATURE_FAILED] = "Не удалось вычислить электронную подпись";
            messages[PC_ERROR_CALCULATING_HASH_FAILED] = "Не удалось вычислить контрольную сумму";
            messages[PC_ERROR_NOT_INVALID_INPUT_FOR_CRYPTOGRAPHY_OPERATION] = "Некорректные данные для выполнения криптографической операции";
            messages[PC_ERROR_SDK_NOT_INITIALIZED] = "Экземпляр PC SDK не проинициализирован или повреждён";
            messages[PC_ERROR_FILE_ACCESS] = "Ошибка доступа к файлу";
            messages[PC_ERROR_CANNOT_OVERRIDE_DEVICE_FINGERPRINT] = "Невозможно изменить отпечаток устройства, так как текущий отпечаток устройства уже используется";
            messages[PC_ERROR_CANNOT_ACCESS_FORMER_STORAGE] = "Не удалось извлечь данные из хранилища предыдущей версии";

            return messages;
        }

        // Reached only when the language is not one of the Russian-table codes, so a language code
        // never selects two tables.
        if (isChineseLocale()) {
            String[] messages = new String[56];

            messages[PC_ERROR_OK] = "成功";
            messages[PC_ERROR_KEY_DATE_EXPIRED] = "密钥的有效期已过无法再使用";
            messages[PC_ERROR_ACTIVATION_CODE_EMPTY] = "激活码为空";
            messages[PC_ERROR_NAME_EMPTY] = "用户名为空";
            messages[PC_ERROR_PASS_EMPTY] = "密码为空";
            messages[PC_ERROR_PASS_INCORRECT] = "密码错误";
            messages[PC_ERROR_KEY_SAVE_FAILED] = "未知原因未保存记录";
            messages[PC_ERROR_GENERAL] = "未知错误";
            messages[PC_ERROR_NAME_EXISTS] = "这样的名字已经存在";
            messages[PC_ERROR_KEY_PASS_LENGTH_INVALID] = "密码最小长度为6个字符";
            messages[PC_ERROR_MAX_RECORDS_COUNT_EXCEEDED] = "密钥最大数为64";
            messages[PC_ERROR_PCUSER_NOT_FOUND] = "用户未找到";
            messages[PC_ERROR_ACTIVATION_CODE_INCORRECT] = "激活码错误";
            messages[PC_ERROR_USER_NOT_READY_TO_SIGN] = "需要密码";
            messages[PC_ERROR_KEYPAIR_EXISTS] = "密钥对已存在";
            messages[PC_ERROR_OPERATION_NOT_SUPPORTED] = "不支持该操作";
            messages[PC_ERROR_HARDWARE_DECRYPTION] = "从硬件存储中提取密钥时出错，密钥不再可用。 取出钥匙并重新插入。 如果错误重复出现，请联系应用程序提供商";
            messages[PC_ERROR_PASS_POLICY_MISMATCH] = "密码不符合密码政策";
            messages[PC_ERROR_EXT_AUTH_NOT_FOUND] = "需要扩展身份验证数据";
            messages[PC_ERROR_TRANSACTION_DATA_IS_NULL] = "交易数据为空";
            messages[PC_ERROR_ACTIVATION_REQUIRED] = "需要激活码";
            messages[PC_ERROR_SCORING_INIT_ERROR] = "评分初始化错误";
            messages[PC_ERROR_SCORING_DISABLED] = "在用户的设置中禁用评分";
            messages[PC_ERROR_AUTOSIGN_DISABLED] = "在用户或交易的设置中禁用自动签名，或者存在评分设置错误";
            messages[PC_ERROR_SCORING_NOT_INITIALIZED] = "评分尚未开始";
            messages[PC_ERROR_SCORING_UNAVAILABLE] = "无法评分";
            messages[PC_ERROR_UNKNOWN_SYSTEM_ID] = "没有任何与给定系统相关的密钥";
            messages[PC_ERROR_QR_CODE_EXPIRED] = "二维码已过期";
            messages[PC_ERROR_INVALID_QR] = "扫描的二维码格式无效";
            messages[PC_ERROR_NO_VALID_TRANSACTION_TO_LOGIN] = "无法进行登录。二维码可能已过期，必须更新";
            messages[PC_ERROR_WRONG_USER_TO_LOGIN] = "选择登录的密钥不属于目标系统";
            messages[PC_ERROR_TRANSACTION_BINARY_DATA_UNAVAILABLE] = "此交易没有二进制数据";
            messages[PC_ERROR_TRANSACTION_BINARY_DATA_IS_REQUIRED] = "处理交易前必须下载二进制数据";
            messages[PC_ERROR_BACKUP_DATA_CORRUPTED] = "备份数据已损坏或以错误格式传递";
            messages[PC_ERROR_REMOTE_UPDATE_DISABLED] = "此用户无法进行远程更新";
            messages[PC_ERROR_ALIEN_TRANSACTION_IN_OPERATION] = "尝试处理不属于操作的交易";
            messages[PC_ERROR_MISS_TRANSACTIONS_TO_PROCESS] = "没有任何交易通过处理";
            messages[PC_ERROR_INVALID_METHOD_USAGE] = "该方法使用不当。 检查方法参数";
            messages[PC_ERROR_MISSING_CMS_AUTHENTICATED_ATTRIBUTES] = "交易应该是用 CMS 签名的，但验证的属性没有设置或为空";
            messages[PC_ERROR_ACCESSING_KEY] = "无法访问密钥";
            messages[PC_ERROR_FAILED_TO_INIT_CRYPTO_PROVIDER] = "加密提供者初始化错误";
            messages[PC_ERROR_CRYPTO_PROVIDER_NOT_AVAILABLE] = "加密货币提供商不可用";
            messages[PC_ERROR_CRYPTO_ALGORITHM_NOT_AVAILABLE] = "加密提供者不支持指定的算法";
            messages[PC_ERROR_WORK_WITH_CRYPTO_PROVIDER_INTERRUPTED] = "与加密提供商的交互被中断";
            messages[PC_ERROR_CANNOT_GENERATE_KEK] = "生成加密密钥失败";
            messages[PC_ERROR_CANNOT_GENERATE_KEY_PAIR] = "生成数字签名密钥失败";
            messages[PC_ERROR_DATA_ENCRYPTION_FAILED] = "加密数据失败";
            messages[PC_ERROR_DATA_DECRYPTION_FAILED] = "解密数据失败";
            messages[PC_ERROR_CALCULATING_HMAC_FAILED] = "生成验证码失败";
            messages[PC_ERROR_CALCULATING_SIGNATURE_FAILED] = "生成签名失败";
            messages[PC_ERROR_CALCULATING_HASH_FAILED] = "生成哈希失败";
            messages[PC_ERROR_NOT_INVALID_INPUT_FOR_CRYPTOGRAPHY_OPERATION] = "为加密操作传递的数据不正确";
            messages[PC_ERROR_SDK_NOT_INITIALIZED] = "PC SDK实例未初始化或损坏";
            messages[PC_ERROR_FILE_ACCESS] = "文件访问错误";
            messages[PC_ERROR_CANNOT_OVERRIDE_DEVICE_FINGERPRINT] = "无法覆盖设备指纹，因为当前指纹正在使用中";
            messages[PC_ERROR_CANNOT_ACCESS_FORMER_STORAGE] = "无法从先前版本存储中检索数据";

            return messages;
        }

        // Same slot layout as the tables above. Any code added to one table must be added to all
        // four, or this language shows a null for it.
        if (isIndonesianLocale()) {
            String[] messages = new String[56];

            messages[PC_ERROR_OK] = "Berhasil";
            messages[PC_ERROR_KEY_DATE_EXPIRED] = "Masa berlaku kunci telah kedaluwarsa sehingga tidak bisa digunakan lagi";
            messages[PC_ERROR_ACTIVATION_CODE_EMPTY] = "Kode aktivasi kosong";
            messages[PC_ERROR_NAME_EMPTY] = "Kolom nama kosong";
            messages[PC_ERROR_PASS_EMPTY] = "Kata sandi kosong";
            messages[PC_ERROR_PASS_INCORRECT] = "Kata sandi salah";
            messages[PC_ERROR_KEY_SAVE_FAILED] = "Catatan tidak tersimpan karena alasan yang tidak diketahui";
            messages[PC_ERROR_GENERAL] = "Kesalahan yang tidak diketahui";
            messages[PC_ERROR_NAME_EXISTS] = "Nama tersebut sudah dipakai";
            messages[PC_ERROR_KEY_PASS_LENGTH_INVALID] = "Kata sandi minimal terdiri dari 6 karakter";
            messages[PC_ERROR_MAX_RECORDS_COUNT_EXCEEDED] = "Jumlah maksimal kunci adalah 64";
            messages[PC_ERROR_PCUSER_NOT_FOUND] = "Pengguna tidak ditemukan";
            messages[PC_ERROR_ACTIVATION_CODE_INCORRECT] = "Kode aktivasi salah";
            messages[PC_ERROR_USER_NOT_READY_TO_SIGN] = "Diperlukan kata sandi";
            messages[PC_ERROR_KEYPAIR_EXISTS] = "Pasangan kunci sudah ada";
            messages[PC_ERROR_OPERATION_NOT_SUPPORTED] = "Pengoperasian tidak didukung";
            messages[PC_ERROR_HARDWARE_DECRYPTION] = "Eror saat ekstraksi kunci dari penyimpanan perangkat keras, kunci tidak tersedia lagi. Hapus kunci dan masukkan lagi. Jika kembali eror, hubungi penyedia aplikasi";
            messages[PC_ERROR_PASS_POLICY_MISMATCH] = "Kata sandi tidak sesuai ketentuan";
            messages[PC_ERROR_EXT_AUTH_NOT_FOUND] = "Butuh data autentikasi tambahan";
            messages[PC_ERROR_TRANSACTION_DATA_IS_NULL] = "Data transaksi kosong";
            messages[PC_ERROR_ACTIVATION_REQUIRED] = "Butuh kode aktivasi";
            messages[PC_ERROR_SCORING_INIT_ERROR] = "Kesalahan inisialisasi skoring";
            messages[PC_ERROR_SCORING_DISABLED] = "Skoring dinonaktifkan dalam setelan pengguna";
            messages[PC_ERROR_AUTOSIGN_DISABLED] = "Tanda tangan otomatis dinonaktifkan di setelan atau transaksi pengguna, atau ada kesalahan pada getScoringSettings";
            messages[PC_ERROR_SCORING_NOT_INITIALIZED] = "Skoring belum dimulai";
            messages[PC_ERROR_SCORING_UNAVAILABLE] = "Skoring tidak tersedia";
            messages[PC_ERROR_UNKNOWN_SYSTEM_ID] = "Tidak ada kunci apa pun yang terkait dengan sistem yang diberikan";
            messages[PC_ERROR_QR_CODE_EXPIRED] = "Kode QR telah kedaluwarsa";
            messages[PC_ERROR_INVALID_QR] = "Format kode QR yang dipindai tidak valid";
            messages[PC_ERROR_NO_VALID_TRANSACTION_TO_LOGIN] = "Tidak dapat melakukan login. Kode QR mungkin telah kedaluwarsa dan harus diperbarui";
            messages[PC_ERROR_WRONG_USER_TO_LOGIN] = "Kunci yang dipilih untuk login, tidak termasuk dalam sistem target";
            messages[PC_ERROR_TRANSACTION_BINARY_DATA_UNAVAILABLE] = "Tidak ada data biner untuk transaksi ini";
            messages[PC_ERROR_TRANSACTION_BINARY_DATA_IS_REQUIRED] = "Data biner harus diunduh sebelum memproses transaksi";
            messages[PC_ERROR_BACKUP_DATA_CORRUPTED] = "Data cadangan telah rusak atau dikirim dalam format yang salah";
            messages[PC_ERROR_REMOTE_UPDATE_DISABLED] = "Pembaruan jarak jauh tidak tersedia untuk pengguna ini";
            messages[PC_ERROR_ALIEN_TRANSACTION_IN_OPERATION] = "Upaya memproses transaksi yang bukan merupakan bagian dari operasi";
            messages[PC_ERROR_MISS_TRANSACTIONS_TO_PROCESS] = "Tidak ada transaksi yang lolos untuk diproses";
            messages[PC_ERROR_INVALID_METHOD_USAGE] = "Metode yang digunakan tidak tepat. Periksa parameter metode";
            messages[PC_ERROR_MISSING_CMS_AUTHENTICATED_ATTRIBUTES] = "Transaksi seharusnya ditandatangani dengan CMS, tetapi atribut yang diautentikasi tidak disetel atau kosong";
            messages[PC_ERROR_ACCESSING_KEY] = "Kunci tidak dapat diakses";
            messages[PC_ERROR_FAILED_TO_INIT_CRYPTO_PROVIDER] = "Kesalahan inisialisasi penyedia kripto";
            messages[PC_ERROR_CRYPTO_PROVIDER_NOT_AVAILABLE] = "Penyedia kripto tidak tersedia";
            messages[PC_ERROR_CRYPTO_ALGORITHM_NOT_AVAILABLE] = "Algoritme yang ditentukan tidak didukung oleh penyedia kripto";
            messages[PC_ERROR_WORK_WITH_CRYPTO_PROVIDER_INTERRUPTED] = "Interaksi dengan penyedia kripto terputus";
            messages[PC_ERROR_CANNOT_GENERATE_KEK] = "Gagal membuat kunci enkripsi";
            messages[PC_ERROR_CANNOT_GENERATE_KEY_PAIR] = "Gagal membuat kunci tanda tangan digital";
            messages[PC_ERROR_DATA_ENCRYPTION_FAILED] = "Gagal mengenkripsi data";
            messages[PC_ERROR_DATA_DECRYPTION_FAILED] = "Gagal mendekripsi data";
            messages[PC_ERROR_CALCULATING_HMAC_FAILED] = "Gagal membuat kode verifikasi";
            messages[PC_ERROR_CALCULATING_SIGNATURE_FAILED] = "Gagal membuat tanda tangan";
            messages[PC_ERROR_CALCULATING_HASH_FAILED] = "Gagal membuat hash";
            messages[PC_ERROR_NOT_INVALID_INPUT_FOR_CRYPTOGRAPHY_OPERATION] = "Data yang salah diteruskan untuk operasi kriptografi";
            messages[PC_ERROR_SDK_NOT_INITIALIZED] = "Contoh PC SDK tidak diinisialisasi atau rusak";
            messages[PC_ERROR_FILE_ACCESS] = "Kesalahan akses file";
            messages[PC_ERROR_CANNOT_OVERRIDE_DEVICE_FINGERPRINT] = "Tidak dapat mengganti sidik jari perangkat, karena sidik jari saat ini sedang digunakan";
            messages[PC_ERROR_CANNOT_ACCESS_FORMER_STORAGE] = "Gagal mengambil data dari penyimpanan versi sebelumnya";

            return messages;
        }

        // Default table for every language not matched above, including when the default locale is
        // the root locale with an empty language.
        String[] messages = new String[56];

        messages[PC_ERROR_OK] = "Success";
        messages[PC_ERROR_KEY_DATE_EXPIRED] = "The validity period of key has expired. It cannot be used any longer";
        messages[PC_ERROR_ACTIVATION_CODE_EMPTY] = "Activation code is empty";
        messages[PC_ERROR_NAME_EMPTY] = "The name is empty";
        messages[PC_ERROR_PASS_EMPTY] = "The password is empty";
        messages[PC_ERROR_PASS_INCORRECT] = "Wrong password";
        messages[PC_ERROR_KEY_SAVE_FAILED] = "The record was not saved by unknown reason";
        messages[PC_ERROR_GENERAL] = "Unknown error";
        messages[PC_ERROR_NAME_EXISTS] = "Such name already exists";
        messages[PC_ERROR_KEY_PASS_LENGTH_INVALID] = "Minimum password length is 6 symbols";
        messages[PC_ERROR_MAX_RECORDS_COUNT_EXCEEDED] = "Maximum number of keys is 64";
        messages[PC_ERROR_PCUSER_NOT_FOUND] = "User not found";
        messages[PC_ERROR_ACTIVATION_CODE_INCORRECT] = "Activation code is wrong";
        messages[PC_ERROR_USER_NOT_READY_TO_SIGN] = "Password is required";
        messages[PC_ERROR_KEYPAIR_EXISTS] = "The key pair already exists";
        messages[PC_ERROR_OPERATION_NOT_SUPPORTED] = "Operation is not supported";
        messages[PC_ERROR_HARDWARE_DECRYPTION] = "Error in key extraction from the hardware storage, the key is not available anymore. Remove the key and insert it again. If the error repeats, contact the application provider";
        messages[PC_ERROR_PASS_POLICY_MISMATCH] = "Password does not meet passwords policy";
        messages[PC_ERROR_EXT_AUTH_NOT_FOUND] = "Extended authentication data required";
        messages[PC_ERROR_TRANSACTION_DATA_IS_NULL] = "Transaction data is empty";
        messages[PC_ERROR_ACTIVATION_REQUIRED] = "Activation code required";
        messages[PC_ERROR_SCORING_INIT_ERROR] = "Scoring initialization error";
        messages[PC_ERROR_SCORING_DISABLED] = "Scoring disabled in user's settings";
        messages[PC_ERROR_AUTOSIGN_DISABLED] = "Autosign disabled in user's or transaction's settings, or there is getScoringSettings error";
        messages[PC_ERROR_SCORING_NOT_INITIALIZED] = "Scoring has not been started";
        messages[PC_ERROR_SCORING_UNAVAILABLE] = "Scoring unavailable";
        messages[PC_ERROR_UNKNOWN_SYSTEM_ID] = "There is no any key related to given system";
        messages[PC_ERROR_QR_CODE_EXPIRED] = "QR-code has already expired";
        messages[PC_ERROR_INVALID_QR] = "Scanned QR-code has invalid format";
        messages[PC_ERROR_NO_VALID_TRANSACTION_TO_LOGIN] = "Can't perform logging in. The QR-code has probably expired and must be renewed";
        messages[PC_ERROR_WRONG_USER_TO_LOGIN] = "The key selected to log in does not belong to the target system";
        messages[PC_ERROR_TRANSACTION_BINARY_DATA_UNAVAILABLE] = "There is no binary data for this transaction";
        messages[PC_ERROR_TRANSACTION_BINARY_DATA_IS_REQUIRED] = "Binary data must be downloaded before processing transaction";
        messages[PC_ERROR_BACKUP_DATA_CORRUPTED] = "Backup data has been corrupted or passed in incorrect format";
        messages[PC_ERROR_REMOTE_UPDATE_DISABLED] = "The remote update is not available for this user";
        messages[PC_ERROR_ALIEN_TRANSACTION_IN_OPERATION] = "An attempt to process the transaction which does not belong to the operation";
        messages[PC_ERROR_MISS_TRANSACTIONS_TO_PROCESS] = "No any transactions passed to be processed";
        messages[PC_ERROR_INVALID_METHOD_USAGE] = "The method is used inappropriately. Check the method params";
        messages[PC_ERROR_MISSING_CMS_AUTHENTICATED_ATTRIBUTES] = "The transaction is supposed to be signed with CMS, but authenticated attributes are not set or empty";
        messages[PC_ERROR_ACCESSING_KEY] = "The key could not be accessed";
        messages[PC_ERROR_FAILED_TO_INIT_CRYPTO_PROVIDER] = "Crypto provider initialization error";
        messages[PC_ERROR_CRYPTO_PROVIDER_NOT_AVAILABLE] = "Crypto provider not available";
        messages[PC_ERROR_CRYPTO_ALGORITHM_NOT_AVAILABLE] = "The specified algorithm is not supported by the crypto provider";
        messages[PC_ERROR_WORK_WITH_CRYPTO_PROVIDER_INTERRUPTED] = "Interaction with the crypto provider was interrupted";
        messages[PC_ERROR_CANNOT_GENERATE_KEK] = "Failed to generate encryption key";
        messages[PC_ERROR_CANNOT_GENERATE_KEY_PAIR] = "Failed to generate digital signature keys";
        messages[PC_ERROR_DATA_ENCRYPTION_FAILED] = "Failed to encrypt data";
        messages[PC_ERROR_DATA_DECRYPTION_FAILED] = "Failed to decrypt data";
        messages[PC_ERROR_CALCULATING_HMAC_FAILED] = "Failed to generate verification code";
        messages[PC_ERROR_CALCULATING_SIGNATURE_FAILED] = "Failed to generate signature";
        messages[PC_ERROR_CALCULATING_HASH_FAILED] = "Failed to generate hash";
        messages[PC_ERROR_NOT_INVALID_INPUT_FOR_CRYPTOGRAPHY_OPERATION] = "Incorrect data passed for a cryptographic operation";
        messages[PC_ERROR_SDK_NOT_INITIALIZED] = "The instance of PC SDK is not initialized or corrupted";
        messages[PC_ERROR_FILE_ACCESS] = "File access error";
        messages[PC_ERROR_CANNOT_OVERRIDE_DEVICE_FINGERPRINT] = "Cannot override the device fingerprint, because the current fingerprint is in use";
        messages[PC_ERROR_CANNOT_ACCESS_FORMER_STORAGE] = "Failed to extract data from the former storage";

        return messages;
    }

    /**
     * Combines the localized text for the code with details of the cause, joined by ": ". For
     * example, with an English default locale, code 5 and a cause new IOException() that has no
     * message, the result is "Wrong password: IOException". A code outside 0..55 has no text of
     * its own, so the result is just the cause details, or "" when there is no cause. The result
     * is never null as long as every table slot is filled.
     */
    @Override
    public String getMessage() {
        // Starts empty rather than null, so that an out-of-range code still lets the isEmpty()
        // check below run and the cause details stand alone.
        String message = "";

        // Guards against codes outside the table, for example negative values or numbers above 55,
        // which would otherwise throw ArrayIndexOutOfBoundsException. The table is built twice
        // here, once for the length and once for the lookup, and the locale is read each time.
        if (type >= 0 && type < getMessages().length) {
            message = getMessages()[type];
        }

        // Prefers the cause's own message. When that is null, the simple class name is used
        // instead, so a cause never contributes an empty or "null" suffix. No cause gives null
        // here, and then nothing is appended.
        String errorDetails = this.cause == null ? null : (this.cause.getMessage() == null ? this.cause.getClass().getSimpleName() : this.cause.getMessage());

        if (errorDetails != null) {
            // Avoids a leading ": " when the code had no text, for instance when the code is out
            // of range.
            if (message.isEmpty()) {
                message = errorDetails;
            } else {
                message = message + ": " + errorDetails;
            }
        }

        return message;
    }

    /**
     * The message part goes through getMessage(), so its language follows the default locale at
     * the time toString() is called. It also includes the cause details when a cause is present.
     */
    @NonNull
    @Override
    public String toString() {
        // Shows the error type together with its message
        return "PCError{" +
                "type=" + this.type +
                "; message=" + this.getMessage() +
                '}';
    }
}

package tech.brisavik.sdk.v5.utils;

import androidx.annotation.NonNull;

/**
 * Интерфейс колбэка для получения кода активации
 */
public interface PCGetActivationCodeCallback extends PCTaskCallback {
    /**
     * @param aCode Код активации
     */
    void success(@NonNull String aCode);

    /**
     * @param aError {@link PCAbstractError}
     */
    void error(@NonNull PCAbstractError aError);
}

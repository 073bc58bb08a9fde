/*
 * Abstract contract for encoding and decoding bytes with a key in the AndroidKeyStore provider,
 * which subclasses implement.
 */
package tech.brisavik.sdk.v5;

import java.util.concurrent.Semaphore;

abstract class CryptoStore {
  /**
   * Utilities.isLegacy() picks the alias, so legacy and current setups use different keys.
   */
  final static String KEY_ALIAS = Utilities.isLegacy() ? "PayControlHWKey" : "PCSDKHWKey";

  final static String KEY_STORE = "AndroidKeyStore";

  /**
   * This is static, so all subclasses share one fair single permit and holders take turns in
   * request order.
   */
  protected static Semaphore cipherSemaphore = new Semaphore(1, true);

  protected abstract byte[] encode(byte[] decodedText);

  protected abstract byte[] decode(byte[] encodedText);

  protected abstract boolean prepare();

  protected abstract boolean deleteInvalidKey();
}

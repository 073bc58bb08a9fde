/*
 * Two-method callback: success() carries no data, while error() receives a PCError.
 */
package tech.brisavik.sdk.v5.utils;

public interface PCCallback {
  void success();
  void error(PCError error);
}

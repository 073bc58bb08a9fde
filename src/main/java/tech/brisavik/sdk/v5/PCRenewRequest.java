/*
 * Plain holder filled through its setters by PCRegularKeysProcessor.renew with the transaction's
 * HMAC and signature and a hex activation code. When a key is replaced, it also holds the new key
 * pair, its alias and a hex signature over the new public key.
 */
package tech.brisavik.sdk.v5;

/**
 * An entity which is required to send to the server to renew keypair
 */
public class PCRenewRequest {
  protected String hmac;
  protected String signature;
  protected String activationCode;
  protected byte[] newPublicKey;
  /**
   * Stored alongside the new public key as generated, without further encryption in this class.
   */
  protected byte[] newPrivateKey;
  protected String newKeyAlias;
  protected String newPublicKeySignature;

  public void setHmac(String hmac) {
    this.hmac = hmac;
  }

  public void setSignature(String signature) {
    this.signature = signature;
  }

  public void setActivationCode(String activationCode) {
    this.activationCode = activationCode;
  }

  public void setNewPublicKey(byte[] newPublicKey) {
    this.newPublicKey = newPublicKey;
  }

  public void setNewPrivateKey(byte[] newPrivateKey) {
    this.newPrivateKey = newPrivateKey;
  }

  public void setNewKeyAlias(String newKeyAlias) {
    this.newKeyAlias = newKeyAlias;
  }

  public void setNewPublicKeySignature(String publicKeySignature) {
    this.newPublicKeySignature = publicKeySignature;
  }
}

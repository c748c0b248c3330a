package com.velledex.utilities;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

/**
 * Wrap HMAC functionality so that we have a single API but can use
 * different implementations depending on Platform (Android, iOS, ...).
 */
public interface MessageAuthenticationCodeWrapperAPI {
  /**
   * Must be called before update or doFinal.
   */
  void init(Key key) throws InvalidKeyException, NoSuchAlgorithmException;

  void update(byte[] input);

  byte[] doFinal();

  byte[] doFinal(byte[] data);

  void reset();

  class Key {
    final byte[] key;
    final String algorithm;

    public Key(byte[] key, String algorithm) {
      // The array is stored as given, not copied, and getKey returns that same array, so later
      // changes to it alter the key.
      this.key = key;
      this.algorithm = algorithm;
    }

    public byte[] getKey() {
      return key;
    }

    public String getAlgorithm() {
      return algorithm;
    }
  }

  interface MacWrapperFactoryAPI {
    /**
     * Returns a MAC wrapper implementation
     */
    MessageAuthenticationCodeWrapperAPI getMacWrapper();
  }
}

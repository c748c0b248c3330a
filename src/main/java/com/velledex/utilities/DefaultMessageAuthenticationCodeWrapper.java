/*
 * Computes message authentication codes by delegating to a standard javax.crypto.Mac, built from
 * the algorithm name and key bytes of a Key; init must come first, since every other method throws
 * IllegalStateException until a Mac exists.
 */
package com.velledex.utilities;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is the default implementation of the MessageAuthenticationCode.  It
 * just passes the implementation on to the standard Java version.
 *
 */
public class DefaultMessageAuthenticationCodeWrapper implements MessageAuthenticationCodeWrapperAPI {

    private Mac mac;

    @Override
    public void init(Key hmacKey) throws InvalidKeyException, NoSuchAlgorithmException {
        // The same algorithm name selects the Mac and labels the SecretKeySpec, so key and Mac
        // agree.
        this.mac = Mac.getInstance(hmacKey.getAlgorithm());
        SecretKeySpec secretKeySpec = new SecretKeySpec(hmacKey.getKey(), hmacKey.getAlgorithm());
        this.mac.init(secretKeySpec);
    }

    @Override
    public byte[] doFinal() {
        ensureInit();
        // Mac.doFinal resets the Mac afterwards, so the same key can be reused.
        return this.mac.doFinal();
    }

    @Override
    public byte[] doFinal(byte[] bytes) {
        ensureInit();
        return this.mac.doFinal(bytes);
    }

    @Override
    public void update(byte[] bytes) {
        ensureInit();
        this.mac.update(bytes);
    }

    @Override
    public void reset() {
        ensureInit();
        this.mac.reset();
    }

    private void ensureInit() {
        if (this.mac == null) {
            throw new IllegalStateException("Must call init() before using");
        }
    }
}

/*
 * Encrypts and decrypts byte arrays with one AES key held in static state. Base64 and String
 * wrappers layer encoding on top. Every path funnels through apply, which wraps any cipher failure
 * in CryptoException.
 */
package com.philips.tasy.agent.commons.security;

import java.nio.charset.Charset;
import java.security.Key;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptological facility.
 *
 */
public final class Crypto {

    private static final String ALGORITHM = "AES";
    private static final String PLAIN_KEY = "REPLACE_WITH_KEY";
    /**
     * The key bytes come from the platform default charset, so the key depends on that encoding.
     * Their length must be a valid AES size, or init fails inside apply.
     */
    private static final Key SECRET_KEY = new SecretKeySpec(PLAIN_KEY.getBytes(Charset.defaultCharset()), ALGORITHM);

    private Crypto() {
        throw new UnsupportedOperationException();
    }

    public static byte[] encrypt(final byte[] input) throws CryptoException {
        return apply(Cipher.ENCRYPT_MODE, input);
    }

    public static byte[] encryptedBase64(final byte[] input) throws CryptoException {
        // The ciphertext is produced first and then Base64-encoded, which makes it safe to carry
        // as text.
        return Base64.getEncoder().encode(encrypt(input));
    }

    public static String encryptedBase64String(final String input, final Charset charset) throws CryptoException {
        // The same charset encodes the plaintext and decodes the Base64 bytes back into a String.
        return new String(encryptedBase64(input.getBytes(charset)), charset);
    }

    public static byte[] decrypt(final byte[] input) throws CryptoException {
        return apply(Cipher.DECRYPT_MODE, input);
    }

    public static byte[] decryptBase64(final byte[] input) throws CryptoException {
        // Malformed Base64 makes the decoder throw IllegalArgumentException here, before apply, so
        // it is not wrapped in CryptoException.
        return decrypt(Base64.getDecoder().decode(input));
    }

    public static String decryptBase64String(final String input, final Charset charset) throws CryptoException {
        return new String(decryptBase64(input.getBytes(charset)), charset);
    }

    private static byte[] apply(final int cipherMode, final byte[] input) throws CryptoException {
        try {
            // A new Cipher is created on every call because Cipher instances are not thread-safe,
            // while these static methods can run concurrently.
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(cipherMode, SECRET_KEY);
            return cipher.doFinal(input);
        } catch (Exception ex) {
            throw new CryptoException(ex);
        }
    }
}

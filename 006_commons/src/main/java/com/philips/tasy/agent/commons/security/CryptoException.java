package com.philips.tasy.agent.commons.security;

/**
 * Thrown to indicate that a cryptological exception has occurred.
 *
 */
public class CryptoException extends Exception {

    /**
     * The cause is kept as-is, so callers can inspect the underlying cipher failure.
     */
    public CryptoException(final Throwable cause) {
        super(cause);
    }
}

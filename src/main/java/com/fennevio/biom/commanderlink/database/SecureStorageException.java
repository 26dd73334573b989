package com.fennevio.biom.commanderlink.database;

/**
 * Checked exception for secure storage failures. type gives the category, and cause holds the
 * original, possibly null.
 */
public class SecureStorageException extends Exception {

    /**
     * The kind of failure this exception stands for.
     */
    public final ExceptionType type;

    public SecureStorageException(final String message, final Throwable cause, final
    ExceptionType type) {
        super(message, cause);

        this.type = type;
    }

    /**
     * Possible types of exceptions to be thrown by the secure storage code.
     */
    public enum ExceptionType {
        KEYSTORE_EXCEPTION,
        CRYPTO_EXCEPTION,
        KEYSTORE_NOT_SUPPORTED_EXCEPTION,
        INTERNAL_LIBRARY_EXCEPTION
    }
}

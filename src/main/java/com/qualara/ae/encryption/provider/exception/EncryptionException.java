package com.qualara.ae.encryption.provider.exception;

import java.security.GeneralSecurityException;

/**
 * An encrypted setting that cannot be decrypted (a wrong master secret, a damaged value).
 */
public class EncryptionException extends GeneralSecurityException {
    private static final long serialVersionUID = 1L;

    public EncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}

package com.qualara.ae.encryption.provider;

import com.qualara.ae.encryption.provider.exception.EncryptionException;
import com.qualara.utilities.config.Config;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted passwords in the engine's settings (e.g. hdfs.password). An encrypted value reads
 * "{aes}" followed by Base64 of salt (16 bytes), IV (12 bytes) and the AES-256/GCM cipher text;
 * the key is derived (PBKDF2, HMAC-SHA256) from the master secret in the engine setting
 * encryption.master.secret (or the environment variable QUALARA_MASTER_SECRET).
 */
public final class EncryptKeystorePassword {

    /** Prefix of an encrypted value. */
    public static final String PREFIX = "{aes}"; //$NON-NLS-1$

    /** Engine setting holding the master secret. */
    public static final String MASTER_SECRET = "encryption.master.secret"; //$NON-NLS-1$

    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final int ITERATIONS = 65536;
    private static final int KEY_BITS = 256;

    private EncryptKeystorePassword() {
    }

    /**
     * @return the plain text of an encrypted value, or null when the value is not encrypted (has
     *         no "{aes}" prefix)
     * @throws EncryptionException when the value cannot be decrypted (wrong secret, damaged
     *         value)
     * @throws UnsupportedEncodingException never: the plain text is UTF-8, which every JVM has
     * @throws IllegalStateException when no master secret is set
     */
    public static String decryptKeystorePassword(String value) throws UnsupportedEncodingException, EncryptionException {
        try {
            return decrypt(value);
        } catch (GeneralSecurityException e) {
            throw new EncryptionException(e.getMessage(), e);
        }
    }

    private static String decrypt(String value) throws GeneralSecurityException {
        if (value == null || !value.startsWith(PREFIX)) {
            return null;
        }
        byte[] all;
        try {
            all = Base64.getDecoder().decode(value.substring(PREFIX.length()).trim());
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("Encrypted value is not Base64: " + e.getMessage(), e); //$NON-NLS-1$
        }
        if (all.length <= SALT_LENGTH + IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted value is too short"); //$NON-NLS-1$
        }
        ByteBuffer buffer = ByteBuffer.wrap(all);
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        byte[] cipherText = new byte[all.length - SALT_LENGTH - IV_LENGTH];
        buffer.get(salt).get(iv).get(cipherText);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); //$NON-NLS-1$
        cipher.init(Cipher.DECRYPT_MODE, key(salt), new GCMParameterSpec(TAG_BITS, iv));
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }

    /**
     * @return the value to put into the settings for a plain password: "{aes}..." (a new random
     *         salt and IV each time)
     * @throws IllegalStateException when no master secret is set
     */
    public static String encryptKeystorePassword(String plainText) throws GeneralSecurityException {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(salt);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding"); //$NON-NLS-1$
        cipher.init(Cipher.ENCRYPT_MODE, key(salt), new GCMParameterSpec(TAG_BITS, iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        ByteBuffer all = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + cipherText.length);
        all.put(salt).put(iv).put(cipherText);
        return PREFIX + Base64.getEncoder().encodeToString(all.array());
    }

    private static SecretKeySpec key(byte[] salt) throws GeneralSecurityException {
        String secret = Config.getString(MASTER_SECRET);
        if (secret == null || secret.isEmpty()) {
            secret = System.getenv("QUALARA_MASTER_SECRET"); //$NON-NLS-1$
        }
        if (secret == null || secret.isEmpty()) {
            throw new IllegalStateException("No master secret: set " + MASTER_SECRET); //$NON-NLS-1$
        }
        PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, ITERATIONS, KEY_BITS);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(); //$NON-NLS-1$
        return new SecretKeySpec(key, "AES"); //$NON-NLS-1$
    }
}

/*
 * Turns PEM text into an RSA public key: strips the BEGIN and END lines and all whitespace,
 * Base64-decodes the rest and reads it as an X.509 key spec.
 */
package com.qualara.ac.output.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Reads RSA public keys written in PEM ("-----BEGIN PUBLIC KEY-----" ...).
 */
public class KeyUtils {

	private KeyUtils() {
	}

	public static PublicKey readPublicKeyPEMString(String pem) throws GeneralSecurityException {
		// Line breaks must be removed, because the basic Base64 decoder rejects them.
		String base64 = pem.replaceAll("-----(BEGIN|END) PUBLIC KEY-----", "").replaceAll("\\s", "");
		byte[] der = Base64.getDecoder().decode(base64);
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
	}

	/**
	 * The key in the PEM file at path.
	 */
	public static PublicKey readPublicKeyPEM(String path) throws IOException, GeneralSecurityException {
		// Reads the whole file as ASCII, then parses it as PEM text.
		return readPublicKeyPEMString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII));
	}
}

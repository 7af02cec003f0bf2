/*
 * Verifies signed JWT access tokens against an RSA public key read from a PEM string, a PEM source
 * or an X.509 certificate file, or with no key in trust-all mode. Each verify call builds a new
 * verifier, chooses the algorithm from the token's own header and allows an hour of clock leeway.
 * verifyJWTToken wraps every failure in JWTCertificationException, and expired tokens get their
 * own message.
 */
package com.qualara.ac.output.util;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.SignatureGenerationException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.io.FileInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

public class JWTValidator {

	/**
	 * Leeway in seconds, here one hour, applied to the time-based claims.
	 */
	private static final long JWT_LEEWAY = 3600l;
	/**
	 * Both fields stay null in trust-all mode. getAlgorithm(String) treats a null algorithm as the
	 * signal to take the accept-any-signature path.
	 */
	private Algorithm algorithm;
	private PublicKey publicKey;

	public DecodedJWT verifyJWTToken(String jwtToken) throws JWTCertificationException {
		try {
			DecodedJWT decodedJwt = verify(jwtToken);
			return decodedJwt;
		} catch (TokenExpiredException e) {
			throw new JWTCertificationException("Access token has expired", e);
		} catch (Exception e) {
			throw new JWTCertificationException("Verification of access token has failed", e);
		}
	}

	public static JWTValidator fromPublicKeyPEMString(String keyPEMStr) throws JWTCertificationException {
		return new JWTValidator(readPublicKeyFromPEMString(keyPEMStr));
	}

	public static PublicKey readPublicKeyFromPEMString(String keyPEMStr) throws JWTCertificationException {
		try {
			return KeyUtils.readPublicKeyPEMString(keyPEMStr);
		} catch (Exception e) {
			throw new JWTCertificationException("Failed to obtain public key from pem string" + keyPEMStr, e);
		}
	}

	public static JWTValidator fromCertFile(String certFile) throws JWTCertificationException {
		return new JWTValidator(readPublicKeyFromCertificateFile(certFile));
	}

	public static JWTValidator fromPublicKeyPEM(String publicKeyPEM) throws JWTCertificationException {
		return new JWTValidator(readPublicKeyFromPEM(publicKeyPEM));
	}

	public static JWTValidator trustAllIssuer() throws JWTCertificationException {
		return new JWTValidator();
	}

	protected JWTValidator() throws JWTCertificationException {
	}

	protected JWTValidator(PublicKey key) {
		this.algorithm = getAlgorithm(key);
		this.publicKey = key;
	}

	/**
	 * Unlike verifyJWTToken, this throws the library's unchecked exceptions directly.
	 */
	public DecodedJWT verify(String accessToken) {
		JWTVerifier verifier = JWT.require(getAlgorithm(accessToken)).acceptLeeway(JWT_LEEWAY).build();
		DecodedJWT decodedJwt = verifier.verify(accessToken);
		return decodedJwt;
	}

	protected Algorithm getAlgorithm(String accessToken) {
		// With a key, a header naming RS384 or RS512 switches the hash used with the same key. Any
		// other header, including RS256, uses the algorithm chosen at construction.
		if (algorithm != null) {
			String tokenAlgorithm = JWT.decode(accessToken).getAlgorithm();
			if ("RS384".equals(tokenAlgorithm)) {
				return Algorithm.RSA384((RSAPublicKey) publicKey);
			}
			if ("RS512".equals(tokenAlgorithm)) {
				return Algorithm.RSA512((RSAPublicKey) publicKey);
			}
			return algorithm;
		}
		DecodedJWT jwt = JWT.decode(accessToken);
		// Without a key, the algorithm takes its name from the token's own header, so the
		// verifier's algorithm-name check matches and the signature check does nothing. Expiry and
		// other claim checks still apply.
		return new TrustAllSignatureAlgorithm(jwt.getAlgorithm(), "dummy algorithm trust all signature");
	}

	private static PublicKey readPublicKeyFromCertificateFile(String certFile) throws JWTCertificationException {
		try {

			CertificateFactory fact = CertificateFactory.getInstance("X.509");
			try (FileInputStream is = new FileInputStream(certFile)) {
				X509Certificate cer = (X509Certificate) fact.generateCertificate(is);
				PublicKey key = cer.getPublicKey();
				return key;
			}

		} catch (Exception e) {
			throw new JWTCertificationException("Failed to obtain certificate from file " + certFile, e);
		}
	}

	private static PublicKey readPublicKeyFromPEM(String publicKeyPEM) throws JWTCertificationException {
		try {
			return KeyUtils.readPublicKeyPEM(publicKeyPEM);

		} catch (Exception e) {
			throw new JWTCertificationException("Failed to obtain public key from file " + publicKeyPEM, e);
		}
	}

	protected static Algorithm getAlgorithm(PublicKey key) {
		// Java RSA keys report the key type, typically "RSA", rather than a JWS name, so they land
		// on the default RS256. A key that is not RSA fails at the cast.
		String algorithmName = key.getAlgorithm();
		Algorithm algorithm = null;
		switch (algorithmName) {
		case "RS256":
			algorithm = Algorithm.RSA256((RSAPublicKey) key);
			break;
		case "RS384":
			algorithm = Algorithm.RSA384((RSAPublicKey) key);
			break;
		case "RS512":
			algorithm = Algorithm.RSA512((RSAPublicKey) key);
			break;
		default:
			algorithm = Algorithm.RSA256((RSAPublicKey) key);
			break;
		}
		return algorithm;
	}

	static class TrustAllSignatureAlgorithm extends Algorithm {

		TrustAllSignatureAlgorithm(String name, String description) {
			super(name, description);
		}

		/**
		 * Accepts every signature by doing nothing.
		 */
		@Override
		public void verify(DecodedJWT jwt) throws SignatureVerificationException {
		}

		@Override
		public byte[] sign(byte[] contentBytes) throws SignatureGenerationException {
			return new byte[0];
		}

	}

}

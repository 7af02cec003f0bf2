/*
 * Builds one 2048-bit RSA key pair for the class and gives its public half to JWTValidator as PEM
 * text. Each token is signed with the private half through the auth0 JWT library. The tests check
 * three cases: a valid token yields its subject, a token whose payload was swapped but whose
 * signature was kept is refused, and an expired token is refused with its own message. The keys
 * and the validator are static state filled in @BeforeAll, so token() and every test rely on
 * keys() having run first.
 */
package com.qualara.ac.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.qualara.ac.output.util.JWTCertificationException;
import com.qualara.ac.output.util.JWTValidator;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * JWTValidator checks tokens against the public key it is given in PEM.
 */
class JWTValidatorTest {
    /**
     * Holds both halves of the pair: token() signs with both of them, and the validator knows only
     * the public one.
     */
    static KeyPair keys;
    static JWTValidator validator;

    @BeforeAll
    static void keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        // getEncoded gives the X.509 form of the public key, and the MIME encoder breaks the
        // Base64 into lines, as a PEM body usually is.
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        validator = JWTValidator.fromPublicKeyPEMString(pem);
    }

    /**
     * Every token carries the subject "analyst" and the given expiry, and is signed with RS256
     * using the pair from keys().
     */
    static String token(Date expiry) {
        return JWT.create().withSubject("analyst").withExpiresAt(expiry)
                .sign(Algorithm.RSA256((RSAPublicKey) keys.getPublic(), (RSAPrivateKey) keys.getPrivate()));
    }

    @Test
    void acceptsItsOwnSignedTokenAndRefusesATamperedOne() throws Exception {
        // 600,000 ms puts the expiry ten minutes ahead, so the token is still valid when it is
        // checked.
        String token = token(new Date(System.currentTimeMillis() + 600_000));
        assertEquals("analyst", validator.verifyJWTToken(token).getSubject());
        String[] parts = token.split("\\.");
        // Only the middle, payload segment is replaced, with unpadded base64url as JWT segments
        // use, so the header and the signature stay those of the "analyst" token and no longer
        // match the payload.
        String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"sub\":\"admin\"}".getBytes("UTF-8")) + "." + parts[2];
        JWTCertificationException e = assertThrows(JWTCertificationException.class, () -> validator.verifyJWTToken(forged));
        // A bad signature and an expiry are told apart by their messages, as the next test shows.
        assertEquals("Verification of access token has failed", e.getMessage());
    }

    @Test
    void tokenExpiredBeyondTheLeewayIsRefusedAsExpired() {
        // one hour of leeway: expired two hours ago fails, expired ten minutes ago passes
        JWTCertificationException e = assertThrows(JWTCertificationException.class,
                () -> validator.verifyJWTToken(token(new Date(System.currentTimeMillis() - 7_200_000))));
        // 7,200,000 ms is two hours past.
        assertEquals("Access token has expired", e.getMessage());
    }
}

// Signs a token with a new RSA key and checks it, then a tampered copy, with JWTValidator.
import com.auth0.jwt.JWT
import com.auth0.jwt.algorithms.Algorithm
import com.qualara.ac.output.util.JWTValidator
import java.security.*
import java.security.interfaces.*
KeyPairGenerator g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048); KeyPair keys = g.generateKeyPair()
String pem = "-----BEGIN PUBLIC KEY-----\n" + java.util.Base64.getMimeEncoder().encodeToString(keys.getPublic().getEncoded()) + "\n-----END PUBLIC KEY-----"
String token = JWT.create().withSubject("analyst").withExpiresAt(new java.util.Date(System.currentTimeMillis() + 600000)).sign(Algorithm.RSA256((RSAPublicKey) keys.getPublic(), (RSAPrivateKey) keys.getPrivate()))
JWTValidator validator = JWTValidator.fromPublicKeyPEMString(pem)
System.out.println("accepted: " + validator.verifyJWTToken(token).getSubject())
String[] p = token.split("\\.")
String tampered = p[0] + "." + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString("{\"sub\":\"admin\"}".getBytes()) + "." + p[2]
try { validator.verifyJWTToken(tampered); } catch (Exception e) { System.out.println("refused: " + e.getMessage()); }
/exit

/*
 * Checked exception that carries a message and the underlying cause of a JWT or key failure.
 */
package com.qualara.ac.output.util;

public class JWTCertificationException extends Exception {
	private static final long serialVersionUID = 3571378027333326536L;

	public JWTCertificationException(String message, Exception e) {
		super(message, e);
	}

}

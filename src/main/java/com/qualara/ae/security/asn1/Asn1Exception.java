package com.qualara.ae.security.asn1;

/**
 * A byte sequence that is not the DER encoding the reader expected (a wrong tag, a length past
 * the end of the data).
 */
public class Asn1Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public Asn1Exception(String message) {
        super(message);
    }
}

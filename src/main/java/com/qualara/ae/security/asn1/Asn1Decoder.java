package com.qualara.ae.security.asn1;

/**
 * Opens DER-encoded constructed values (sequences, application-tagged values) for reading their
 * elements with {@link Asn1}.
 */
public final class Asn1Decoder {

    private Asn1Decoder() {
    }

    /**
     * Reads the constructed value at the start of the data whose tag has the class and number
     * given (e.g. 0x40, 0 for [APPLICATION 0], the GSS-API initial context token) and returns a
     * reader over its elements.
     *
     * @param tagClass 0x00 universal, 0x40 application, 0x80 context-specific, 0xC0 private
     */
    public static Asn1 readImplicitSequence(byte[] data, int tagClass, int tagNumber) throws Asn1Exception {
        if (data == null) {
            throw new Asn1Exception("No data"); //$NON-NLS-1$
        }
        return new Asn1(data, 0, data.length).enter(tagClass, tagNumber);
    }

    /**
     * Reads the SEQUENCE at the start of the data and returns a reader over its elements.
     */
    public static Asn1 readSequence(byte[] data) throws Asn1Exception {
        return readImplicitSequence(data, 0x00, Asn1.SEQUENCE);
    }
}

package com.qualara.ae.security.asn1;

import java.util.Arrays;

/**
 * Reads the elements of one DER-encoded constructed value in order. Each get method reads the
 * next element and moves past it; tagged getters take the context-specific tag number of an
 * explicitly tagged element ([n] followed by the value).
 */
public class Asn1 {
    static final int SEQUENCE = 0x10;
    private static final int OCTET_STRING = 0x04;
    private static final int OID = 0x06;
    private static final int CONTEXT = 0x80;

    private final byte[] data;
    private final int end;
    private int pos;

    Asn1(byte[] data, int start, int end) {
        this.data = data;
        this.pos = start;
        this.end = end;
    }

    /**
     * @return true while elements are left
     */
    public boolean hasNext() {
        return pos < end;
    }

    /**
     * Reads the next element, an OBJECT IDENTIFIER, in dotted form (e.g. "1.2.840.113554.1.2.2").
     */
    public String getOid() throws Asn1Exception {
        Element e = next();
        if (e.tagClass != 0 || e.number != OID || e.length == 0) {
            throw new Asn1Exception("Expected an object identifier at byte " + e.start); //$NON-NLS-1$
        }
        StringBuilder oid = new StringBuilder();
        long value = 0;
        boolean first = true;
        for (int i = e.contentStart; i < e.contentStart + e.length; i++) {
            value = (value << 7) | (data[i] & 0x7F);
            if ((data[i] & 0x80) == 0) {
                if (first) {
                    long top = Math.min(value / 40, 2);
                    oid.append(top).append('.').append(value - top * 40);
                    first = false;
                } else {
                    oid.append('.').append(value);
                }
                value = 0;
            }
        }
        return oid.toString();
    }

    /**
     * Reads the next element, [tagNumber] holding a SEQUENCE, and returns a reader over the
     * sequence's elements.
     */
    public Asn1 getSequence(int tagNumber) throws Asn1Exception {
        return enter(CONTEXT, tagNumber).enter(0, SEQUENCE);
    }

    /**
     * Tells whether the next element has the tag class and number given. Tagged elements of a
     * sequence come in the order of their numbers and may be left out, so elements of the same
     * class with a lower number are skipped on the way.
     */
    public boolean nextTag(int tagClass, int tagNumber) throws Asn1Exception {
        while (hasNext()) {
            int mark = pos;
            Element e = next();
            if (e.tagClass == tagClass && e.number == tagNumber) {
                pos = mark;
                return true;
            }
            if (e.tagClass != tagClass || e.number > tagNumber) {
                pos = mark;
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the next element, [tagNumber], and returns the DER encoding of the value inside it.
     */
    public byte[] getDEREncoding(int tagNumber) throws Asn1Exception {
        Asn1 tagged = enter(CONTEXT, tagNumber);
        return Arrays.copyOfRange(data, tagged.pos, tagged.end);
    }

    /**
     * Reads the next element, [tagNumber] holding an OCTET STRING, and returns the octets.
     */
    public byte[] getOctetString(int tagNumber) throws Asn1Exception {
        Asn1 tagged = enter(CONTEXT, tagNumber);
        Element e = tagged.next();
        if (e.tagClass != 0 || e.number != OCTET_STRING) {
            throw new Asn1Exception("Expected an octet string at byte " + e.start); //$NON-NLS-1$
        }
        return Arrays.copyOfRange(data, e.contentStart, e.contentStart + e.length);
    }

    /**
     * Reads the next element, which must be constructed with the class and number given, and
     * returns a reader over its content.
     */
    Asn1 enter(int tagClass, int tagNumber) throws Asn1Exception {
        Element e = next();
        if (e.tagClass != tagClass || e.number != tagNumber || !e.constructed) {
            throw new Asn1Exception("Unexpected tag at byte " + e.start); //$NON-NLS-1$
        }
        return new Asn1(data, e.contentStart, e.contentStart + e.length);
    }

    private Element next() throws Asn1Exception {
        if (!hasNext()) {
            throw new Asn1Exception("No element left at byte " + pos); //$NON-NLS-1$
        }
        Element e = new Element();
        e.start = pos;
        int tag = data[pos++] & 0xFF;
        e.tagClass = tag & 0xC0;
        e.constructed = (tag & 0x20) != 0;
        e.number = tag & 0x1F;
        if (e.number == 0x1F) {
            e.number = 0;
            int b;
            do {
                b = byteAt(pos++);
                e.number = (e.number << 7) | (b & 0x7F);
            } while ((b & 0x80) != 0);
        }
        int first = byteAt(pos++);
        if (first < 0x80) {
            e.length = first;
        } else {
            int count = first & 0x7F;
            if (count == 0 || count > 4) {
                throw new Asn1Exception("Unsupported length at byte " + e.start); //$NON-NLS-1$
            }
            e.length = 0;
            for (int i = 0; i < count; i++) {
                e.length = (e.length << 8) | byteAt(pos++);
            }
        }
        e.contentStart = pos;
        if (e.length < 0 || e.length > end - pos) {
            throw new Asn1Exception("Length past the end of the data at byte " + e.start); //$NON-NLS-1$
        }
        pos += e.length;
        return e;
    }

    private int byteAt(int index) throws Asn1Exception {
        if (index >= end) {
            throw new Asn1Exception("Data ends inside an element"); //$NON-NLS-1$
        }
        return data[index] & 0xFF;
    }

    private static class Element {
        int start;
        int tagClass;
        boolean constructed;
        int number;
        int length;
        int contentStart;
    }
}

/*
 * Builds DER tokens by hand and checks which bytes KerberosCredentials hands back as its Kerberos
 * ticket. oid and tlv assemble tag-length-value elements, and spnego wraps a mech list and further
 * context fields in the SPNEGO application wrapper. tgt is the shortcut for the constructor with
 * the flag set to true. The first test covers the wrapped case; the second covers a bare krb5
 * token and malformed input.
 */
package com.qualara.ae.security.cred;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.qualara.ae.security.Consumer;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The Kerberos ticket a client's SPNEGO negotiation token carries, as KerberosCredentials
 * unwraps it.
 */
class KerberosCredentialsTest {
    private static final byte[] SPNEGO = oid(0x2b, 0x06, 0x01, 0x05, 0x05, 0x02);
    private static final byte[] KRB5 = oid(0x2a, 0x86, 0x48, 0x86, 0xf7, 0x12, 0x01, 0x02, 0x02);
    private static final byte[] MS_KRB5 = oid(0x2a, 0x86, 0x48, 0x82, 0xf7, 0x12, 0x01, 0x02, 0x02);
    private static final byte[] NTLM = oid(0x2b, 0x06, 0x01, 0x04, 0x01, 0x82, 0x37, 0x02, 0x02, 0x0a);

    @Test
    void theKerberosTokenOfASpnegoTokenOfferingKrb5IsUnwrapped() {
        // A 300-byte ticket forces the two-byte long length form in tlv: its octet string encodes
        // as 0x04 0x82 0x01 0x2c followed by the 300 bytes.
        byte[] ticket = new byte[300];
        Arrays.fill(ticket, (byte) 7);
        // Mech list [MS krb5, krb5], request flags [1], then the token [2] (a long-form length).
        byte[] token = spnego(tlv(0x30, MS_KRB5, KRB5), tlv(0xa1, tlv(0x03, new byte[] { 0, 0 })), tlv(0xa2, tlv(0x04, ticket)));
        // Only the octet string's content comes back, without its tag and length, even though the
        // MS krb5 mechanism is listed ahead of krb5.
        assertArrayEquals(ticket, new KerberosCredentials(new Consumer(null), token, true).getKerberosTGT());

        // With the flag false, the same token gives no ticket.
        assertNull(new KerberosCredentials(new Consumer(null), token, false).getKerberosTGT());
        // krb5 not offered, or offered without a token: no ticket.
        assertNull(tgt(spnego(tlv(0x30, NTLM), tlv(0xa2, tlv(0x04, ticket)))));
        assertNull(tgt(spnego(tlv(0x30, KRB5))));
    }

    @Test
    void aPlainKrb5TokenIsTakenAsItIsAndOthersGiveNoTicket() {
        byte[] krb5Token = tlv(0x60, KRB5, new byte[] { 0x01, 0x00, 0x6e, 0x00 });
        // assertSame requires the token array itself back, not an equal copy.
        assertSame(krb5Token, new KerberosCredentials(new Consumer(null), krb5Token, true).getKerberosTGT());
        assertNull(tgt(tlv(0x60, NTLM, new byte[] { 0x00 })));
        // Not DER, or cut short: no ticket, and no failure.
        assertNull(tgt(new byte[] { 0x60, 0x05, 0x06 }));
        // A well-formed but empty sequence, without the 0x60 wrapper the other tokens start with.
        assertNull(tgt(new byte[] { 0x30, 0x00 }));
    }

    private static byte[] tgt(byte[] token) {
        return new KerberosCredentials(new Consumer(null), token, true).getKerberosTGT();
    }

    private static byte[] spnego(byte[] mechList, byte[]... rest) {
        byte[][] fields = new byte[rest.length + 1][];
        // The mech list goes into context tag [0] first, and the rest follow in the order given,
        // so callers pass [1] before [2].
        fields[0] = tlv(0xa0, mechList);
        System.arraycopy(rest, 0, fields, 1, rest.length);
        // The result is 0x60 { SPNEGO oid, [0] { SEQUENCE { [0] mechList, rest... } } }.
        return tlv(0x60, SPNEGO, tlv(0xa0, tlv(0x30, fields)));
    }

    private static byte[] oid(int... content) {
        byte[] bytes = new byte[content.length];
        for (int i = 0; i < content.length; i++) {
            // Narrowing keeps the low eight bits, so 0x86 becomes the byte -122; taking ints
            // spares a cast on every literal.
            bytes[i] = (byte) content[i];
        }
        return tlv(0x06, bytes);
    }

    private static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.write(part, 0, part.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) stores only the low eight bits of its argument, here
        // and for both length bytes below.
        out.write(tag);
        int length = content.size();
        // Short form: a single length byte covers up to 127 content bytes.
        if (length < 0x80) {
            out.write(length);
        } else {
            // The long form always uses two length bytes (0x82), so content must stay below 65536
            // bytes; the tokens here are a few hundred bytes at most.
            out.write(0x82);
            out.write(length >> 8);
            out.write(length & 0xff);
        }
        out.write(content.toByteArray(), 0, length);
        return out.toByteArray();
    }
}

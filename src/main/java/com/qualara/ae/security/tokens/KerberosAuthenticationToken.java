package com.qualara.ae.security.tokens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import javax.security.auth.kerberos.KerberosTicket;

/**
 * STAND-IN: written so that the HDFS provider runs.
 * <p>
 * A Kerberos ticket in a form that travels as text, e.g. in the "user,token" value of
 * hadoop.job.ugi: the ticket's Java serialization in URL-safe Base64 (no commas).
 */
public class KerberosAuthenticationToken {

    /** Only the classes of a Kerberos ticket may be read back; arrays count as their element type. */
    private static final ObjectInputFilter TICKET_CLASSES = ObjectInputFilter.Config.createFilter(
            "javax.security.auth.kerberos.**;java.util.Date;java.lang.String;java.net.InetAddress;" //$NON-NLS-1$
                    + "java.net.Inet4Address;java.net.Inet6Address;!*"); //$NON-NLS-1$

    private final KerberosTicket ticket;

    public KerberosAuthenticationToken(KerberosTicket ticket) {
        if (ticket == null) {
            throw new IllegalArgumentException("A Kerberos authentication token needs a ticket"); //$NON-NLS-1$
        }
        this.ticket = ticket;
    }

    /**
     * @return the ticket as URL-safe Base64 text
     */
    public String getSerializedKerberosAuthenticationToken() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(ticket);
        } finally {
            out.close();
        }
        return Base64.getUrlEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Reads a ticket back from the text {@link #getSerializedKerberosAuthenticationToken()} gave.
     */
    public static KerberosTicket deserialize(String serialized) throws IOException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(serialized)));
        in.setObjectInputFilter(TICKET_CLASSES);
        try {
            return (KerberosTicket) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }
}

package com.qualara.ae.security.tokens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Base64;

import javax.security.auth.kerberos.KerberosTicket;

/**
 * STAND-IN (engine data modules issue): written so that the HDFS provider runs; the engine service
 * modules issue owns this type.
 * <p>
 * A Kerberos ticket in a form that travels as text, e.g. in the "user,token" value of
 * hadoop.job.ugi: the ticket's Java serialization in URL-safe Base64 (no commas).
 */
public class KerberosAuthenticationToken {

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
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getUrlDecoder().decode(serialized))) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isTicketClass(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Not part of a Kerberos ticket"); //$NON-NLS-1$
                }
                return super.resolveClass(desc);
            }
        };
        try {
            return (KerberosTicket) in.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        } finally {
            in.close();
        }
    }

    private static boolean isTicketClass(String name) {
        String element = name;
        boolean array = false;
        while (element.startsWith("[")) { //$NON-NLS-1$
            element = element.substring(1);
            array = true;
        }
        if (array && element.length() == 1) {
            return true;
        }
        if (array && element.startsWith("L") && element.endsWith(";")) { //$NON-NLS-1$ //$NON-NLS-2$
            element = element.substring(1, element.length() - 1);
        }
        return element.startsWith("javax.security.auth.kerberos.") //$NON-NLS-1$
                || element.equals("java.util.Date") //$NON-NLS-1$
                || element.equals("java.lang.String") //$NON-NLS-1$
                || element.equals("java.net.InetAddress") //$NON-NLS-1$
                || element.equals("java.net.Inet4Address") //$NON-NLS-1$
                || element.equals("java.net.Inet6Address"); //$NON-NLS-1$
    }
}

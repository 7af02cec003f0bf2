package com.qualara.ae.usermanagement.connection;

import com.qualara.utilities.thread.ThreadScope;

import org.apache.directory.ldap.client.api.LdapConnection;

/**
 * The pooled connection the current thread works with inside {@link ConnectionManager#run}.
 */
public class ConnectionContext extends ThreadScope<LdapConnection> {
    private static final ConnectionContext INSTANCE = new ConnectionContext();

    private ConnectionContext() {
    }

    public static ConnectionContext get() {
        return INSTANCE;
    }
}

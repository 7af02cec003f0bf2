package com.qualara.ae.usermanagement.connection;

import org.apache.directory.ldap.client.api.LdapConnection;

/**
 * Work done on a bound connection of the {@link ConnectionManager}'s pool.
 */
public interface ConnectionScope<T> {

    /**
     * @return what the work gives, handed back by {@link ConnectionManager#run(ConnectionScope)}
     */
    T wrap(LdapConnection connection);
}

/*
 * Checks a user name and password by binding to the LDAP directory as the user's entry. init must
 * run first: it stores the configuration that authenticate reads the host, port, SSL flag and user
 * DN from. Each authenticate call opens its own connection and closes it on every path. A
 * successful bind gives a User, a rejected password a FailedLoginException, and other LDAP errors
 * a LoginException carrying the cause.
 */
package com.qualara.ae.ldapsecurity.impl;

import com.qualara.ae.ldapsecurity.config.LDAPSecurityProviderConfiguration;
import com.qualara.ae.security.User;
import com.qualara.ae.security.cred.Credentials;
import com.qualara.ae.security.cred.UserPasswordCredentials;
import com.qualara.ae.security.provider.AuthenticationProvider;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.IOException;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Authenticates a user name and password by binding to the LDAP directory as the user's entry:
 * the directory checks the password.
 */
public class LDAPAuthenticationProvider implements AuthenticationProvider {
    private static final Logger log = Logger.getLogger(LDAPAuthenticationProvider.class);

    /**
     * Null until init runs; authenticate uses it without a check.
     */
    private LDAPSecurityProviderConfiguration configuration;

    /**
     * Takes the directory settings, becomes the provider of that configuration and is registered
     * as the engine's LDAP authentication service.
     */
    public void init(LDAPSecurityProviderConfiguration configuration) {
        this.configuration = configuration;
        configuration.setProvider(this);
        ServiceRegistrar.get().registerService(LDAPAuthenticationProvider.class, this);
    }

    @Override
    public User authenticate(Credentials credentials) throws LoginException {
        // Any other kind of credentials is refused with a plain LoginException rather than a
        // failed login.
        if (!(credentials instanceof UserPasswordCredentials)) {
            throw new LoginException("LDAP authentication takes a user name and password"); //$NON-NLS-1$
        }
        String userName = credentials.getEntityName();
        String password = ((UserPasswordCredentials) credentials).getPassword();
        // An empty password would be an unauthenticated bind, which directories accept.
        if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
            throw new FailedLoginException("A user name and a password are needed"); //$NON-NLS-1$
        }
        // The user name is escaped as an RDN value, so commas or plus signs in a name cannot
        // change the structure of the DN.
        String dn = configuration.getUserDn(userName);
        if (dn == null) {
            throw new LoginException("No ldap.userDnPattern is set"); //$NON-NLS-1$
        }
        // A new connection is made for each call, so no connection state is shared between
        // authentications.
        LdapNetworkConnection connection = new LdapNetworkConnection(configuration.getHost(), configuration.getPort(),
                configuration.useSsl());
        try {
            // bind throws when the directory refuses, so reaching the next line means the password
            // was accepted.
            connection.bind(dn, password);
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("LDAPAuthenticationProvider.authenticate: " + dn + " authenticated"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            return new User(credentials.getConsumer(), userName);
        } catch (LdapAuthenticationException e) {
            throw new FailedLoginException("Wrong user name or password for " + userName); //$NON-NLS-1$
        } catch (LdapException e) {
            LoginException failure = new LoginException("Cannot authenticate " + userName + " at " //$NON-NLS-1$ //$NON-NLS-2$
                    + configuration.getHost() + ":" + configuration.getPort() + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
            // LoginException has no constructor that takes a cause, so the cause is attached
            // afterwards.
            failure.initCause(e);
            throw failure;
        } finally {
            try {
                // Close failures are only logged, so they never replace the User returned or the
                // exception already thrown.
                connection.close();
            } catch (IOException e) {
                if (log.isEnabledFor(Level.WARN)) {
                    log.warn("Cannot close the LDAP connection", e); //$NON-NLS-1$
                }
            }
        }
    }
}

package com.qualara.ae.ldapsecurity.config;

import com.qualara.ae.security.provider.SecurityProviderConfiguration;
import com.qualara.utilities.config.Config;

import java.text.MessageFormat;

import org.apache.directory.api.ldap.model.name.Rdn;

/**
 * Where the LDAP directory that authenticates users is, read from the engine's settings when
 * the configuration is created:
 * <ul>
 * <li>ldap.name: the name the configuration is registered under (default "ldap"), which is also
 * the realm credentials name to be authenticated here;</li>
 * <li>ldap.host, ldap.port, ldap.ssl: the directory server (default localhost, 389, false);</li>
 * <li>ldap.userDnPattern: the DN of a user's entry, {0} standing for the user name (escaped as
 * an RDN value), e.g. "uid={0},ou=people,dc=example,dc=com".</li>
 * </ul>
 */
public class LDAPSecurityProviderConfiguration extends SecurityProviderConfiguration {
    private final String name = Config.getString("ldap.name", "ldap"); //$NON-NLS-1$ //$NON-NLS-2$
    private final String host = Config.getString("ldap.host", "localhost"); //$NON-NLS-1$ //$NON-NLS-2$
    private final int port = Config.getInt("ldap.port", 389); //$NON-NLS-1$
    private final boolean ssl = Config.getBoolean("ldap.ssl", false); //$NON-NLS-1$
    private final String userDnPattern = Config.getString("ldap.userDnPattern"); //$NON-NLS-1$

    @Override
    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean useSsl() {
        return ssl;
    }

    /**
     * @return the DN of the user's entry, or null when no ldap.userDnPattern is set
     */
    public String getUserDn(String userName) {
        if (userDnPattern == null) {
            return null;
        }
        return MessageFormat.format(userDnPattern.replace("'", "''"), Rdn.escapeValue(userName)); //$NON-NLS-1$ //$NON-NLS-2$
    }
}

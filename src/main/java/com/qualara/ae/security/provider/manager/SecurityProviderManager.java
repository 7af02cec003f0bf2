package com.qualara.ae.security.provider.manager;

import com.qualara.ae.security.User;
import com.qualara.ae.security.cred.Credentials;
import com.qualara.ae.security.provider.SecurityProviderConfiguration;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The engine's security service: the security provider configurations registered by name, one of
 * them the default, and authentication through them.
 */
public class SecurityProviderManager {
    private static final Logger log = Logger.getLogger(SecurityProviderManager.class);

    private final Map<String, SecurityProviderConfiguration> configurations = new LinkedHashMap<String, SecurityProviderConfiguration>();
    private SecurityProviderConfiguration defaultConfiguration;

    /**
     * @return the manager registered as the engine's service, or null before its module booted
     *         and after it was released
     */
    public static SecurityProviderManager getInstance() {
        return ServiceRegistrar.get().getServiceOrNull(SecurityProviderManager.class);
    }

    /**
     * Adds a configuration under its name, replacing one registered under that name before.
     */
    public synchronized void register(SecurityProviderConfiguration configuration) {
        configurations.put(configuration.getName(), configuration);
        if (log.isEnabledFor(Level.DEBUG)) {
            log.debug("SecurityProviderManager.register: " + configuration.getName()); //$NON-NLS-1$
        }
    }

    /**
     * Takes the configuration registered under the name away; when it was the default there is
     * no default any more. An unknown name is ignored.
     */
    public synchronized void unregister(String name) {
        SecurityProviderConfiguration removed = configurations.remove(name);
        if (removed != null && removed == defaultConfiguration) {
            defaultConfiguration = null;
        }
    }

    /**
     * Makes the configuration the one that authenticates credentials naming no realm.
     */
    public synchronized void setDefaultConfiguration(SecurityProviderConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    /**
     * @return the default configuration, or null
     */
    public synchronized SecurityProviderConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /**
     * Authenticates through the configuration registered under the credentials' realm or, when
     * they name none, through the default one.
     *
     * @return the user the credentials prove to be
     * @throws LoginException when no provider is there for them, or the provider refuses them
     */
    public User authenticate(Credentials credentials) throws LoginException {
        SecurityProviderConfiguration configuration;
        synchronized (this) {
            configuration = credentials.getRealm() == null ? defaultConfiguration
                    : configurations.get(credentials.getRealm());
        }
        if (configuration == null || configuration.getProvider() == null) {
            throw new LoginException("No security provider for realm " + credentials.getRealm()); //$NON-NLS-1$
        }
        return configuration.getProvider().authenticate(credentials);
    }
}

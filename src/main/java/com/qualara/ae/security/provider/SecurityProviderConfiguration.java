package com.qualara.ae.security.provider;

/**
 * One security provider as the {@link com.qualara.ae.security.provider.manager.SecurityProviderManager} knows it: a name and the
 * provider that authenticates for it, once the provider is initialized with it.
 */
public abstract class SecurityProviderConfiguration {
    private AuthenticationProvider provider;

    /**
     * @return the name the configuration is registered and unregistered under
     */
    public abstract String getName();

    /**
     * @return the provider initialized with this configuration, or null
     */
    public AuthenticationProvider getProvider() {
        return provider;
    }

    public void setProvider(AuthenticationProvider provider) {
        this.provider = provider;
    }
}

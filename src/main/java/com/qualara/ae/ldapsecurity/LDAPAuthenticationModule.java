/*
 * Plugs an LDAP-backed authentication provider into the module lifecycle: boot waits until the
 * security provider manager service is available, then initializes a provider with the shared
 * configuration and registers that configuration as the default. Release undoes this by removing
 * the provider service and unregistering the configuration by its name. The single configuration
 * field is the state both phases share.
 */
package com.qualara.ae.ldapsecurity;

import com.qualara.ae.ldapsecurity.config.LDAPSecurityProviderConfiguration;
import com.qualara.ae.ldapsecurity.impl.LDAPAuthenticationProvider;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.security.provider.manager.SecurityProviderManager;
import com.qualara.utilities.services.ServiceRegistrar;

public class LDAPAuthenticationModule implements ReleasableModule
{
    /**
     * One instance for the module's lifetime; release unregisters by this object's name, so it
     * must be the same configuration that boot registered.
     */
    private LDAPSecurityProviderConfiguration configuration = new LDAPSecurityProviderConfiguration();
    
    public void boot()
    {
        // Registers the provider configuration once the security provider manager becomes available
        ServiceRegistrar.get().onService(SecurityProviderManager.class, 
            new ServiceRegistrar.ServiceListener() 
            {
                @Override
                public void available() 
                {
                    LDAPAuthenticationProvider aProvider = new LDAPAuthenticationProvider();
                    aProvider.init(configuration);  
                    SecurityProviderManager.getInstance().register(configuration);
                    SecurityProviderManager.getInstance().setDefaultConfiguration(configuration);
                }
            }
        );
    }

    public ModuleDescriptor getModuleDescriptor()
    {
        return new ModuleDescriptor() 
        {
            public String getModuleName() { return "ldapauthenticationprovider"; }
            public String getVendor() { return "Example Corp"; }
            public String getVersion() { return "3.1.2.0"; }
            public String getBuild() { return "93"; }
            public String getCopyright() { return "(c) Copyright Example Corp. 2012"; }
        };
    }
    public void release()
    {
        ServiceRegistrar.get().removeService(LDAPAuthenticationProvider.class);
        SecurityProviderManager securityService = SecurityProviderManager.getInstance();
        // Skips unregistering when getInstance returns null, meaning no manager instance exists.
        if(securityService != null)
            securityService.unregister(configuration.getName());
    }
}

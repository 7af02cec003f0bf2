/*
 * Registers a local client factory in the shared service registry while the module is active. boot
 * adds an anonymous LocalTaClientService under its interface class, and release removes it by that
 * same key, so boot must run before release. The descriptor returns fixed identifying strings.
 */
package com.qualara.ae.localtaclient;

import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.security.User;
import com.qualara.ae.taclient.local.LocalTaClient;
import com.qualara.ae.taclient.service.LocalTaClientService;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.Locale;

public class LocalTaClientModule implements ReleasableModule
{
    public void boot()
    {
        // Each getClient call builds a new LocalTaClient for the given user and locale, and
        // nothing is cached between calls.
        ServiceRegistrar.get().registerService(LocalTaClientService.class, new LocalTaClientService()
        {

            @Override
            public LocalTaClient getClient(User user, Locale locale)
            {
                return new LocalTaClient(user, locale);
            }

        });
    }

    public ModuleDescriptor getModuleDescriptor()
    {
        // Every call returns a fresh descriptor whose getters return constants.
        return new ModuleDescriptor()
        {
            public String getModuleName()
            {
                return "localTaClient";
            }

            public String getVendor()
            {
                return "Example Vendor";
            }

            @Override
            public String getVersion()
            {
                return "3.1.2.0";
            }

            public String getBuild()
            {
                return "93";
            }

            public String getCopyright()
            {
                return "(c) Copyright Example Vendor 2011, 2012";
            }
        };
    }

    public void release()
    {
       // The key is the same class used in boot, so this undoes that registration.
       ServiceRegistrar.get().removeService(LocalTaClientService.class);
    }
}

/*
 * Boots the engine modules listed by the plugin registry through DirectorRunnerMain.bootModules
 * and checks that each expected service is registered in ServiceRegistrar. It also checks that
 * monitoring is running and that the security provider manager has a default configuration.
 * releaseModules runs in a finally block, and only after it are two of the services checked as
 * gone and monitoring checked as stopped.
 */
package com.qualara.analyticframework.directorrunner;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.ldapsecurity.impl.LDAPAuthenticationProvider;
import com.qualara.ae.locking.LockManager;
import com.qualara.ae.module.Module;
import com.qualara.ae.monitoring.Monitoring;
import com.qualara.ae.pcs.autodetection.service.PCSAutoDectionService;
import com.qualara.ae.rest.RuleDispatcher;
import com.qualara.ae.scheduler.TaskSchedulerProvider;
import com.qualara.ae.security.provider.manager.SecurityProviderManager;
import com.qualara.ae.taclient.service.LocalTaClientService;
import com.qualara.ae.usermanagement.UserManagementProvider;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The start boots the engine's service modules from the registry, each registering its service,
 * and releases them at the end.
 */
class ServiceModulesBootTest {

    @Test
    void theStartBootsTheServiceModulesAndReleasesThem() {
        // The booted modules are kept so the same list can be handed back to releaseModules.
        List<Module> modules = DirectorRunnerMain.bootModules(RegistryPluginProvider.get().getEngineModules());
        // Each class is checked by its own assertion, with the class name as the failure message.
        List<Class<?>> services = Arrays.<Class<?>>asList(SecurityProviderManager.class, LDAPAuthenticationProvider.class,
                UserManagementProvider.class, TaskSchedulerProvider.class, LockManager.class, RuleDispatcher.class,
                LocalTaClientService.class, PCSAutoDectionService.class);
        try {
            for (Class<?> service : services) {
                assertNotNull(ServiceRegistrar.get().getServiceOrNull(service), service.getName());
            }
            assertTrue(Monitoring.get().isRunning());
            // The security provider manager is reached through its static instance, and it must
            // already hold a default configuration after booting.
            assertNotNull(SecurityProviderManager.getInstance().getDefaultConfiguration());
        } finally {
            // Release happens even when an assertion above fails, so later tests do not inherit
            // running modules.
            DirectorRunnerMain.releaseModules(modules);
        }
        // Release unregisters services: two of those found above are now absent.
        assertNull(ServiceRegistrar.get().getServiceOrNull(SecurityProviderManager.class));
        assertNull(ServiceRegistrar.get().getServiceOrNull(TaskSchedulerProvider.class));
        // Monitoring, running while the modules were up, is stopped by the release.
        assertTrue(!Monitoring.get().isRunning());
    }
}

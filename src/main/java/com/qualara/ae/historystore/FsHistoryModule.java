/*
 * Plugs a file-system history store into the module lifecycle: boot registers the store as the
 * HistoryStore service and hands a HistoryCleaner to the notification registrar, and release takes
 * the store service back out. boot needs a NotificationRegistrar service to be registered already,
 * because its result is used directly.
 */
package com.qualara.ae.historystore;

import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.notification.NotificationRegistrar;
import com.qualara.ae.orchestrator.history.HistoryStore;
import com.qualara.utilities.services.ServiceRegistrar;

public class FsHistoryModule implements ReleasableModule {
    @Override
    public void boot() {
        // The store is registered before the cleaner.
        ServiceRegistrar.get().registerService(HistoryStore.class, new FileSystemHistoryStore());
        NotificationRegistrar notificationRegistrar = ServiceRegistrar.get().getService(NotificationRegistrar.class);
        notificationRegistrar.registerConsumer(new HistoryCleaner());
    }

    @Override
    public ModuleDescriptor getModuleDescriptor() {
        // Each call builds a new descriptor whose getters return fixed strings.
        return new ModuleDescriptor() {
            @Override
            public String getModuleName() {
                return "fshistorystore";
            }

            @Override
            public String getVendor() {
                return "Acme Analytics";
            }

            @Override
            public String getVersion() {
                return "3.1.2.0";
            }

            @Override
            public String getBuild() {
                return "93";
            }

            @Override
            public String getCopyright() {
                return "(c) Copyright Acme Analytics 2011, 2012";
            }
        };
    }

    @Override
    public void release() {
        ServiceRegistrar.get().removeService(HistoryStore.class);
    }
}

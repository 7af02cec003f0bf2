/*
 * Ties one notification producer to the module lifecycle. A single producer is created with the
 * module. At boot it is published in the service registry under both the producer and registrar
 * interfaces, then started. Release closes it and withdraws both registrations.
 */
package com.qualara.ae.notification;

import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.notification.impl.NotificationProducerImpl;
import com.qualara.utilities.services.ServiceRegistrar;

public class NotificationModule implements ReleasableModule {

    /**
     * One instance backs both service interfaces, so lookups of either type reach the same object.
     */
    private NotificationProducerImpl producer;
    
    public NotificationModule() {
        producer = new NotificationProducerImpl();
    }
    
    @Override
    public void boot() {
        ServiceRegistrar.get().registerService(NotificationProducer.class, producer);
        ServiceRegistrar.get().registerService(NotificationRegistrar.class, producer);
        // Start comes after registration, so both services can already be looked up when the
        // producer begins running.
        producer.start();
    }

    @Override
    public ModuleDescriptor getModuleDescriptor() {
        // Each call builds a new anonymous descriptor whose values are fixed literals.
        return new ModuleDescriptor() {

            @Override
            public String getModuleName() {
                return "notification";
            }

            @Override
            public String getVendor() {
                return "Acme Systems";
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
                return "(c) Copyright Acme Systems 2011, 2012";
            }
            
        };
    }

    @Override
    public void release() {
        // The producer is closed before its registrations are removed, so lookups during shutdown
        // still return it.
        producer.close();
        ServiceRegistrar.get().removeService(NotificationProducer.class);
        ServiceRegistrar.get().removeService(NotificationRegistrar.class);
    }

}

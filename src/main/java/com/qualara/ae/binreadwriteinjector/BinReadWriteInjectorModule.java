/*
 * Registers a BinReadWriteInjector as the ReadWriteInjector service once an AnalyticEngine service
 * is available, and removes that service on release. The descriptor reports fixed identity
 * strings.
 */
package com.qualara.ae.binreadwriteinjector;

import com.qualara.ae.binreadwriteinjector.injector.BinReadWriteInjector;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.orchestrator.engine.AnalyticEngine;
import com.qualara.ae.orchestrator.engine.ReadWriteInjector;
import com.qualara.utilities.services.ServiceRegistrar;

public class BinReadWriteInjectorModule implements ReleasableModule {

    public void boot() {
        // Registration is deferred to a listener keyed on AnalyticEngine, so the injector is
        // registered only after the engine service appears.
        ServiceRegistrar.get().onService(AnalyticEngine.class, new ServiceRegistrar.ServiceListener() {
            public void available() {
                // Each time available is invoked, a new injector instance is created and
                // registered.
                ServiceRegistrar.get().registerService(ReadWriteInjector.class, new BinReadWriteInjector());
            }
        });
    }

    public void release() {
        // Removal is keyed by the service type alone.
        ServiceRegistrar.get().removeService(ReadWriteInjector.class);
    }

    public ModuleDescriptor getModuleDescriptor() {
        // A new anonymous descriptor is built on each call; every getter returns a constant.
        return new ModuleDescriptor() {
            public String getModuleName() {
                return "binreadwriteinjector";
            }

            public String getVendor() {
                return "Acme";
            }

            public String getVersion() {
                return "3.1.2.0";
            }

            public String getBuild() {
                return "93";
            }

            public String getCopyright() {
                return "(c) Copyright Acme Corp. 2012";
            }
        };
    }
}

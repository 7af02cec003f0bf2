package com.qualara.ae.geo.datareadprovider;

import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.orchestrator.reader.DataReadProvider;
import com.qualara.ae.orchestrator.reader.DataReadProviderService;
import com.qualara.utilities.services.ServiceRegistrar;

/**
 * Base of the modules that contribute a data read provider: on boot the provider is registered
 * under {@link #getDataSourceType()} with the DataReadProviderService as soon as that service is
 * there; release removes it again.
 */
public abstract class AbstractDataReadProviderModule implements ReleasableModule {

    /** True between boot and release; a deferred registration only happens while booted. */
    private volatile boolean booted;

    protected AbstractDataReadProviderModule() {
    }

    /**
     * @return the data source type the provider reads, e.g. "geospatial"
     */
    public abstract String getDataSourceType();

    /**
     * @return the provider to register
     */
    public abstract DataReadProvider getDataReadProvider();

    @Override
    public void boot() {
        booted = true;
        ServiceRegistrar.get().onService(DataReadProviderService.class, new ServiceRegistrar.ServiceListener() {
            @Override
            public void available() {
                if (booted) {
                    ServiceRegistrar.get().getService(DataReadProviderService.class)
                            .registerProvider(getDataReadProvider(), getDataSourceType());
                }
            }
        });
    }

    @Override
    public void release() {
        booted = false;
        DataReadProviderService service = ServiceRegistrar.get().getServiceOrNull(DataReadProviderService.class);
        if (service != null) {
            service.removeProvider(getDataSourceType());
        }
    }
}

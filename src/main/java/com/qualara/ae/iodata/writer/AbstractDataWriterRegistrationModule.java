package com.qualara.ae.iodata.writer;

import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.iodatadef.writer.Writer;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base of the modules that contribute a data writer. On boot the writer class is registered with
 * the IODataService under {@link #getDataWriterName()} and each of {@link #getSupportedMimeTypes()};
 * release removes it again. Subclasses only name the writer, its class and (optionally) its MIME
 * types, and describe the module.
 */
public abstract class AbstractDataWriterRegistrationModule implements ReleasableModule {

    /** True between boot and release; a deferred registration only happens while booted. */
    private volatile boolean booted;

    /**
     * @return the name the writer is registered under, e.g. "csv"
     */
    public abstract String getDataWriterName();

    /**
     * @return the writer class (not an instance); it needs a public no-argument constructor
     */
    public abstract Class<? extends Writer> getDataWriterClass();

    /**
     * The MIME types (or plain extensions) the writer handles. By default none: the writer can
     * then only be found by its name.
     *
     * @return a new collection on every call
     */
    public Collection<String> getSupportedMimeTypes() {
        return new ArrayList<String>();
    }

    /**
     * Registers the writer with the IODataService. The iodata module is normally booted first;
     * if its service is not there yet, the writer is registered as soon as it appears.
     */
    @Override
    public void boot() {
        booted = true;
        ServiceRegistrar registrar = ServiceRegistrar.get();
        if (registrar.getServiceOrNull(IODataService.class) != null) {
            register();
        } else {
            registrar.onService(IODataService.class, new ServiceRegistrar.ServiceListener() {
                @Override
                public void available() {
                    if (booted) {
                        register();
                    }
                }
            });
        }
    }

    /**
     * Removes the writer from the IODataService, if that service is still there.
     */
    @Override
    public void release() {
        booted = false;
        IODataService service = ServiceRegistrar.get().getServiceOrNull(IODataService.class);
        if (service != null) {
            service.unregisterWriter(getDataWriterName());
        }
    }

    private void register() {
        ServiceRegistrar.get().getService(IODataService.class)
                .registerWriter(getDataWriterName(), getSupportedMimeTypes(), getDataWriterClass());
    }
}

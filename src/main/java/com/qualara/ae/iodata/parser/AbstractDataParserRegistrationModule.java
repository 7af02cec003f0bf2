package com.qualara.ae.iodata.parser;

import com.qualara.ae.iodata.IODataService;
import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base of the modules that contribute a data parser. On boot the parser class is registered with
 * the IODataService under {@link #getParserName()} and each of {@link #getSupportedMimeTypes()};
 * release removes it again. Subclasses only name the parser, its class and (optionally) its MIME
 * types, and describe the module.
 */
public abstract class AbstractDataParserRegistrationModule implements ReleasableModule {

    /** True between boot and release; a deferred registration only happens while booted. */
    private volatile boolean booted;

    /**
     * @return the name the parser is registered under, e.g. "delimited_parser"
     */
    public abstract String getParserName();

    /**
     * @return the parser class (not an instance); it needs a public no-argument constructor
     */
    public abstract Class<? extends Parser> getParserClass();

    /**
     * The MIME types (or plain extensions) the parser handles. By default none: the parser can
     * then only be found by its name.
     *
     * @return a new collection on every call
     */
    public Collection<String> getSupportedMimeTypes() {
        return new ArrayList<String>();
    }

    /**
     * Registers the parser with the IODataService. The iodata module is normally booted first;
     * if its service is not there yet, the parser is registered as soon as it appears.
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
     * Removes the parser from the IODataService, if that service is still there.
     */
    @Override
    public void release() {
        booted = false;
        IODataService service = ServiceRegistrar.get().getServiceOrNull(IODataService.class);
        if (service != null) {
            service.unregisterParser(getParserName());
        }
    }

    private void register() {
        ServiceRegistrar.get().getService(IODataService.class)
                .registerParser(getParserName(), getSupportedMimeTypes(), getParserClass());
    }
}

package com.qualara.ae.module;

/**
 * A pluggable part of the analytic engine. The engine boots each module once at start-up; a
 * module typically registers its services with the ServiceRegistrar in {@link #boot()}.
 */
public interface Module {

    /**
     * Starts the module, e.g. registers the services or parsers/writers it provides.
     */
    void boot();

    /**
     * @return the name, vendor, version, build and copyright of this module
     */
    ModuleDescriptor getModuleDescriptor();
}

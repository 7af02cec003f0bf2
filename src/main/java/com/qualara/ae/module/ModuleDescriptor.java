package com.qualara.ae.module;

/**
 * Describes a module: the values are reported when the engine lists its modules.
 */
public interface ModuleDescriptor {

    /** @return the module name, e.g. "iodata" */
    String getModuleName();

    /** @return the vendor of the module */
    String getVendor();

    /** @return the module version, e.g. "3.1.2.0" */
    String getVersion();

    /** @return the build number */
    String getBuild();

    /** @return the copyright notice */
    String getCopyright();
}

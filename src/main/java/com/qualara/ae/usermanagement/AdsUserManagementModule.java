/*
 * Plugs the LDAP-backed user and group provider into the module system. boot builds one
 * AdsUserManagementProvider and registers it with the shared ServiceRegistrar under the
 * UserManagementProvider interface. release removes that registration, so a lookup by interface
 * finds the provider only between the two calls.
 */
package com.qualara.ae.usermanagement;

import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.utilities.services.ServiceRegistrar;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AdsUserManagementModule implements ReleasableModule {
	private static final Logger log = Logger.getLogger(AdsUserManagementModule.class);

	public void boot() {
        AdsUserManagementProvider aum = new AdsUserManagementProvider();
        ServiceRegistrar.get().registerService(UserManagementProvider.class, aum);
        if (log.isEnabledFor(Level.INFO)) {
            log.info("Module AdsUserManagement is registered.");
        }

	}

	public ModuleDescriptor getModuleDescriptor() {
		// Module identity is a set of fixed constants, and each call builds a new anonymous
		// descriptor.
		return new ModuleDescriptor(){
			public String getModuleName(){
				return "adsusermanagement";
			}
			public String getVendor(){
				return "Example Corp";
			}
			public String getVersion(){
				return "0.0.0";
			}
			public String getBuild() {
				return "000";
			}
			public String getCopyright() {
				return "(c) Copyright Example Corp. 2011, 2018";
			}
		};
	}

	public void release() {
		ServiceRegistrar.get().removeService(UserManagementProvider.class);
	}
}

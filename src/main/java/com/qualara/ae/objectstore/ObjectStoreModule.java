/*
 * Exposes per-user object stores through the service registry while the module is active, with
 * boot registering the provider and release removing it, so lookups succeed only between those two
 * calls.
 */
package com.qualara.ae.objectstore;

import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.objectstore.impl.PartitionedObjectStore;
import com.qualara.ae.security.User;
import com.qualara.utilities.services.ServiceRegistrar;

public class ObjectStoreModule implements ReleasableModule {
	
	public void boot() {
		ServiceRegistrar.get().registerService(ObjectStoreProvider.class, new ObjectStoreProvider() {
			public ObjectStore getObjectStore(User user) {
				// A new store is built on every call, so two requests for the same user get
				// separate instances.
				return new PartitionedObjectStore(user);
			}
		});
	}
	
	public void release() {
		ServiceRegistrar.get().removeService(ObjectStoreProvider.class);
	}
	
	public ModuleDescriptor getModuleDescriptor() {
		return new ModuleDescriptor() {
			public String getModuleName() { return "objectstore"; }
			public String getVendor() { return "Acme"; }
			public String getVersion() { return "3.1.2.0"; }
			public String getBuild() { return "93"; }
			public String getCopyright() { return "(c) Copyright Acme 2012"; }
		};
	}
}

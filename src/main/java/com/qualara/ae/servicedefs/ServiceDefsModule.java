/*
 * Registers a local LockManager implementation as a service when the module boots and removes it
 * again on release, while reporting fixed identity strings through an anonymous module descriptor.
 */
package com.qualara.ae.servicedefs;

import com.qualara.ae.locking.LockManager;
import com.qualara.ae.locking.local.impl.LocalLockManager;
import com.qualara.ae.module.ModuleDescriptor;
import com.qualara.ae.module.ReleasableModule;
import com.qualara.utilities.services.ServiceRegistrar;

public class ServiceDefsModule implements ReleasableModule
{
	public void boot()
	{
		// The key is the LockManager interface type, so lookups by that type get this local
		// instance.
		ServiceRegistrar.get().registerService(LockManager.class, new LocalLockManager());
	}
	
	@Override
	public ModuleDescriptor getModuleDescriptor()
	{
		return new ModuleDescriptor()
		{
			@Override
			public String getModuleName() { return "servicedefs"; }
			
			@Override
			public String getVendor() { return "Example Vendor"; }

			@Override
			public String getVersion() { return "3.1.2.0"; }

			@Override
			public String getBuild() { return "93"; }

			@Override
			public String getCopyright() { return "(c) Copyright Example Vendor 2011, 2012"; }
		};
	}
	
	@Override
	public void release()
	{
		// Removal uses the same interface-type key that boot registered under.
		ServiceRegistrar.get().removeService(LockManager.class);
	}
}
